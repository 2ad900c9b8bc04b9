/*
 * Carries an error message together with the values collected before the failure, so callers can
 * still use the partial output.
 */
package app.xml;

import androidx.annotation.NonNull;

import java.util.Map;

import pcall.network.Result;

/**
 * XMLパース処理中に発生した検出可能なエラー
 *
 */
public class XmlParseException extends Result {
    private Map<String, Object> values;

    public XmlParseException(@NonNull String message, @NonNull Map<String, Object> values) {
        super(message);

        // The map is stored by reference, so later changes to the caller's map show through
        // getValues.
        this.values = values;
    }

    /**
     * パース処理中に蓄積された値を返す
     *
     * @return パース処理中に蓄積された値
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
