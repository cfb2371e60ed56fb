/*
 * Wraps a callback in a Handler tied to the main looper, so code on any thread can post Messages
 * that are handled on the UI thread.
 */
package com.dorlelor.adsdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageHandlerUtils {

    public interface HandlerCallback {
        void handleMessage(Message msg);
    }

    /**
     * Bound to the main looper whatever thread creates it, so the callback may touch views.
     */
    public static class MessageHandler extends Handler {
        /**
         * Must not be null: handleMessage calls it without a check.
         */
        private final HandlerCallback callback;

        public MessageHandler(HandlerCallback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            callback.handleMessage(msg);
        }
    }
}
