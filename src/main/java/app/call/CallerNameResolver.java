/*
 * Turns SIP header text for an incoming call into a caller string: a domestic-form number, a raw
 * dial string, or one of four dummy names that stand for reserved display names. resolveCallerName
 * tries the quoted display name of From first. Then, depending on isTel, it tries either the
 * P-Preferred-Identity display name, or that header's SIP user part followed by its display name.
 * The private helpers extract, unquote, test and normalize the pieces and keep no state.
 */
package app.call;

/**
 * 着信者の名前を解決するためのヘルパクラス
 */
public class CallerNameResolver {
    // 予約済み文字列
    private static final String RESERVED_NAME_ANONYMOUS = "Anonymous";
    /**
     * Reserved strings match only the whole unquoted display name, ignoring case, so "anonymous"
     * matches but "Anonymous caller" does not.
     */
    private static final String RESERVED_NAME_COINLINE = "Coin line/payphone";
    private static final String RESERVED_NAME_INTERACTION = "Interaction with other service";
    private static final String RESERVED_NAME_UNAVAILABLE = "Unavailable";

    // ダミー名
    private static final String DUMMYNAME_ANONYMOUS = "RESOLVE_ANONYMOUS";
    /**
     * Each dummy name replaces the reserved string of the same kind; resolveCallerName sometimes
     * appends ":O", as in "RESOLVE_ANONYMOUS:O".
     */
    private static final String DUMMYNAME_COINLINE = "RESOLVE_COINLINE";
    private static final String DUMMYNAME_INTERACTION = "RESOLVE_INTERACTION";
    private static final String DUMMYNAME_UNAVAILABLE = "RESOLVE_UNAVAILABLE";

    /**
     * 着信者の名前を解決するメソッド
     *
     * @param from  Fromヘッダーの文字列
     * @param ppi P-Preferred-Identityの文字列
     * @param isTel tel URIかどうかの判定値
     * @return 解決した番号、または予約名を表すダミー名を戻します。
     */
    public static String resolveCallerName(final String from, final String ppi, final boolean isTel) {
        final String fromDisplay = extractDisplayName(from);

        // An unquoted display name such as 'Alice <sip:...>' is ignored and resolution moves on to
        // P-Preferred-Identity.
        if (!isEmpty(fromDisplay) && isQuoted(fromDisplay)) {
            final String reserved = mapReservedName(stripQuotes(fromDisplay));
            if (!isEmpty(reserved)) {
                return reserved;
            } else {
                // Normalization accepts only all digits or '+' plus digits, e.g. '"+819012345678"'
                // gives "09012345678"; a hyphenated '"090-0000-1234"' gives null and falls
                // through.
                final String num = normalizePhoneNumber(stripQuotes(fromDisplay));
                if (!isEmpty(num)) {
                    return num;
                } else {
                    // Catches dial strings that normalization rejected but that use only digits,
                    // '*', '#' and '+', such as "*31#0312345678" or a bare "+", returned
                    // unchanged; empty quotes '""' fail here and fall through.
                    final String fromDigit = stripQuotes(fromDisplay);
                    if (isValidNumber(fromDigit)) {
                        return fromDigit;
                    }
                }
            }
        }

        // On a tel call only the P-Preferred-Identity display name is used; unlike the From path,
        // a reserved name gets ":O" appended and a number is returned as written, without
        // normalization.
        if (isTel) {
            final String ppiDisplay = extractDisplayName(ppi);
            if (!isEmpty(ppiDisplay) && isQuoted(ppiDisplay)) {
                final String reserved = mapReservedName(stripQuotes(ppiDisplay));
                if (!isEmpty(reserved)) {
                    return reserved + ":O";
                }
                final String fromDigit = stripQuotes(ppiDisplay);
                if (isValidNumber(fromDigit)) {
                    return fromDigit;
                }
            }

            // Nothing usable in either header on a tel call yields "RESOLVE_ANONYMOUS:O".
            return DUMMYNAME_ANONYMOUS + ":O";
        } else {
            // P-Preferred-IdentityのSIP URIのユーザー部を参照
            final String userAt = extractSipUser(ppi);
            final String phone = normalizePhoneNumber(userAt);
            if (!isEmpty(phone)) {
                return phone;
            } else {
                // ユーザー部の値が取得できなかった場合、P-Preferred-Identityの表示名を参照
                final String ppiDisplay = extractDisplayName(ppi);

                if (!isEmpty(ppiDisplay) && isQuoted(ppiDisplay)) {
                    final String reserved = mapReservedName(stripQuotes(ppiDisplay));
                    if (!isEmpty(reserved)) {
                        return reserved;
                    } else {
                        final String num = normalizePhoneNumber(stripQuotes(ppiDisplay));
                        if (!isEmpty(num)) {
                            return num;
                        } else {
                            final String fromDigit = stripQuotes(ppiDisplay);
                            if (isValidNumber(fromDigit)) {
                                return fromDigit;
                            }
                        }
                    }
                }
                // The non-tel fallback is "RESOLVE_UNAVAILABLE:O", not the anonymous dummy of the
                // tel path.
                return DUMMYNAME_UNAVAILABLE + ":O";
            }
        }
    }

