package oss;

import app.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * 応答データを項目定義のリストで検査する。
 * A value in the map is a String, or a List of Strings for a repeated element; every occurrence is
 * checked.
 */
public class FieldValidator {
    private List<FieldSpec> specs;
    private Map<String, Object> data;

    public FieldValidator(List<FieldSpec> specs, Map<String, Object> data) {
        this.specs = specs;
        this.data = data;
    }

    public boolean validate() {
        for (FieldSpec spec : specs) {
            Object value = data.get(spec.getName());
            if (value == null) {
                if (spec.isRequired()) {
                    Logger.log("FieldValidator", "Not found [" + spec.getName() + "] element(required). NG.");
                    return false;
                }
                continue;
            }
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    if (!check(spec, (String) item)) {
                        return false;
                    }
                }
            } else if (!check(spec, (String) value)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid() {
        return validate();
    }

    private boolean check(FieldSpec spec, String value) {
        if (!spec.accepts(value)) {
            Logger.log("FieldValidator", "Invalid value. element=[" + spec.getName() + "], value=[" + value + "]");
            return false;
        }
        return true;
    }
}
