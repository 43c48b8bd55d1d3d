// Stand-in for Google sign-in: the sign-in service and its screen can't be had here. Nobody is
// signed in at first; the sign-in screen's result intent carries the account's display name under
// "googleSignInAccount", and that account is then the signed-in one.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Status code of a sign-in that the user left or that failed. */
    static final int SIGN_IN_FAILED = 12501;

    static GoogleSignInAccount sSignedInAccount = null;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sSignedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.hasScopes(scopes);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String displayName = data == null ? null : data.getStringExtra("googleSignInAccount");
        if (displayName == null) {
            return Tasks.forException(new ApiException(SIGN_IN_FAILED));
        }
        sSignedInAccount = new GoogleSignInAccount(displayName, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
        return Tasks.forResult(sSignedInAccount);
    }
}
