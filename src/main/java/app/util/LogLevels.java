/*
 * Converts between level names and android.util.Log priority numbers, using 0 for all and 10 for
 * none.
 */
package app.util;

public class LogLevels {

    /**
     * Matching ignores case, and "warning" is accepted as "warn". Null, unknown text and "none"
     * all give Log.ASSERT + 3, which is 10 because ASSERT is 7.
     */
    public static final int parseLogLevel(String logLevel) {
        
		if("all".equalsIgnoreCase(logLevel)){
			return 0;

        }else if("verbose".equalsIgnoreCase(logLevel)) {
			return android.util.Log.VERBOSE;

        } else if ("debug".equalsIgnoreCase(logLevel)) {
            return android.util.Log.DEBUG;
            
        } else if ("info".equalsIgnoreCase(logLevel)) {
            return android.util.Log.INFO;
            
        } else if ("warn".equalsIgnoreCase(logLevel) ||
                "warning".equalsIgnoreCase(logLevel)) {
            return android.util.Log.WARN;
            
        } else if ("error".equalsIgnoreCase(logLevel)) {
            return android.util.Log.ERROR;
            
        } else if ("assert".equalsIgnoreCase(logLevel)) {
            return android.util.Log.ASSERT;
        } else if ("none".equalsIgnoreCase(logLevel)) {
            return android.util.Log.ASSERT + 3;
        }
        
        return android.util.Log.ASSERT + 3;
    }
    
    /**
     * Reverses parseLogLevel: 10 maps to "None", matching ASSERT + 3. Any value without a case,
     * such as 1, gives "Unknown".
     */
    public static final String getLogLevelName(int logLevel) {
        switch(logLevel) {
        case 0:
            return "All";
        case android.util.Log.VERBOSE:
            return "Verbose";
        case android.util.Log.DEBUG:
            return "Debug";
        case android.util.Log.INFO:
            return "Info";
        case android.util.Log.WARN:
            return "Warning";
        case android.util.Log.ERROR:
            return "Error";
        case android.util.Log.ASSERT:
            return "Assert";
        case 10:
            return "None";
        default:
            return "Unknown";
        }
    }
}
