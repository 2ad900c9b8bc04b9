package chatmodule.sdk.base.core.data.store;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.obbetec.mb050chatmodule.chat.data.FixedPhraseList;

/**
 * The fixed phrases, kept on the device.
 */
public final class ChatStorage {
    private static final String PREFS = "chat_settings";

    private ChatStorage() {
    }

    public static FixedPhraseList loadFixedPhrases(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        FixedPhraseList list = new FixedPhraseList();
        for (int i = 0; i < list.items.length; i++) {
            list.items[i] = prefs.getString("fixed_phrase_" + i, "");
        }
        return list;
    }

    public static void saveFixedPhrases(Context context, FixedPhraseList list) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < list.items.length; i++) {
            editor.putString("fixed_phrase_" + i, list.items[i]);
        }
        editor.apply();
    }
}
