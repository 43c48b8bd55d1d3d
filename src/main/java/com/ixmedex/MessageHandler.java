/*
 * Callback each NotificationCenter subscriber implements to receive a message id, its payload and
 * the sender.
 */
package com.ixmedex;

public interface MessageHandler {
    public int handleMessage(int msgId, Object obj, int sender);
}
