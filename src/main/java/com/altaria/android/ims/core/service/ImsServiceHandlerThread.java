package com.altaria.android.ims.core.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.service.ServiceEvent;
import app.util.Logger;
import app.util.WakeLockManager;

import java.lang.ref.WeakReference;

/**
 * Handler thread for IMS service
 */
public class ImsServiceHandlerThread {
    /**
     * Guards quitting and the looper quit. handleMessage holds it while the callback runs, so stop
     * waits for a running callback before quitting.
     */
    private Object lock = new Object();

    /**
     * Handler
     */
    private SequentialHandler handler;
    /**
     * Receiver looper
     */
    private Looper looper;
    /**
     * message callback
     */
    private MessageCallback callback;
    /**
     * Wakelock manager
     */
    private final WakeLockManager wakeLock;
    /**
     * Looper quitting status
     */
    private boolean quitting;
    /**
     * Event types whose duplicate messages are ignored
     */
    private ServiceEvent[] duplicateTypes;

    /**
     * Thread message callback
     */
    public interface MessageCallback {
        void handleMessage(Message aMessage);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param callback メッセージを受信するための callback
     */
    public ImsServiceHandlerThread(Context context, MessageCallback callback, ServiceEvent[] duplicateTypes) {
        Logger.debug("ImsServiceHandlerThread", "create");

        this.callback = callback;

        quitting = false;

        // スレッドの設定
        HandlerThread thread = new HandlerThread("ImsService");
        thread.start();

        // Looper と Handler を利用しキューイング処理を開始する
        this.looper = thread.getLooper();
        // The handler is bound to the background thread's looper, so the callback always runs on
        // that single thread, one message at a time in send order.
        this.handler = new SequentialHandler(this, looper);

        this.wakeLock = WakeLockManager.getInstance(context);

        this.duplicateTypes = duplicateTypes;
    }

