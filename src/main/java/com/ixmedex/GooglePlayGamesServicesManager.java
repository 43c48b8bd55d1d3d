/*
 * Connects the game to Google Play Games sign-in and reports the signed-in player's display name
 * back to the game. Sign-in starts when handleMessage receives Msg_Request_GameService_Connect.
 * signInSilently reuses the last account when it already holds the games scopes. Otherwise it
 * tries a silent sign-in and, if that fails, falls back to the interactive sign-in screen. That
 * screen's result must be forwarded here through the host activity's onActivityResult;
 * handleSignInResult then reports the player and sets mWasConnected, so later resumes sign in
 * silently again. Each path that has an account ends in sendStatus, which fetches the current
 * player and posts its name as a platform message.
 */
package com.ixmedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

public class GooglePlayGamesServicesManager implements MessageHandler {

    static final String TAG = "DoodleJump2Services";

    private Context mContext;
    private Activity mActivity;

    private GoogleSignInClient mGoogleSignInClient;

    private GoogleSignInOptions signInOptions;

    /**
     * Request code that onActivityResult matches to recognise the sign-in screen's result, so the
     * host activity must not use it for another request.
     */
    private static final int RC_SIGN_IN = 9001;
    private String android_id = null;

    /**
     * Set true only after the interactive sign-in succeeds; until then onResume does not sign in.
     */
    private boolean mWasConnected = false;

    public GooglePlayGamesServicesManager(Activity activity) {
        mActivity = activity;
        mContext = activity;

        // Options for the default games sign-in; signInSilently checks the stored account against
        // their scope array.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();

        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, signInOptions);
    }

    public void onStart() {
    }

    public void onResume() {
        // Once an interactive sign-in has succeeded, every resume signs in silently again, which
        // posts the player name anew.
        if (mWasConnected) {
            signInSilently();
        }
    }

    public void onStop() {
        sendStatus(null);
    }

    /**
     * Returns true only for RC_SIGN_IN, so the caller knows the result was consumed and skips its
     * own handling.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(intent);

            handleSignInResult(account);
            return true;
        }
        else {
            return false;
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class throws that exception when the sign-in task
            // failed, so the catch below handles every failed sign-in.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            sendStatus(account);
            mWasConnected = true;

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());

            sendStatus(null);
        }
    }

    private void showErrorMsg(String error) {
    }

    /**
     * With a null account nothing is posted. Otherwise the player lookup runs asynchronously, and
     * a success posts Msg_Set_PlayerName wrapped in Msg_Platform_Message, with the display name
     * under "playerName". A failed lookup posts nothing.
     */
    private void sendStatus(GoogleSignInAccount googleSignInAccount) {
        if (googleSignInAccount != null) {
            PlayersClient playersClient = Games.getPlayersClient(mActivity, googleSignInAccount);
            Task<Player> playerTask = playersClient.getCurrentPlayer();

            playerTask
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player profile) {
                            NativeMessageData data = new NativeMessageData(Messages.Msg_Set_PlayerName);
                            data.setStringParam("playerName", profile.getDisplayName());
                            NotificationCenter.sendMessage(Messages.Msg_Platform_Message, data, 0, 0);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        }
    }

    private boolean isSignedIn() {
        // Counts as signed in whenever any last signed-in account is stored, without checking its
        // scopes.
        return GoogleSignIn.getLastSignedInAccount(mContext) != null;
    }

    private void signIn() {
        // Without a client or an activity there is nothing to launch, so the request is dropped
        // silently.
        if ( null == mGoogleSignInClient ||
                null == mActivity) {
            return;
        }
        final Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Launches the sign-in screen under RC_SIGN_IN; its outcome arrives in onActivityResult.
        safedk_Activity_startActivityForResult(mActivity, signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(mContext, signInOptions);
        signInClient.signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    private void signInSilently() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        // The stored account is reused only if it already grants every scope of signInOptions;
        // otherwise a silent sign-in is attempted.
        if (GoogleSignIn.hasPermissions(account,signInOptions.getScopeArray())) {
            sendStatus(account);
        } else {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(mContext, signInOptions);
            signInClient.silentSignIn().addOnCompleteListener(
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                // The signed in account is stored in the task's result.
                                GoogleSignInAccount signedInAccount = task.getResult();
                                sendStatus(signedInAccount);
                            } else {
                                // A failed silent sign-in falls back to the interactive screen.
                                signIn();
                            }
                        }
                    });
        }
    }

    public void destroy() {
    }

    @Override
    public int handleMessage(int messageId, Object payload, int param) {
        if (messageId == Messages.Msg_Request_GameService_Connect) {
            boolean needToSignIn = true;
            // The throttle applies only while no account is stored; a signed-in player always goes
            // on to signInSilently.
            if (!isSignedIn()) {
                SharedPreferences prefs = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                int prevSignInTries = prefs.getInt("gmsGamesSignInTries", 0);
                prevSignInTries += 1;
                // After the first few attempts, only retry on every tenth request
                if (prevSignInTries > 3) {
                    // The stored count plus one decides. Requests 1 to 3 all sign in. After that
                    // only counts 13, 23, 33 and so on do, because (13 - 3) % 10 == 0, while 4 to
                    // 12 leave a non-zero remainder.
                    needToSignIn = ((prevSignInTries-3) % 10 == 0);
                }
                // Caps the stored count at 100003 so it cannot keep growing across requests.
                if (prevSignInTries > 100003) {
                    prevSignInTries = 100003;
                }
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("gmsGamesSignInTries", prevSignInTries);
                // commit writes synchronously, so the new count is stored before sign-in starts.
                edit.commit();
            }
            if (needToSignIn) {
                signInSilently();
            }
        } else if (messageId == Messages.Msg_On_Destroy) {
            destroy();
        }
        // Always returns 0, whatever the message.
        return 0;
    }

    /**
     * Logs the call through Logger.d and skips a null intent; otherwise it starts the activity for
     * a result with the given request code.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        activity.startActivityForResult(intent, requestCode);
    }
}
