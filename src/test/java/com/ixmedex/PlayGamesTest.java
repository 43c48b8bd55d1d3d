/*
 * Drives Play Games sign-in through Msg_Request_GameService_Connect and checks which sign-in
 * screen the activity opened and which Msg_Set_PlayerName messages reached the game. connect sends
 * the request, runs the main looper and returns the next activity started for result, or null when
 * none was started. A signed-in player gets the name again on each connect and resume. A
 * signed-out player sees the screen only on some tries, which are counted in shared preferences.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class PlayGamesTest extends GameHarness {

    private ShadowActivity.IntentForResult connect() {
        fromGame(Messages.Msg_Request_GameService_Connect);
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private List<String> playerNames() {
        List<String> names = new ArrayList<>();
        for (NativeMessageData data : toGame(Messages.Msg_Set_PlayerName)) {
            names.add(data.getStringParam("playerName"));
        }
        return names;
    }

    @Test
    public void signingInSendsThePlayerName() {
        start();

        ShadowActivity.IntentForResult signIn = connect();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", "Doodler"));
        idle();
        assertEquals(List.of("Doodler"), playerNames());

        // Signed in, a connect request and a return to the game answer without the sign-in screen.
        assertNull(connect());
        controller.pause().resume();
        idle();
        // There are three names: one from the sign-in result, one from the connect that opened no
        // screen and one from the resume.
        assertEquals(List.of("Doodler", "Doodler", "Doodler"), playerNames());
    }

    @Test
    public void aSignInWithoutAnAccountSendsNoName() {
        start();

        ShadowActivity.IntentForResult signIn = connect();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        idle();

        assertTrue(playerNames().isEmpty());
    }

    @Test
    public void signedOutTheScreenOpensOnTries1To3ThenEveryTenth() {
        start();

        List<Integer> opened = new ArrayList<>();
        for (int request = 1; request <= 23; request++) {
            if (connect() != null) {
                opened.add(request);
            }
        }

        // Of 23 tries, the screen opened on 1, 2, 3, 13 and 23, and the stored count equals the
        // number of tries.
        assertEquals(List.of(1, 2, 3, 13, 23), opened);
        assertEquals(23, activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .getInt("gmsGamesSignInTries", 0));
    }
}
