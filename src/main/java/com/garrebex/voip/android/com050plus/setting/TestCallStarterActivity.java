/*
 * Entry screen for a test call (service code COM0604). onCreate finishes at once unless the
 * microphone permissions are held. Otherwise its button chooses a target activity from OSS use,
 * contract state and account registration. It then starts that activity with an IMS call intent to
 * a tel: URI built by pickDialNumber. callStarted records the tap, and the next onResume consumes
 * it to clear the pending timing-A setting and send the OSS broadcast.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;

import app.util.AppUtils;
import app.util.Logger;

import account.AccountResolver;
import app.jaltatix.ConfigKeys;
import app.contacts.ui.ImsActions;
import carrier.AppPermissions;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * テスト通話に遷移するためのアクティビティ
 */
public class TestCallStarterActivity extends BasicOssActivity {

    /**
     * One generator per instance, used only by pickDialNumber to choose among several stored
     * numbers.
     */
    private Random random = new Random(); // ランダム系列ジェネレータ
    private boolean callStarted = false; // 「テスト通話」画面を開いたかを識別するフラグ

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0604;
    }

    /*
     * 各種ボタンおよび、コントロール部品のハンドラを定義
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("TestCallStarterActivity", "onCreate"); //$NON-NLS-1$
		// Checked again here, even though the settings menu checks before opening this screen, so
		// a launch without permission never shows the layout.
		final boolean permissionGranted = AppUtils.hasPermissions(this, AppPermissions.MICROPHONE_PERMISSIONS);
		if (permissionGranted) {
	        setContentView(R.layout.com0604);

	        // 機能無効化
	        disableBackKey();
	        
	        ((Button)findViewById(R.id.com0604_btn01)).setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
					// Set before the target is chosen, so it is also true when an unregistered
					// non-OSS account returns without starting a call.
					callStarted = true;
					Class<?> targetClass;
					boolean isOssUsed = OssUtil.isOssUsed(TestCallStarterActivity.this);
					// A contracted OSS user gets TestCallActivity and an uncontracted one gets
					// NonMemberTestCallActivity. A non-OSS user gets TestCallActivity only when
					// the account is registered.
					if (isOssUsed) {
						if (OssUtil.isContractedState(TestCallStarterActivity.this)) {
							targetClass = TestCallActivity.class;
						} else {
							targetClass = NonMemberTestCallActivity.class;
						}
					} else {
					    if (!AccountResolver.isRegistered(TestCallStarterActivity.this)) {
					        return;
					    }
						targetClass = TestCallActivity.class;
					}
					startActivity(new Intent(ImsActions.ACTION_IMS_CALL, Uri.parse("tel:" + pickDialNumber()), TestCallStarterActivity.this, targetClass));
	            }
	        });
		} else {
			Logger.w("MediaListActivity", "onCreate microphone permission is not granted: finish.");
			finish();
		}        
    }

    /**
     * Example: a stored value A,B,C splits into A, B and C, and nextInt(3) picks one with equal
     * odds. A value without a comma, or whose first comma is at index 0, is returned unchanged.
     * StringTokenizer skips empty tokens between adjacent commas.
     */
    private String pickDialNumber() {
        String dialNumber = OssUtil.getStoredJ1(this);
        if (dialNumber.indexOf(',') > 0) {
            // カンマが含まれるので、複数の発信先である
            List<String> numbers = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer(dialNumber, ","); //$NON-NLS-1$
            while (tokenizer.hasMoreTokens()) {
                numbers.add(tokenizer.nextToken());
            }

            int pickIndex = random.nextInt(numbers.size());
            dialNumber = numbers.get(pickIndex);
        }
        return dialNumber;
    }

    @Override
    protected void onDestroy() {
        Logger.d("TestCallStarterActivity", "onDestroy"); //$NON-NLS-1$
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.d("TestCallStarterActivity", "onPause"); //$NON-NLS-1$
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.d("TestCallStarterActivity", "onRestart"); //$NON-NLS-1$
        super.onRestart();
    }

    /*
     * テスト通話画面から戻り、契約状態かつR0フラグが立っている場合は、
     * フラグを解除して通知する。
     */
    @Override
    protected void onResume() {
        Logger.d("TestCallStarterActivity", "onResume"); //$NON-NLS-1$
        // The flag is copied and cleared before super.onResume, so only the first resume after a
        // tap runs the check below.
        boolean startTestCall = callStarted;
        // アクティビティ終了時に元々の状態に戻す
        callStarted = false;
        super.onResume();
        if (startTestCall) {
        	// Runs only when the contract state is present and timing A is still pending. The flag
        	// is cleared before the broadcast, so a later resume does not send it again.
        	if (OssUtil.hasContractState(this) && OssUtil.hasPendingTimingA(this)) {
        		OssUtil.setPendingTimingA(this, false);
        		OssUtil.sendOssBroadcast(this);
        	}
        }
    }

    @Override
    protected void onStart() {
        Logger.d("TestCallStarterActivity", "onStart"); //$NON-NLS-1$
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.d("TestCallStarterActivity", "onStop"); //$NON-NLS-1$
        super.onStop();
    }
}