    /**
     * Check if there is pending message
     *
     * @return true:has messages, false:no message
     */
    private boolean hasPendingMessages() {
        if (handler == null) {
            Logger.info("ImsServiceHandlerThread",
                    "hasMessages: mSequentialHandler is null.");
            return false;
        }

        // check every event type
        int cnt = ServiceEvent.values().length;
        for (int i = 0; i < cnt; i++) {
            if (handler.hasMessages(ServiceEvent.values()[i].ordinal())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Quit looper
     */
    private void quitLooper() {
        synchronized (lock) {
            Logger.debug("ImsServiceHandlerThread", "looper quit");
            looper.quit();
            quitting = true;
            Logger.info("ImsServiceHandlerThread", "looper quit done");
        }
    }

    /**
     * Send message internal
     * @param type message type
     * @param arg1 additional int argument
     * @param arg2 additional int argument
     * @param data data
     */
    private void sendMessageInternal(ServiceEvent type, final int arg1, final int arg2, Object data) {
        if (handler == null) {
            Logger.info("ImsServiceHandlerThread",
                    "sendMessage: mSequentialHandler is null.");
            return;
        }

        // The ordinal is stored in what. handleMessage maps it back through ServiceEvent.values().
        final Message msg = handler.obtainMessage(type.ordinal(), arg1, arg2, data);

        // Before sending message, make sure wakelock is held
        acquireWakeLock();

        Logger.debug("ImsServiceHandlerThread", "sendMessage: " + type.toString() + " "
                + msg);
        // Sending fails once the looper has quit. The lock taken above is released only if no
        // other message is still queued.
        if (!handler.sendMessage(msg)) {
            Logger.warn("ImsServiceHandlerThread",
                    "sendMessage: " + type.toString()
                            + " Failed to sendMessage. Looper may quit");
            releaseWakeLock();
        }
    }

    /**
     * Check if the specified type is being handled
     * @param type event type
     * @return true:type is being handled, false:type is not being handled
     */
    public synchronized boolean isHandling(ServiceEvent type) {
        if (handler == null) {
            Logger.info("ImsServiceHandlerThread",
                    "handlingMessage: mSequentialHandler is null.");
            return false;
        }

        return handler.isCurrentType(type);
    }

    /**
     * Check if there is pending message for the specified type
     *
     * @param type message type
     * @return true:message for the specified type exists, false:no message for the type
     */
    public synchronized boolean hasMessages(ServiceEvent type) {
        if (handler == null) {
            Logger.info("ImsServiceHandlerThread",
                    "hasMessages: mSequentialHandler is null.");
            return false;
        }

        return handler.hasMessages(type.ordinal());
    }

    /**
     * Send message
     * Wake lock will be acquired and released automatically
     *
     * @param type  message type
     * @param arg1  additional int argument
     * @param arg2  additional int argument
     * @param data  data
     */
    public synchronized void sendMessage(ServiceEvent type, final int arg1, final int arg2, Object data) {
        sendMessageInternal(type, arg1, arg2, data);
    }

    /**
     * Stop handler
     */
    public void stop() {
        Logger.debug("ImsServiceHandlerThread", "stop");
        quitLooper();
        synchronized (this) {
            // Quitting drops queued messages, so their handling will not release the lock.
            if (wakeLock.isHeld("ImsServiceHandlerThreadPartialLock", 0)) {
                Logger.info("ImsServiceHandlerThread",
                        "Release wakelock");
                wakeLock.release("ImsServiceHandlerThreadPartialLock", 0);
            }
            handler = null;
        }
        Logger.debug("ImsServiceHandlerThread", "stop done");
    }

    /**
     * Acquire wakelock
     */
    protected synchronized void acquireWakeLock() {
        // Acquires only when the lock is not reported as held, so repeated sends do not stack
        // acquisitions.
        if (!wakeLock.isHeld("ImsServiceHandlerThreadPartialLock", 0)) {
            Logger.info("ImsServiceHandlerThread",
                    "Acquire wakelock");
            wakeLock.acquire("ImsServiceHandlerThreadPartialLock", 0);
        }
    }

    /**
     * Release wakelock
     */
    protected synchronized void releaseWakeLock() {
        // Released only when nothing is queued. Each handled message triggers this check, so the
        // lock drops after the last queued message is handled.
        if (!hasPendingMessages()) {
            Logger.info("ImsServiceHandlerThread",
                    "Release wakelock");
            wakeLock.release("ImsServiceHandlerThreadPartialLock", 0);
        }
    }

    /**
     * Sequential handler thread
     */
    private final static class SequentialHandler extends Handler {

        private Object lock = new Object();

        /**
         * Weak, so queued messages do not keep the owner alive. Once it has been collected,
         * incoming messages are dropped.
         */
        private final WeakReference<ImsServiceHandlerThread> owner;
        /**
         * Message currently being handled
         */
        private ServiceEvent currentType;

        /**
         * Constructor
         * @param owner Owner of this sequential handler
         * @param looper Looper to be used for this sequential handler
         */
        public SequentialHandler(ImsServiceHandlerThread owner, Looper looper) {
            super(looper);
            this.owner = new WeakReference<ImsServiceHandlerThread>(owner);
            setCurrentType(null);
        }

        /**
         * Set current type
         * @param type event type
         */
        private void setCurrentType(ServiceEvent type) {
            synchronized (lock) {
                this.currentType = type;
            }
        }

        /**
         * Check if the specified type is being handled
         * @param type event type
         * @return true: current type, false:not current type
         */
        protected boolean isCurrentType(ServiceEvent type) {
            boolean ret;
            synchronized (lock) {
                ret = (currentType == type) ? true : false;
            }
            return ret;
        }

        @Override
        public void handleMessage(Message aMsg) {
            ImsServiceHandlerThread readerThread;
            // what must be a valid ServiceEvent ordinal, or this indexing throws.
            ServiceEvent msgType = ServiceEvent.values()[aMsg.what];

            // Set before any check, so isHandling reports this type throughout. Every exit path
            // resets it to null.
            setCurrentType(msgType);

            // Now we need to unbox the weak reference to its object to call it
            readerThread = owner.get();

            if (readerThread == null) {
                Logger.warn("ImsServiceHandlerThread",
                        "handleMessage: Object has been cleared.");
                setCurrentType(null);
                return;
            }

            // Ignore duplicate message of the specified types
            if (readerThread.duplicateTypes != null) {
                for (ServiceEvent types : readerThread.duplicateTypes) {
                    if ((msgType == types) && readerThread.hasMessages(types)) {
                        Logger.debug("ImsServiceHandlerThread",
                                "handleMessage: Ignore duplicate message: " + msgType.toString() + aMsg);
                        setCurrentType(null);
                        return;
                    }
                }
            }

            // Holding the owner's lock keeps quitLooper from completing while the callback runs.
            // Once quitting is set, later messages skip the callback.
            synchronized (readerThread.lock) {
                if (readerThread.quitting) {
                    Logger.warn("ImsServiceHandlerThread",
                            "handleMessage abort: looper already quit.");
                } else {
                    Logger.debug("ImsServiceHandlerThread", "handleMessage: start "
                            + msgType.toString() + " " + aMsg);
                    readerThread.callback.handleMessage(aMsg);
                    Logger.debug("ImsServiceHandlerThread", "handleMessage: end");
                }
            }

            setCurrentType(null);
            readerThread.releaseWakeLock();
        }
    }
}
