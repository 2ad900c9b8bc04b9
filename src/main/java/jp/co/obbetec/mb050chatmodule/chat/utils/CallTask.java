package jp.co.obbetec.mb050chatmodule.chat.utils;

/**
 * A media request that can be cancelled while it runs.
 */
public interface CallTask {
    void run() throws Exception;

    void cancel();
}
