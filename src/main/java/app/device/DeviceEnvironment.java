package app.device;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import enabler.IntentActions;

import java.io.File;

/**
 * デバイス環境
 * 
 */
public class DeviceEnvironment {

    /**
     * 設定値1
     */
    public static String configValue1;

    /**
     * 設定値2
     */
    public static String configValue2;

    /**
     * 設定値3
     */
    public static String configValue3;

    /**
     * 設定値4
     */
    public static String configValue4;

    /**
     * 設定値5
     */
    public static String configValue5;

    /**
     * 設定値6
     */
    public static String configValue6;

    /**
     * 設定値7
     */
    public static String configValue7;

    /**
     * パッケージ名 (setConfig の設定値1と同じ値)
     */
    public static final String PACKAGE_NAME = "com.garrebex.voip.android.com050plus";

    /**
     * ドメイン名
     */
    public static final String DOMAIN = PACKAGE_NAME;

    /**
     * アクション・プレフィックス (setConfig の設定値2と同じ値)
     */
    public static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";
    public static final String actionPrefix = ACTION_PREFIX;
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX;
    public static final String CONFIG_PACKAGE_NAME = ACTION_PREFIX;
    public static final String keyPrefix = ACTION_PREFIX;

    /**
     * プロバイダ・オーソリティ (setConfig の設定値3、5、6と同じ値)
     */
    public static final String AUTHORITY_PREFIX = PACKAGE_NAME + ".provider.";
    public static final String providerAuthority = "com.altaria.android.ims.call.provider.app_data";
    public static final String FILE_PROVIDER_AUTHORITY = PACKAGE_NAME + ".FileProvider";

    /**
     * 設定のラベル (setConfig の設定値7と同じ値)
     */
    public static final String label = "nttcom-fmc-c";

    /**
     * Wi-Fi ロックを取得します。
     * 
     * @param context アプリケーションコンテキスト
     * @param name Wi-Fi ロックの名前
     * @return ロック
     */
    public static WifiManager.WifiLock createWifiLock(Context context, String name) {
        WifiManager wm =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = null;

        // A lock is created only up to API 28. From API 29 on this returns null, so callers must
        // check for it.
        if (Build.VERSION.SDK_INT <= 28) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, name);
        }

        return wifiLock;
    }

    /**
     * 設定値を設定する
     * 
     * @param configValue1 設定値1
     * @param configValue2 設定値2
     * @param configValue3 設定値3
     * @param configValue4 設定値4
     * @param configValue5 設定値5
     * @param configValue6 設定値6
     * @param configValue7 設定値7
     */
    public static void setConfig(String configValue1, String configValue2, String configValue3,
            String configValue4, String configValue5, String configValue6, String configValue7) {
        // These are static fields shared by all instances. They are set one by one without
        // synchronization, so another thread can see a partly updated set.
        DeviceEnvironment.configValue1 = configValue1;
        DeviceEnvironment.configValue2 = configValue2;
        DeviceEnvironment.configValue3 = configValue3;
        DeviceEnvironment.configValue4 = configValue4;
        DeviceEnvironment.configValue5 = configValue5;
        DeviceEnvironment.configValue6 = configValue6;
        DeviceEnvironment.configValue7 = configValue7;
    }

    /**
     * 外部ファイルを保管するディレクトリを返す
     * 
     * @param context Context
     * @return 外部ファイルを保管するディレクトリ
     */
    public File getExternalFilesDirectory(Context context) {
        // May be null when shared storage is not available.
        return context.getExternalFilesDir(null);
    }

    /*
     * 環境固有のキー・プレフィックスを取得します。
     * 
     * @param context Context
     * @return String
     */
    public String getKeyPrefix(Context context) {
        return "";
    }

    /*
     * ユーザーデータを取得します。
     * 
     * @return Object
     */
    public Object getUserData() {
        // Instance field, unlike the static config values. It is null until setUserData is called.
        return userData;
    }

    /**
     * セッションデータを取得します。
     * 
     * @return Object
     */
    public Object getSessionData() {
        return sessionData;
    }

    /**
     * プライマリインテントを生成後、返す。
     * 
     * @param context Context
     * @return Intent
     */
    public Intent createPrimaryIntent(Context context) {
        // The context is not used. Each call returns a new Intent that carries only the action.
        return new Intent(IntentActions.MASTER_BUS_ACTION);
    }

    /**
     * セカンダリインテントを生成後、返す。
     * 
     * @param context Context
     * @return Intent
     */
    public Intent createSecondaryIntent(Context context) {
        return new Intent(IntentActions.START_ENABLER_ACTION).setPackage(context.getPackageName());
    }

    /*
     * ユーザーデータを設定します。
     * 
     * @param data Object
     */
    public void setUserData(Object data) {
        userData = data;
    }

    /*
     * セッションデータを設定します。
     * 
     * @param data Object
     */
    public void setSessionData(Object data) {
        sessionData = data;
    }

    // ユーザーデータ
    private Object userData = null;

    // セッションデータ
    private Object sessionData = null;
}
