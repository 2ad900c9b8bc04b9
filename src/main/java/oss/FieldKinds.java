package oss;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * 項目の文字種別。長さは FieldSpec が検査する。応答項目の検査(FieldValidator)と入力欄の検査(OssEditText)で使う。
 */
public class FieldKinds {

    public enum FieldKind {
        /** 半角数字 */
        HANKAKU_NUM("^[0-9]*$"),
        /** 半角英数字 */
        HANKAKU_ALPHA_NUM("^[0-9A-Za-z]*$"),
        /** 半角数字と半角記号 */
        HANKAKU_NUM_SYMBOL("^[0-9\\p{Punct} ]*$"),
        /** 全角(Shift_JISの2バイト文字) */
        ZENKAKU(null),
        /** メールアドレスに使える文字(空白以外の半角英数記号) */
        MAIL_ADDR("^[\\x21-\\x7e]*$"),
        /** 電話番号に使える文字(半角数字) */
        TEL_NO2("^[0-9]*$"),
        /** 050番号に使える文字(半角数字) */
        TEL_NO_050("^[0-9]*$"),
        /** 制限なし */
        ANY(".*");

        private Pattern pattern;

        FieldKind(String regex) {
            this.pattern = regex != null ? Pattern.compile(regex, Pattern.DOTALL) : null;
        }

        /**
         * True when every character of value is of this kind. Null is not checked here.
         */
        public boolean matches(String value) {
            if (pattern != null) {
                return pattern.matcher(value).matches();
            }
            // Each character must encode to exactly two Shift_JIS bytes; unmappable characters
            // become a single '?' byte and fail.
            Charset sjis = Charset.forName("Shift_JIS");
            for (int i = 0; i < value.length(); i++) {
                if (String.valueOf(value.charAt(i)).getBytes(sjis).length != 2) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reads a layout attribute value, the constant name in any case. Null or an unknown name gives
     * ANY, so the field is not restricted.
     */
    public static FieldKind parseCharType(String name) {
        if (name != null) {
            for (FieldKind kind : FieldKind.values()) {
                if (kind.name().equalsIgnoreCase(name.trim())) {
                    return kind;
                }
            }
        }
        return FieldKind.ANY;
    }
}
