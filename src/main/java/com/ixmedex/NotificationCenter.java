/*
 * Acts as a static message bus between Java handlers and native game code. sendMessage calls the
 * registered handlers on the caller's thread, then queues the same message to native code on the
 * GL thread. sendMessageThreadSafe instead posts it to the Handler made in initialize and to the
 * GL thread. Messages from native code arrive wrapped in NativeMessageData and are either
 * dispatched at once or posted. initialize and setActivity must run before any send.
 */
package com.ixmedex;

import android.os.Handler;

import java.util.ArrayList;

public class NotificationCenter {
    
    public static BaseActivity activity;
    public static LocalMessageHandler mUIThreadHandler;

    /**
     * Registration order is dispatch order, and registerMessageHandler skips a handler already in
     * the list.
     */
    private static ArrayList<MessageHandler> messageHandlers = new ArrayList<MessageHandler>(16);

    public static void initialize() {
        // The no-argument Handler binds to the calling thread's Looper, so initialize must run on
        // a thread that has one; MainApplication calls it from onCreate on the main thread.
        mUIThreadHandler = new LocalMessageHandler();
        initNative();
    }

    private static native void initNative();
    private static native int sendMessageNative(int msgId, Object obj, int target, int sender);

    private static class Message implements Runnable {
        public int msgId;
        public Object msgData;
        public int target;
        public int sender;

        public Message(int msgId, Object msgData, int target, int sender) {
            this.msgId = msgId;
            this.msgData = msgData;
            this.target = target;
            this.sender = sender;
        }

        @Override
        public void run() {
            sendMessageNative(msgId, msgData, target, sender);
        }
    }

    public static void setActivity (BaseActivity activity) {
        NotificationCenter.activity = activity;
    }

    public static class LocalMessageHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // arg1 carries target and arg2 carries sender, matching how both posting paths fill
            // the message.
            NotificationCenter.handleNativeMessage(msg.what, msg.obj, msg.arg1, msg.arg2);
        }
    }

    /**
     * The size is read once, so a handler added during dispatch does not see this message. sender,
     * not target, reaches the handlers.
     */
    public static int handleNativeMessage(int msgId, Object obj, int target, int sender) {
        for (int i = 0, size = messageHandlers.size(); i < size; i++) {
            messageHandlers.get(i).handleMessage(msgId, obj, sender);
        }
        
        return 0;
    }

    public static int sendMessage(int msgId, Object obj, int target, int sender) {
        for (int i = 0, size = messageHandlers.size(); i < size; i++) {
            messageHandlers.get(i).handleMessage(msgId, obj, sender);
        }

        // The Java handlers have already returned before the native copy is queued. activity must
        // be set first, or this line throws NullPointerException.
        activity.runOnGLThread(new Message(msgId, obj, target, sender));

        return 0;
    }
    
    public static int sendMessageThreadSafe(int msgId, Object obj, int target, int sender) {
        android.os.Message msg = mUIThreadHandler.obtainMessage();
        msg.what = msgId;
        msg.arg1 = target;
        msg.arg2 = sender;
        msg.obj = obj;

        // Here the Java handlers run later on the Handler's thread rather than on the caller's.
        mUIThreadHandler.sendMessage(msg);
        activity.runOnGLThread(new Message(msgId, obj, target, sender));

        return 0;
    }
    
    private static boolean isMessageNative(int msgId) {
        return msgId == Messages.Msg_Show_Ad ||
               msgId == Messages.Msg_Request_Ad_Status ||
               msgId == Messages.Msg_System_Configuration ||
               msgId == Messages.Msg_Get_BuildInfo ||
               msgId == Messages.Msg_Device_Get_TopNotchHeight ||
               msgId == Messages.Msg_Device_Get_BottomNotchHeight;
    }

    public static void onDestroy() {
    }

    public static int receiveMessageFromNative(int msgId, Object obj, int target, int sender) {
        if (msgId == Messages.Msg_Platform_Message) {
            NativeMessageData data = (NativeMessageData) obj;

            // For example, an event id equal to Msg_Show_Ad is dispatched here on the calling
            // thread, while Msg_Pause is posted to the Handler instead. Either way, handlers get
            // the whole NativeMessageData as obj.
            if (isMessageNative(data.eventId) == true) {
                handleNativeMessage(data.eventId, obj, target, sender);
            }
            else {
                android.os.Message msg = mUIThreadHandler.obtainMessage();
                msg.what = data.eventId;
                msg.arg1 = target;
                msg.arg2 = sender;
                msg.obj = obj;

                mUIThreadHandler.sendMessage(msg);
            }
        }

        return 0;
    }

    public static void registerMessageHandler(MessageHandler handler) {
        if (!messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    public static void unregisterMessageHandler(MessageHandler handler) {
        messageHandlers.remove(handler);
    }
}
