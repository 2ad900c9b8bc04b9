package jp.co.obbetec.mb050chatmodule.chat.utils;

import android.content.Context;

import chat.module.lib.core.ChatStrings;
import chatkit.sdk.base.net.model.ChatError;
import chatlib.core.api.callback.request.ChatRoomRequest;

/**
 * Turns the error of a media operation into the text shown to the user: a timeout gives 5507, a
 * failed connection 5506 and anything else 5505.
 */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    private static int codeOf(Object error) {
        String text = String.valueOf(error).toLowerCase();
        if (text.contains("timeout")) {
            return 5507;
        }
        if (text.contains("connectexception") || text.contains("unknownhost")) {
            return 5506;
        }
        return 5505;
    }

    private static String textOf(Context context, int code) {
        switch (code) {
            case 5507:
                return context.getString(ChatStrings.anl_chat_error_5507);
            case 5506:
                return context.getString(ChatStrings.anl_chat_error_5506);
            default:
                return context.getString(ChatStrings.anl_chat_error_5505);
        }
    }

    /**
     * @param mediaKind 1 for an image, 2 for a video
     */
    public static ChatError create(Context context, AppConstants.ActionType action, int mediaKind, Object error) {
        int code = codeOf(error);
        Utilities.logInfo("ErrorFactory", action + " of media kind " + mediaKind + " failed: " + error);
        return new ChatError(code, textOf(context, code));
    }

    /**
     * @param type the message type, "image" or "video"
     */
    public static ChatError createWithType(Context context, AppConstants.ActionType action, String type, Object error) {
        return create(context, action, "image".equals(type) ? 1 : 2, error);
    }

    public static ChatRoomRequest createError(Context context, AppConstants.Operation operation, int mediaKind, Object error) {
        int code = codeOf(error);
        Utilities.logInfo("ErrorFactory", operation + " of media kind " + mediaKind + " failed: " + error);
        return new ChatRoomRequest(code, textOf(context, code));
    }
}