    /**
     * SIP URIのユーザ部を取得するメソッド
     * sip:090-0000-1234@example.com;otherparam=val
     * 上記のような文字列からユーザ部分（090-0000-1234）を抜き出す
     *
     * @param headerField SIPのヘッダーフィールドの文字列
     * @return ユーザ部分を戻します。取得失敗時はnull
     */
    private static String extractSipUser(final String headerField) {
        if (isEmpty(headerField)) {
            // 取得できない場合はnull
            return null;
        }

        final String schemeDomainParameterAndLater;
        {
            // The first "sip:" anywhere in the field is used, display name included; a "sips:" URI
            // does not contain "sip:" and yields null.
            final int iSchemePos = headerField.indexOf("sip:");
            if (iSchemePos == -1) {
                // sipスキームじゃないならnull
                return null;
            }
            final String schemeAndLater = headerField.substring(iSchemePos);
            // The user part ends at the first '@' after the scheme; "sip:example.com" has none and
            // yields null.
            final int iPreAtPos = schemeAndLater.indexOf("@");
            if (iPreAtPos == -1) {
                // sip:から、@がなければnull
                return null;
            }
            // sip:から@の手前まで
            schemeDomainParameterAndLater = schemeAndLater.substring(0, iPreAtPos);
        }
        // Drops the four-character scheme; "sip:@example.com" gives an empty string, which
        // normalizePhoneNumber then rejects.
        final String user = schemeDomainParameterAndLater.substring("sip:".length(), schemeDomainParameterAndLater.length());
        return user;
    }

    /**
     * Removes exactly one quote from each end and keeps any inner quotes.
     */
    private static String stripQuotes(final String value) {
        if (isQuoted(value)) {
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    /**
     * A lone '"' is too short to count as quoted, while '""' counts and unquotes to an empty
     * string.
     */
    private static boolean isQuoted(final String value) {
        if (value == null) {
            return false;
        }
        if (value.length() < 2) {
            return false;
        }
        if (!value.startsWith("\"")) {
            return false;
        }
        if (!value.endsWith("\"")) {
            return false;
        }
        return true;
    }

    private static boolean isEmpty(final String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * True only for '+' followed by one or more digits, e.g. "+1"; "+" alone or "+1-2" fail.
     */
    private static boolean isInternationalNumber(final String value) {
        if (value.length() < 2) {
            return false;
        }
        if (!value.startsWith("+")) {
            return false;
        }
        return value.substring(1).matches("[0-9]+");
    }

    private static boolean isJapanNumber(final String value) {
        if (value.length() < 4) {
            return false;
        }
        if (!value.startsWith("+81")) {
            return false;
        }
        return value.substring(3).matches("[0-9]+");
    }

    private static boolean isDigits(final String value) {
        if (!isEmpty(value)) {
            return value.matches("[0-9]+");
        }
        return false;
    }

    private static boolean isValidNumber(final String value) {
        if (!isEmpty(value)) {
            return value.matches("[+*#0-9]+");
        }
        return false;
    }

    /**
     * 渡された国際 or 国内番号を国内形式の番号に正規化する
     *
     * @param number 電話番号
     * @return 正規化された番号。対象外の場合はnull
     */
    public static String normalizePhoneNumber(final String number) {
        // The Japan check must come before the general international one, or "+81312345678" would
        // become "01081312345678" instead of "0312345678". Also, "0312345678" is returned
        // unchanged, "+12025550100" becomes "01012025550100", and spaces or hyphens give null.
        if (number == null) {
            return null;
        }
        if (isDigits(number)) {
            return number;
        } else if (isJapanNumber(number)) {
            // +81 で日本国内という前提の番号
            return "0" + number.substring(3);
        } else if (isInternationalNumber(number)) {
            // +81以外の国際電話番号
            return "010" + number.substring(1);
        }

        return null;
    }

    /**
     * value must not be null, as it receives the compareToIgnoreCase call; no match returns null.
     */
    private static String mapReservedName(final String value) {
        if (value.compareToIgnoreCase(RESERVED_NAME_ANONYMOUS) == 0) {
            return DUMMYNAME_ANONYMOUS;
        } else if (value.compareToIgnoreCase(RESERVED_NAME_COINLINE) == 0) {
            return DUMMYNAME_COINLINE;
        } else if (value.compareToIgnoreCase(RESERVED_NAME_INTERACTION) == 0) {
            return DUMMYNAME_INTERACTION;
        } else if (value.compareToIgnoreCase(RESERVED_NAME_UNAVAILABLE) == 0) {
            return DUMMYNAME_UNAVAILABLE;
        } else {
            return null;
        }
    }

    /**
     * SIPヘッダーフィールドの「<」より前にある表示名を取り出すメソッド
     * "090-0000-1234" <sip:090-0000-1234@example.com>;param1=val1
     * 上記のような文字列から「"090-0000-1234"」を取得する
     *
     * @param headerField SIPのヘッダーフィールドの文字列
     * @return 前後の空白を取り除いた表示名。「<」が先頭にあるか存在しない場合はnull
     */
    private static String extractDisplayName(final String headerField) {
        if (isEmpty(headerField)) {
            return null;
        }

        final int iTagFrom = headerField.indexOf("<");
        // A '<' at index 0 means the header has no display name.
        if (iTagFrom == 0 || iTagFrom == -1) {
            return null;
        }
        // Trimming removes the space before '<' so that isQuoted sees the closing quote last.
        return trimString(headerField.substring(0, iTagFrom));
    }

    private static String trimString(final String value) {
        if (value == null) {
            return null;
        }

        return value.trim();
    }
}
