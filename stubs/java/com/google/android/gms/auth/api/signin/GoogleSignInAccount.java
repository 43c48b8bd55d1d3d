// Stand-in for Google sign-in's account: a signed-in player with the scopes granted to the game.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.List;

public class GoogleSignInAccount {
    private final String displayName;
    private final List<Scope> grantedScopes;

    GoogleSignInAccount(String displayName, Scope[] grantedScopes) {
        this.displayName = displayName;
        this.grantedScopes = Arrays.asList(grantedScopes);
    }

    public String getDisplayName() {
        return displayName;
    }

    boolean hasScopes(Scope[] scopes) {
        return grantedScopes.containsAll(Arrays.asList(scopes));
    }
}
