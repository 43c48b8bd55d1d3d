/*
 * Checks device queries made through game messages: the network check before switching scores, the
 * CPU core count, build info, notch heights from display cutouts, the review flow, process
 * termination and the mail intent. Network state is faked through shadow connectivity
 * capabilities, and cutouts by handing a changed insets state to the view root's insets
 * controller.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

public class DeviceTest extends GameHarness {

    /**
     * Replaces the active network's capabilities with a fresh set that holds only the given
     * transports.
     */
    private void connectThrough(int... transports) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * toGame is cleared first, so the one answer to this request is its only entry.
     */
    private NativeMessageData askForScoresNetwork() {
        toGame.clear();
        fromGame(Messages.Msg_Scores_RequestNetwork, "scoresType", 2);
        idle();
        assertEquals(1, toGame.size());
        return toGame.get(0);
    }

    @Test
    public void scoresSwitchOnlyWithANetwork() {
        start();

        connectThrough(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi counts as a network and the answer echoes scoresType 2; with Bluetooth alone the
        // answer is NoNetwork.
        NativeMessageData answer = askForScoresNetwork();
        assertEquals(Messages.Msg_Scores_PrepareToSwitch, answer.eventId);
        assertEquals(2, answer.getIntParam("scoresType"));

        connectThrough(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        assertEquals(Messages.Msg_Scores_NoNetwork, askForScoresNetwork().eventId);
    }

    @Test
    public void cellularAndVpnCountAsNetworks() {
        start();

        connectThrough(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(Messages.Msg_Scores_PrepareToSwitch, askForScoresNetwork().eventId);
        connectThrough(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(Messages.Msg_Scores_PrepareToSwitch, askForScoresNetwork().eventId);
        // With no active network info at all, the answer is NoNetwork too.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(Messages.Msg_Scores_NoNetwork, askForScoresNetwork().eventId);
    }

    @Test
    public void cpuCoresAreCounted() {
        start();
        // Counts only cpu<N> entries in sysfs, so entries such as cpufreq or cpuidle are left out
        // by the pattern.
        String[] names = new File("/sys/devices/system/cpu/").list((dir, name) -> name.matches("cpu\\d+"));

        NativeMessageData configuration = fromGame(Messages.Msg_System_Configuration);

        assertEquals(names.length, configuration.getIntParam("numCpuCores"));
    }

    @Test
    public void buildInfoComesFromThePackage() {
        start();

        NativeMessageData info = fromGame(Messages.Msg_Get_BuildInfo);

        assertEquals("1.5.11", info.getStringParam("versionName"));
        assertEquals(62, info.getIntParam("versionCode"));
    }

    /** The display's cutout, with its top rect and its bottom rect given in the decor view's frame. */
    private void cutOut(Rect top, Rect bottom) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, top.bottom, 0, 0), new Rect(), top, new Rect(), bottom));
        root.getInsetsController().onStateChanged(state);
        idle();
    }

    @Test
    public void notchHeightsComeFromCutoutsAtTheEdges() {
        start();
        int height = activity.getWindow().getDecorView().getHeight();

        // The top rect spans 0 to 90 and the bottom rect ends at the view's height, so both touch
        // their edge and give notches of 90 and 70.
        cutOut(new Rect(100, 0, 200, 90), new Rect(100, height - 70, 200, height));

        assertEquals(90, fromGame(Messages.Msg_Device_Get_TopNotchHeight).getIntParam("notchHeight"));
        assertEquals(70, fromGame(Messages.Msg_Device_Get_BottomNotchHeight).getIntParam("notchHeight"));
    }

    @Test
    public void cutoutsAwayFromTheEdgesAreNoNotch() {
        start();
        int height = activity.getWindow().getDecorView().getHeight();

        // These rects stop 10 px short of each edge, so neither counts as a notch and both heights
        // are 0.
        cutOut(new Rect(100, 10, 200, 90), new Rect(100, height - 70, 200, height - 10));

        assertEquals(0, fromGame(Messages.Msg_Device_Get_TopNotchHeight).getIntParam("notchHeight"));
        assertEquals(0, fromGame(Messages.Msg_Device_Get_BottomNotchHeight).getIntParam("notchHeight"));
    }

    @Test
    public void notchHeightsWithoutACutoutAreZero() {
        start();

        assertEquals(0, fromGame(Messages.Msg_Device_Get_TopNotchHeight).getIntParam("notchHeight"));
        assertEquals(0, fromGame(Messages.Msg_Device_Get_BottomNotchHeight).getIntParam("notchHeight"));
    }

    @Test
    public void rankViewLaunchesTheReviewFlow() {
        start();

        fromGame(Messages.Msg_Show_RankView);
        idle();

        assertTrue(log("ReviewManager").contains("Review dialog shown for com.ixmedex.doodlejump2"));
    }

    @Test
    public void terminateEndsTheProcess() {
        start();

        // Sending message -106 must kill this process.
        fromGame(-106);
        idle();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sendMailOpensTheMailApp() {
        start();

        // The recipient becomes the intent's mailto data, and subject and body go into the
        // standard extras.
        fromGame(Messages.Msg_Send_Mail, "recipient", "support@example.com", "subject", "Hello", "body", "Text");
        idle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noMailOnceTheActivityIsGone() {
        start();
        // After the activity is destroyed, the mail message starts no activity.
        controller.pause().stop().destroy();

        fromGame(Messages.Msg_Send_Mail, "recipient", "support@example.com");
        idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
