package jp.co.obbetec.mb050chatmodule.chat.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives worker threads numbered names with a fixed prefix: "U_resetChatted_1", "U_resetChatted_2"...
 */
public class ThreadNamer {
    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public ThreadNamer(String prefix) {
        this.prefix = prefix;
    }

    public String nextName() {
        return prefix + count.incrementAndGet();
    }
}
