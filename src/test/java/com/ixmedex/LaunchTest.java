/*
 * Checks that a launch reaches the game's handler, that message ids are distinct, and how
 * lifecycle calls and platform messages turn into handler calls. Tests start the app with
 * GameHarness.start and read the seen and toGame lists that its handler fills, or the Robolectric
 * log. The testing group stored through Cocos2dxHelper is drawn on the first launch and must
 * survive a second activity.
 */
package com.ixmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchTest extends GameHarness {

    @Test
    public void launchReachesTheGameAndDrawsTheTestingGroupOnce() {
        start();

        List<String> game = log("cocos2dcpp");
        assertTrue(game.contains("game received msgId=-111"));
        assertTrue(game.contains("game received msgId=-105"));
        assertTrue(game.contains("game received msgId=" + Messages.Msg_Resume));

        int group = Cocos2dxHelper.getIntegerForKey("DJ10_testing_group", 0);
        assertTrue(group == 1 || group == 2);
        // The second activity is built after the first is destroyed, so it must read the stored
        // group rather than draw a new one.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(group, Cocos2dxHelper.getIntegerForKey("DJ10_testing_group", 0));
    }

    @Test
    public void messageIdsAreAssignedAndDistinct() throws Exception {
        Set<Integer> ids = new HashSet<>();
        int count = 0;
        for (Field field : Messages.class.getDeclaredFields()) {
            // Only non-final fields are counted, so final constants in Messages are skipped. Each
            // id must be positive, and the set's size equals the count only when no two fields
            // share an id.
            if (!Modifier.isFinal(field.getModifiers())) {
                int id = field.getInt(null);
                assertTrue(field.getName(), id > 0);
                ids.add(id);
                count++;
            }
        }
        assertEquals(count, ids.size());
    }

    @Test
    public void lifecycleBecomesMessages() {
        start();
        // Clearing after start leaves only the ids raised by the steps below.
        seen.clear();
        toGame.clear();

        activity.onBackPressed();
        controller.pause().stop().destroy();

        assertEquals(List.of(-102, Messages.Msg_Pause, -104, -103), seen);
        assertTrue(log("BillingClient").contains("Billing connection ended"));

        // The managers are gone with the activity: nobody answers the store any more.
        fromGame(Messages.Msg_IAP_RequestProducts);
        idle();
        assertTrue(toGame(Messages.Msg_IAP_ProductsSkuStatus).isEmpty());
    }

    @Test
    public void listedIdsRunAtOnceAndOthersArePosted() {
        start();

        NativeMessageData configuration = fromGame(Messages.Msg_System_Configuration);
        assertTrue(configuration.getIntParam("numCpuCores") > 0);

        // Msg_Native_Message is posted rather than run at once, so its log line appears only after
        // the main looper idles.
        fromGame(Messages.Msg_Native_Message, "message", "hello from the game");
        assertFalse(log("[DJ2]").contains("hello from the game"));
        idle();
        assertTrue(log("[DJ2]").contains("hello from the game"));
    }

    @Test
    public void aHandlerIsRegisteredOnce() {
        // The harness is registered a second time before start, yet a single pause must yield
        // exactly one Msg_Pause, so registration is deduplicated.
        NotificationCenter.registerMessageHandler(this);
        start();
        seen.clear();

        controller.pause();

        assertEquals(List.of(Messages.Msg_Pause), seen);
    }
}
