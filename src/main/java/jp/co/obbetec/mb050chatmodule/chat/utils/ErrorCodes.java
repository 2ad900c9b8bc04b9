package jp.co.obbetec.mb050chatmodule.chat.utils;

/**
 * Chat error codes, written as in the error texts ("5600").
 */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    public static int toCode(String code) {
        return Integer.parseInt(code);
    }
}
