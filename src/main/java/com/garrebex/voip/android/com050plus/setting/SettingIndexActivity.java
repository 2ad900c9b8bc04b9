/*
 * Settings main menu (service code COM0601). onCreate wires each button to a sub-screen, a web
 * page, the log sender, the push URL or the provisional-cancel flow. It also registers a receiver
 * that hides the log button when its timeout broadcast arrives. updateViews runs from onCreate and
 * again on each onResume; it shows, hides and enables buttons from OSS use, contract state, log
 * enablement, push support and a resource flag. The test call passes through a microphone check in
 * which mDoing, guarded by mPermissionLock, allows one outstanding request, and
 * onRequestPermissionsResult clears it and routes the result.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrebex.voip.android.client.MainActivity;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.net.ManualMonitoringActivity;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.client.ConfirmDialogFactory;
import com.altaria.android.ims.call.client.ConfirmDialogFactory.ConfirmListener;

import ims.settings.SettingsDatabase;

import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.Logger;

import java.text.MessageFormat;

import oss.OssUtil;

import ims.ui.ImsConstants;

import app.jaltatix.ConfigKeys;
import app.permission.PermissionDialogFragment;
import app.push2.PushHelper;
import voip.settings.VoipSettings;
import carrier.AppPermissions;

/**
 * アプリケーション設定（メインメニュー） (COM0601)
 */
