package com.ixmedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.microsoft.appcenter.AppCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the game's part: sends what the game would send and records what comes back to it. The
 * app itself is started by Robolectric from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness implements MessageHandler {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Msg_Platform_Message data that reached the game, in order. */
    protected final List<NativeMessageData> toGame = new ArrayList<>();
    /** Every message id that the Java handlers saw. */
    protected final List<Integer> seen = new ArrayList<>();

    @Before
    public void listen() {
        NotificationCenter.registerMessageHandler(this);
    }

    /**
     * Statics outlive a test in the shared sandbox: the handler list, and the state that the
     * stand-ins keep for the whole process.
     */
    @After
    public void forgetProcessState() throws Exception {
        staticField(NotificationCenter.class, "messageHandlers", List.class).clear();
        Field application = AppCenter.class.getDeclaredField("sApplication");
        application.setAccessible(true);
        application.set(null, null);
        staticField(AppCenter.class, "sServices", List.class).clear();
        UtilityMessageHandler.analyticsSessionStarted = false;
        AgeGateSettings.getInstance().setAge(0);
        BillingClient.resetForTesting();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    static <T> T staticField(Class<?> owner, String name, Class<T> type) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(null));
    }

    @Override
    public int handleMessage(int msgId, Object obj, int unused) {
        seen.add(msgId);
        if (msgId == Messages.Msg_Platform_Message) {
            toGame.add((NativeMessageData) obj);
        }
        return 0;
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game sends a platform message; listed ids are answered before this returns. */
    protected static NativeMessageData fromGame(int eventId, Object... keysAndValues) {
        NativeMessageData data = new NativeMessageData(eventId);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationCenter.receiveMessageFromNative(Messages.Msg_Platform_Message, data, 0, 0);
        return data;
    }

    protected List<NativeMessageData> toGame(int eventId) {
        return toGame.stream().filter(data -> data.eventId == eventId).collect(Collectors.toList());
    }

    protected static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
