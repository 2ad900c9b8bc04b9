package jp.co.obbetec.mb050chatmodule.chat.data;

/**
 * The fixed phrases a user can send with one tap; empty entries are unused.
 */
public class FixedPhraseList {
    /** Number of phrases. */
    public static final int SIZE = 5;

    public final String[] items = new String[SIZE];

    public FixedPhraseList() {
        for (int i = 0; i < SIZE; i++) {
            items[i] = "";
        }
    }
}
