package jp.co.obbetec.mb050chatmodule.chat.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps track of the chat screens: which one is counting as shown, which media screens are open
 * and when the user last acted on one.
 */
public final class CustomApplication {
    private static String countingScreen;
    private static final Set<String> openScreens = new LinkedHashSet<String>();
    private static long lastScreenActionTime;

    private CustomApplication() {
    }

    public static synchronized void startCount(String tag) {
        countingScreen = tag;
        openScreens.add(tag);
    }

    public static synchronized void stopCount() {
        countingScreen = null;
    }

    public static synchronized void removeActivity(String tag) {
        openScreens.remove(tag);
    }

    public static synchronized void closeActivity(String tag) {
        openScreens.remove(tag);
    }

    public static synchronized void notifyScreenAction(String tag) {
        lastScreenActionTime = System.currentTimeMillis();
        openScreens.add(tag);
    }
}
