/*
 * Declares the intent action strings for the service, each formed from
 * DeviceEnvironment.actionPrefix followed by a fixed suffix. ImsServiceLauncher builds its intents
 * from these constants, and ImsSettingsHandler implements the interface to inherit them. The
 * nested KeyNames class turns integer setting keys into symbolic names.
 */
package app.voip.bridge;

import app.device.DeviceEnvironment;

public interface IntentActions {

    /**
     * Interface fields are implicitly public, static and final. Changing actionPrefix changes
     * every action here, and a receiver must match the full joined string.
     */
    public static final String initServiceAction = DeviceEnvironment.actionPrefix + "INIT_SERVICE";
    public static final String startServiceAction = DeviceEnvironment.actionPrefix + "START_SERVICE";
    public static final String quickStartServiceAction = DeviceEnvironment.actionPrefix + "QUICK_START_SERVICE";
    public static final String stopServiceAction = DeviceEnvironment.actionPrefix + "STOP_SERVICE";
    public static final String shutdownServiceAction = DeviceEnvironment.actionPrefix + "SHUTDOWN_SERVICE";
    public static final String quickStopServiceAction = DeviceEnvironment.actionPrefix + "QUICK_STOP_SERVICE";
    public static final String restartServiceAction = DeviceEnvironment.actionPrefix + "RESTART_SERVICE";
    public static final String quickDownServiceAction = DeviceEnvironment.actionPrefix + "QUICK_DOWN_SERVICE";
    public static final String alarmAction = DeviceEnvironment.actionPrefix + "ALARM";
    public static final String pendingRequestAction = DeviceEnvironment.actionPrefix + "PENDING_REQUEST";
    public static final String updateRegisteringAction = DeviceEnvironment.actionPrefix + "UPDATE_REGISTERING";
    public static final String requestUpdateRegisteringAction = DeviceEnvironment.actionPrefix + "REQUEST_UPDATE_REGISTERING";
    /**
     * The last four suffixes use mixed case rather than upper case with underscores, and receivers
     * must match them exactly.
     */
    public static final String beagleAction = DeviceEnvironment.actionPrefix + "IBeagle";
    public static final String userInterfaceAction = DeviceEnvironment.actionPrefix + "IUserInterface";
    public static final String stateUpdatedAction = DeviceEnvironment.actionPrefix + "StateUpdated";
    public static final String connectionStateUpdatedAction = DeviceEnvironment.actionPrefix + "ConnectionStateUpdated";

    /**
     * A class nested in an interface is implicitly public and static, so it can be used from
     * outside this package.
     */
    static class KeyNames {

        // Maps a setting key id to its symbolic name.
        public static String nameOf(int key) {
            // Keys that share a leading letter fall in runs of consecutive numbers. I_ names take
            // 1114113 to 1114132, B_ names take 1179649 and 1179650, and S_ names take 1245185 to
            // 1245193.
            switch (key) {
                case 1179649:
                    return "B_APP_STATIC_FLAG";
                case 1179650:
                    return "B_ENABLE_NWPROF";
                case 1310721:
                    return "A_APP_LOCAL_ADDR";
                case 1114116:
                    return "I_NWPROF_1_PING_INTERVAL";
                case 1114117:
                    return "I_NWPROF_1_PONG_EXPIRES";
                case 1114118:
                    return "I_NWPROF_2_PING_INTERVAL";
                case 1114119:
                    return "I_NWPROF_2_PONG_EXPIRES";
                case 1114120:
                    return "I_NWPROF_3_PING_INTERVAL";
                case 1114121:
                    return "I_NWPROF_3_PONG_EXPIRES";
                case 1114122:
                    return "I_NWPROF_4_PING_INTERVAL";
                case 1114123:
                    return "I_NWPROF_4_PONG_EXPIRES";
                case 1114124:
                    return "I_NWPROF_5_PING_INTERVAL";
                case 1114125:
                    return "I_NWPROF_5_PONG_EXPIRES";
                case 1114126:
                    return "I_NWPROF_6_PING_INTERVAL";
                case 1114127:
                    return "I_NWPROF_6_PONG_EXPIRES";
                case 1114128:
                    return "I_NWPROF_7_PING_INTERVAL";
                case 1114129:
                    return "I_NWPROF_7_PONG_EXPIRES";
                case 1114130:
                    return "I_NWPROF_8_PING_INTERVAL";
                case 1114131:
                    return "I_NWPROF_8_PONG_EXPIRES";
                case 1507329:
                    return "L_RESTART_TIME";
                case 1114132:
                    return "I_REG_RECOVERY_GUARD_TIMER";
                case 1245185:
                    return "S_APP_ACCESS_MODE";
                case 1245186:
                    return "S_APP_DIGEST_PASSWD";
                case 1245187:
                    return "S_APP_MILENAGE_K";
                case 1245188:
                    return "S_APP_MILENAGE_OP";
                case 1245189:
                    return "S_APP_DISPLAY";
                case 1245190:
                    return "S_APP_SIP_TIMER";
                case 1245192:
                    return "S_DEFVAL_HASH";
                case 1245193:
                    return "S_LOCAL_IPV4_ADDR";
                case 1114113:
                    return "I_LOG_LEVEL";
                case 1114114:
                    // Deprecated keys keep their entries so that they still map to a name rather
                    // than "UNKNOWN".
                    return "I_<DEPRECATED>_ACCESS_CHECK_PORT";
                case 1114115:
                    return "I_<DEPRECATED>_ACCESS_CHECK_TIMEOUT";
                case 1245191:
                    return "S_<DEPRECATED>_ACCESS_CHECK_ADDR";
            }
            // Any key not listed falls through to here. For example, the key 131098 that
            // ImsServiceLauncher reads returns "UNKNOWN".
            return "UNKNOWN";
        }
    }
}
