package chatsdk.core.module.chat.ui.manager;

import android.Manifest;
import android.content.Context;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * The permissions the member list needs.
 */
public final class ChatPermissions {
    private ChatPermissions() {
    }

    /**
     * @return whether reading the contacts is not allowed
     */
    public static boolean isDenied(Context context) {
        return !Utilities.checkPermission(context, Manifest.permission.READ_CONTACTS);
    }
}
