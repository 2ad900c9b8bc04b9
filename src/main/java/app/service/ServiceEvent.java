/*
 * Lists service events: creation and start commands, framework start, pending requests,
 * registration attempts, alarms, settings changes, network changes, and IMS start, stop, halt or
 * restart.
 */
package app.service;

/**
 * イベント定義
 */
public enum ServiceEvent {
    ON_CREATE,

    ON_START_COMMAND,

    START_FRAMEWORK,

    PENDING_REQUEST,

    TRY_REGISTERING,

    /**
     * アラームイベント。
     */
    ALARM,

    SETTINGS_CHANGED,

    /**
     * ネットワーク接続イベント。
     */
    NET_CONNECTED,

    /**
     * ネットワーク切断イベント。
     */
    NET_DISCONNECTED,

    /**
     * ネットワーク再接続
     */
    NET_RECONNECTED,

    IMS_START,

    /**
     * Ims通信停止イベント。
     */
    IMS_STOP,

    IMS_QUICK_STOP,

    IMS_HALT,

    IMS_RESTART
}
