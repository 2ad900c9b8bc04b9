package sip.core2;

/**
 * A setting of an enabler ("framework", "framework.core" ...) cannot be read or set. Unchecked,
 * since ConfigBase rethrows it from its setters.
 */
public class FrameworkException extends RuntimeException {

    public FrameworkException(String enablerId, int key) {
        super("setting failed,enabler=[" + enablerId + "],key=[" + key + "]");
    }
}