public class SettingIndexActivity extends BasicOssActivity
        implements ImsConstants, ConfirmListener, AppPermissions{

    /**
     * Read from the param_show_dialog extra in onCreate. When true, onResume shows the stored
     * notice message, but only if it is non-empty.
     */
    private boolean showStatusDialog = false;
    /**
     * Read from the param_is_back_to_main extra. When true, the back callback starts the main
     * screen instead of running the default back handling.
     */
    private boolean backToMain = false;

    /**
     * Stays null until registerLogTimeoutReceiver runs, and onDestroy unregisters it only when it
     * has been set.
     */
    private BroadcastReceiver logTimeoutReceiver = null;

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0601;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle extra, final DialogHelper helper) {
        // Id 10 gives the full-screen translucent dialog shown during the delayed restart in
        // onConfirm, and 12 gives the confirmation built by ConfirmDialogFactory. Any id not
        // listed falls through to the base class.
        switch (id) {
        case 10:
            helper.setCancelable(false);
            return createTranslucentDialog();
        case 11:
            return createShareDialog();
        case 12:
            return new ConfirmDialogFactory().createDialog(this, helper);
        default:
            return super.onCreateDialog(id, extra, helper);
        }
    }

    private Dialog createTranslucentDialog() {
        // 透過ダイアログ作成
        return new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Both buttons share one listener. The negative button sets withMoreInfo, which adds the
     * user's number to the mail body; the positive button sends the mail without it.
     */
    private Dialog createShareDialog() {
        DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                final boolean withMoreInfo = which == AlertDialog.BUTTON_NEGATIVE;
                // メール送信処理
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.com0605_txt01));
                intent.putExtra(Intent.EXTRA_TEXT, buildMailBody(withMoreInfo));
                intent.setType("text/plain"); //$NON-NLS-1$
                AppUtils.startActivitySafely(SettingIndexActivity.this, intent);
            }
        };

        return new AlertDialog.Builder(this)
                .setMessage(R.string.com0605_txt10)
                .setPositiveButton(R.string.com0605_btn01, shareListener)
                .setNegativeButton(R.string.com0605_btn02, shareListener)
                .create();
    }

    /**
     * Example: a contracted user with the friend code enabled and withMoreInfo true gets txt02, a
     * blank line and the store URL. Then come a blank line, txt03 with the hyphenated number, a
     * blank line, txt04 with the stored value, and two final newlines (one from the friend-code
     * block, one at the end). An uncontracted user gets txt06 directly followed by the URL and one
     * newline.
     */
    private String buildMailBody(boolean withMoreInfo) {
        StringBuilder body = new StringBuilder();

        // The store URL is kept encoded in a string resource and decoded before use, for both the
        // contracted and the uncontracted body.
        final String url = SettingsDatabase.decodeValue(getString(R.string.defval_web_market));

        if (OssUtil.isContractedState(this)) {
            body.append(getString(R.string.com0605_txt02));
            body.append("\n\n"); //$NON-NLS-1$
            // ストアURL
            body.append(url);

            if (withMoreInfo) {
                body.append("\n\n"); //$NON-NLS-1$
                // 050番号
                body.append(getString(R.string.com0605_txt03));
                body.append(OssUtil.formatWithHyphens(OssUtil.getPhoneNumber(this)));
            }
            if (OssUtil.isFriendCodeEnabled(this)) {
                // MessageFormat fills the placeholders of the txt04 pattern with the stored value.
                // A single quote in that pattern starts a quoted section and is not printed as
                // written.
                String moreInfoExtra = MessageFormat.format(
                        getString(R.string.com0605_txt04), OssUtil.getStoredF0(this));
                body.append("\n\n"); //$NON-NLS-1$
                body.append(moreInfoExtra);
                body.append("\n"); //$NON-NLS-1$
            }
        } else {
            // 未契約状態
            body.append(getString(R.string.com0605_txt06));
            body.append(url);
        }
        body.append("\n"); //$NON-NLS-1$

        return body.toString();
    }

    /**
     * Only builds the receiver; onCreate registers it for ACTION_ENABLE_TIMEOUT. When the timeout
     * arrives, btn12 is hidden, which is the same result updateViews gives when logging is off.
     */
    private void registerLogTimeoutReceiver() {
        logTimeoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again here, so any other intent reaching the receiver
                // leaves the button alone.
                if (LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(intent.getAction())) {
                    findViewById(R.id.com0601_btn12).setVisibility(View.GONE);
                }
            }
        };
    }

    private void openSendLog() {
        startActivity(new Intent(this, SendLogActivity.class));
    }

    /**
     * テスト通話を起動する。
     */
    private void openTestCall() {
        startActivity(new Intent(this, TestCallStarterActivity.class));
    }

    /**
     * マイクのパーミッション結果をチェックし、結果に応じた処理を行う。<br>
     * 許可されていればテスト通話を開始する。<br>
     * そうでなければパーミッションダイアログを表示する。<br>
     * 
     * @param granted true：パーミッションが許可されている、false：許可されていない
     */
    private void onMicrophonePermissionResult(boolean granted) {
        if (granted) {
            openTestCall();
        } else {
            // The fragment has no container and a null tag, so it is added only as a dialog and
            // cannot be looked up by tag later.
            PermissionDialogFragment f = PermissionDialogFragment.newInstance(
                    "MicrophonePermission",
                    R.string.permission_alert_message_mic);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction t = manager.beginTransaction();
            t.add(f, null);
            // commitAllowingStateLoss lets the transaction commit even after the activity state
            // has been saved. In that case the added dialog may not be restored if the activity is
            // re-created.
            t.commitAllowingStateLoss();
        }
    }

    /**
     * テスト通話ボタン押下時の処理を行う<br>
     * マイクのパーミッションチェック処理を実行する。<br>
     */
    private void onMicButtonClicked() {
        // check microphone permission
        checkPermissionMicrophone();
    }

    /**
     * The number text is null when nothing is stored. txt01 and btn01 stay visible only when OSS
     * is used and there is no contract. btn02 is enabled only for a contracted OSS user. Apart
     * from btn02, no code here re-enables a button, so one disabled once stays disabled.
     */
    private void updateViews() {
        final boolean ossUsed = OssUtil.isOssUsed(this);
        final boolean contracted = OssUtil.isContractedState(this);

        TextView numberView = (TextView) findViewById(R.id.com0601_txt_number);
        String number = OssUtil.getPhoneNumber(this);
        // A null or empty stored number clears the text instead of being passed to
        // formatWithHyphens.
        numberView.setText(!TextUtils.isEmpty(number) ? OssUtil.formatWithHyphens(number) : null);

        if (!ossUsed || contracted) {
            findViewById(R.id.com0601_txt01).setVisibility(View.GONE);
            findViewById(R.id.com0601_btn01).setVisibility(View.GONE);
        }

        if (!ossUsed || !contracted) {
            // Unlike the other buttons, btn02 is set on both branches, so a change in contract
            // state between resumes can enable it again.
            findViewById(R.id.com0601_btn02).setEnabled(false);
        } else {
            findViewById(R.id.com0601_btn02).setEnabled(true);
        }

        if (!ossUsed) {
            findViewById(R.id.com0601_btn08).setEnabled(false);
        }

        if (!LogEnableReceiver.isLogEnabled(this)) {
            // 受信時に中で行う処理と同様に、タイムアウトボタンを非表示
            findViewById(R.id.com0601_btn12).setVisibility(View.GONE);
        }
        if (!PushHelper.isPushSupported(this)) {
            findViewById(R.id.com0601_btn13).setVisibility(View.GONE);
        }
        // With the resource flag off, the manual monitoring button is hidden. Its listener stays
        // attached but cannot be reached.
        if (!VoipSettings.isResourceFlagOrDefault(this)) {
            findViewById(R.id.com0601_btn14).setVisibility(View.GONE);
        }
    }

    /**
     * マイクのパーミッションチェックをリクエストする<br>
     * すでにパーミッションが許可されている場合はテスト通話を開始する。<br>
     * 多重にリクエストされないよう mDoing を使って制御する。<br>
     * 
     */
    protected void checkPermissionMicrophone() {
        Logger.d("SettingIndexActivity", "checkPermissionMicrophone: start");

        // Only the first entry of MICROPHONE_PERMISSIONS is tested for the fast path. If it is
        // granted, no request is made and the test call opens at once.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                AppPermissions.MICROPHONE_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            openTestCall();
            return;
        }

        // mDoing stays true until onRequestPermissionsResult clears it, so repeated taps while the
        // system prompt is open do not start a second request.
        synchronized (mPermissionLock) {
            Logger.d("SettingIndexActivity", "checkPermissionMicrophone: mDoing=[" + mDoing + "]");
            if (!mDoing) {
                // Request code 3000 is the value onRequestPermissionsResult matches to route the
                // answer to onMicrophonePermissionResult.
                ActivityCompat.requestPermissions(this, AppPermissions.MICROPHONE_PERMISSIONS,
                        3000);
                mDoing = true;
            }
        }
    }

    /**
     * Lock shared by checkPermissionMicrophone and onRequestPermissionsResult for every read and
     * write of mDoing.
     */
    private Object mPermissionLock = new Object();
    /**
     * True from the moment a microphone request is sent until any permission result is delivered.
     */
    private boolean mDoing = false;

    /**
     * 仮解約実行確認ダイアログを表示
     */
    protected void showConfirmDialog() {
        // Id 12 is built in onCreateDialog by ConfirmDialogFactory, and this activity is the
        // ConfirmListener that receives onConfirm and onDecline.
        DialogHelper.showDialog(this,
                12, null);
    }

    /**
     * Callback通知：仮解約実行確認ダイアログ（実行）
     */
    @Override
    public void onConfirm() {
        ((ComApplication)getApplication()).reset();

        // The translucent dialog (id 10) is shown after the application reset and covers the
        // screen for the 2500 ms wait below.
        DialogHelper.showDialog(this,
                10, null);

        // A main-looper handler runs the restart on the UI thread 2500 ms later, whatever the
        // activity's state is by then.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.ACTION_FINISH,
                        null, SettingIndexActivity.this,
                        com.garrebex.voip.android.com050plus.client.MainActivity.class);
                // CLEAR_TOP removes activities above an existing instance of the target in the
                // task. The action constant comes from the imported client MainActivity, while the
                // target class is the com050plus one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 2500);
    }

    /**
     * Callback通知：仮解約実行確認ダイアログ（キャンセル）
     */
    @Override
    public void onDecline() {
        // No Operation
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("SettingIndexActivity", "onCreate"); //$NON-NLS-1$
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0601);

        // 戻る操作の処理
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backToMain) {
                    OssUtil.startMainActivity(SettingIndexActivity.this);
                } else {
                    // 上位の onBackPressed を呼び出すため、一時的に無効化
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);

        // キー操作を無効化
        disableSearchKey();
        disableBackKey();

        // パラメータを取得
        Intent intent = getIntent();
        // Both extras default to false when missing, giving no status dialog and default back
        // handling.
        showStatusDialog = intent.getBooleanExtra("param_show_dialog", false);
        backToMain = intent.getBooleanExtra("param_is_back_to_main", false);

        // 各ボタンにハンドラを設定
        // ユーザ登録処理ボタン
        ((Button) findViewById(R.id.com0601_btn01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ユーザ登録処理画面に遷移
                startActivity(new Intent(SettingIndexActivity.this, WelcomeActivity.class));
            }
        });

        ((Button) findViewById(R.id.com0601_btn02)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 暗証番号入力画面に遷移
                startActivity(new Intent(SettingIndexActivity.this, Pw1Activity.class));
            }
        });

        // アプリ・通話関連設定ボタン
        ((Button) findViewById(R.id.com0601_btn03)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アプリ・通話関連設定画面に遷移
                startActivity(new Intent(SettingIndexActivity.this, SettingAppliAndCallActivity.class));
            }
        });

        // 通話情報ボタン
        ((Button) findViewById(R.id.com0601_btn04)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通話情報画面に遷移
                startActivity(new Intent(SettingIndexActivity.this, CallInformationActivity.class));
            }
        });

        // テスト通話ボタン
        ((Button) findViewById(R.id.com0601_btn05)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMicButtonClicked();
            }
        });

        // メンテナンスページボタン
        ((Button) findViewById(R.id.com0601_btn11)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The maintenance URL is decoded from a resource. A false result from
                // openWebBrowser shows the no-browser message instead.
                boolean launchCompleted = OssUtil.openWebBrowser(
                        SettingIndexActivity.this, SettingsDatabase.decodeValue(getString(R.string.defval_web_maintenance)));
                if (!launchCompleted) {
                    showMessage(getString(R.string.com0601_btn11_no_valid_browser));
                }
            }
        });

        // 本アプリの利用について
        ((Button) findViewById(R.id.com0601_btn07)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = SettingIndexActivity.this;

                // With the web-application flag set, the about URL opens through openWebBrowser.
                // Otherwise the intro URL opens in WebViewActivity with a title and method 1.
                if (OssUtil.isWebApplicationEnabled(context)) {
                    boolean launchCompleted = OssUtil.openWebBrowser(
                            context, SettingsDatabase.decodeValue(getString(R.string.defval_web_about)));
                    if (!launchCompleted) {
                        showMessage(getString(R.string.com0601_btn07_no_valid_browser));
                    }
                } else {
                    Intent webIntent = new Intent(context, WebViewActivity.class);
                    webIntent.putExtra("target_url", SettingsDatabase.decodeValue(getString(R.string.defval_web_intro)));
                    webIntent.putExtra("target_url_title", getString(R.string.web_intro_title));
                    webIntent.putExtra("method", 1);
                    startActivity(webIntent);
                }
            }
        });

        // IP電話用初期設定ボタン
        ((Button) findViewById(R.id.com0601_btn08)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IP電話用初期設定画面に遷移
                startActivity(new Intent(SettingIndexActivity.this, InitialSettingIPPhoneActivity.class));
            }
        });

        // バージョン情報ボタン
        ((Button) findViewById(R.id.com0601_btn10)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // バージョン情報画面に遷移
                startActivity(new Intent(SettingIndexActivity.this, VersionActivity.class));
            }
        });

        // ログ送信ボタン
        ((Button) findViewById(R.id.com0601_btn12)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ログ送信画面
                openSendLog();
            }
        });

        // PUSH通信設定ボタン
        ((Button) findViewById(R.id.com0601_btn13)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        com.garrebex.voip.android.com050plus.client.push.
                                PushNotifyHelper.showPushNotifyUrl(
                                        SettingIndexActivity.this);
                    }
                });

        // 手動モニタリングボタン
        ((Button) findViewById(R.id.com0601_btn14)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SettingIndexActivity.this, ManualMonitoringActivity.class);
                        startActivity(intent);
                    }
                });

        // 仮解約ボタン
        ((Button) findViewById(R.id.com0601_btn15)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });

        // Registered after all listeners are set, and unregistered in onDestroy, so the receiver
        // lasts as long as this activity instance.
        registerLogTimeoutReceiver();
        IntentFilter ifilter = new IntentFilter(LogEnableReceiver.ACTION_ENABLE_TIMEOUT);
        registerReceiver(logTimeoutReceiver, ifilter);

        // First pass of the visibility rules; onResume applies them again so changes made on other
        // screens are picked up.
        updateViews();

        // 再生成時、未契約状態であれば画面を閉じる
        if (savedInstanceState != null) {
            // Only a re-created instance is checked. A first launch of an uncontracted OSS user
            // stays open, showing txt01 and btn01.
            if (OssUtil.isOssUsed(this) && !OssUtil.isContractedState(this)) {
                Logger.d("SettingIndexActivity", "onCreate abort: Not Contracted and savedInstanceState is not null.");
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        Logger.d("SettingIndexActivity", "onDestroy"); //$NON-NLS-1$
        if (logTimeoutReceiver != null) {
            unregisterReceiver(logTimeoutReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.d("SettingIndexActivity", "onPause"); //$NON-NLS-1$
        super.onPause();
    }

    /*
     * 再開時にステータスを判定し、ステータスダイアログを表示する。
     */
    @Override
    protected void onResume() {
        Logger.d("SettingIndexActivity", "onResume"); //$NON-NLS-1$
        // The notice is read once for the emptiness test before super.onResume, and read again for
        // display after it.
        if (showStatusDialog) {
            boolean isEmpty = TextUtils.isEmpty(OssUtil.getNoticeMessage(this));
            super.onResume();
            if (!isEmpty) {
                // 該当の項目が空文字の場合はダイアログを表示しないようにするため
                // スーパークラスで onResume が呼び出された後にメッセージの
                // 表示処理を行う。
                showMessage(OssUtil.getNoticeMessage(this));
            }
        } else {
            super.onResume();
        }
        // These checks repeat the hide and disable rules. updateViews, called at the end, applies
        // the same rules and can enable btn02 again for a contracted OSS user.
        if (!OssUtil.isOssUsed(this) || OssUtil.isContractedState(this)) {
            findViewById(R.id.com0601_txt01).setVisibility(View.GONE);
            findViewById(R.id.com0601_btn01).setVisibility(View.GONE);
        }
        if (!OssUtil.isOssUsed(this) || !OssUtil.isContractedState(this)) {
            findViewById(R.id.com0601_btn02).setEnabled(false);
        }
        if (!OssUtil.isOssUsed(this)) {
            findViewById(R.id.com0601_btn08).setEnabled(false);
        }
        updateViews();
    }

    @Override
    protected void onStart() {
        Logger.d("SettingIndexActivity", "onStart"); //$NON-NLS-1$
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.d("SettingIndexActivity", "onRestart"); //$NON-NLS-1$
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Logger.d("SettingIndexActivity", "onStop"); //$NON-NLS-1$
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d("SettingIndexActivity", "onRequestPermissionsResult: requestCode=["
                + requestCode + "], permissions.length=[" + permissions.length
                + "], grantResult.length=[" + grantResults.length + "]");

        // Any other request code only clears mDoing and returns, so the microphone flow is never
        // started from it.
        if (requestCode != 3000) {
            synchronized (mPermissionLock) {
                mDoing = false;
            }
            return;
        }

        // granted starts true, so an empty grantResults array counts as granted and opens the test
        // call. Example: results {GRANTED, DENIED} end with granted false, which shows the
        // permission dialog.
        boolean granted = true;

        try {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // shouldShowRequestPermissionRationale only chooses the log text. A false
                        // value after a denial is logged as permanent, and either way granted
                        // becomes false.
                        Logger.d("SettingIndexActivity", ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                                ? "onRequestPermissionsResult: " + permissions[i] //$NON-NLS-1$
                                        + " is denied."
                                : "onRequestPermissionsResult: " + permissions[i] //$NON-NLS-1$
                                        + " is PERMANENTLY denied."
                        );
                        granted = false;

                    } else {
                        Logger.d("SettingIndexActivity", "onRequestPermissionsResult: " + permissions[i] //$NON-NLS-1$
                                + " is granted.");
                    }
                }
            }

            onMicrophonePermissionResult(granted);

        } finally {
            // Runs even if the result handling throws, so a later tap can always send a new
            // request.
            synchronized (mPermissionLock) {
                mDoing = false;
            }
        }
    }
}
