package com.garrebex.voip.android.com050plus.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.client.http.FileCookieStore;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.IpphoneRemote;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasicComActivity;
import com.altaria.android.ims.call.SpitzApplication;

import app.oss.OssHttpErrorHandler;
import app.oss.RequestTask;

import app.auth.BasicOssHttpResponse;
import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.BasicOssTask;

import app.util.DialogHelper;
import app.util.Logger;
import app.util.TelephonyUtils;

import app.jaltatix.ImsServiceResolver;
import app.jaltatix.ConfigKeys.ServiceCode;

import ims.settings.SettingsDatabase;

import call.DialogUtils;

import java.util.List;

import oss.OssUtil;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;

import pcall.network.PlainHttpClientFactory;

/**
 * Base Activity class for OSS Activity.
 */
public abstract class BasicOssActivity extends BasicComActivity {
	private static final String TAG = "BasicOssActivity";

	/**
	 * Negative button click listener
	 */
	public interface OnNegativeClickListener {
        void onClick2(DialogInterface dialog, int which);
	}

	/**
	 * Key filter for ProgressDialog
	 */
	private class DialogKeyFilter implements DialogInterface.OnKeyListener {
		/**
		 * Consumes only the key-down of BACK, MENU and SEARCH, so the progress dialog cannot be
		 * dismissed or interrupted by them. Key-up events and other keys pass through.
		 */
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return (event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_BACK ||
					 keyCode == KeyEvent.KEYCODE_MENU ||
					 keyCode == KeyEvent.KEYCODE_SEARCH);
		}
	}

	/** OSS session */
	private RequestTask ossSession;

	/** Screen ID */
	protected ServiceCode screenId;

	/** Key flags (0: BACK, 1: SEARCH, 2: MENU); while a flag is set, the key is ignored */
	private boolean buttonEnabled[] = new boolean[] {true, true, true};

	/** true while the activity is in the foreground */
	private boolean inForeground = false;

	/** pending dialog ID. Dialog is shown when onResume is called,
	 * if pendingDialogId != DIALOG_NONE. */
	private int pendingDialogId = DIALOG_NONE;

	private final int flags;

    public BasicOssActivity() {
        flags = 0;
    }

	/** No dialog pending */
	private static final int DIALOG_NONE = -1;

	/** Alert dialog IDs */
	private static final int DIALOG_OSS_ERROR_NONE = 1;
	private static final int DIALOG_OSS_ERROR_BACK = 2;
	private static final int DIALOG_OSS_ERROR_0101 = 3;
	private static final int DIALOG_OSS_ERROR_0201 = 4;
	private static final int DIALOG_OSS_ERROR_0601 = 5;
	private static final int DIALOG_OSS_ERROR_0607A = 6;
	private static final int DIALOG_OSS_ERROR_0701 = 7;
	private static final int DIALOG_OSS_ERROR_PW1 = 8;

    /** Dialog for progress bar */
	private static final int DIALOG_OSS_PROGRESS = 9;

	/**
	 * Set up message.
	 *
	 * @param msg text message.
	 */
	private void setMessage2(String msg) {
		this.message = msg;
	}

	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Set the Views enabled/disabled after 500ms.
	 */
    private void setViewsEnabledDelayed(final List<View> views, final boolean enabled) {
        // Runs on the main thread after 500 ms even if the activity has finished by then. The list
        // is read when the task runs, so later changes to it take effect.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
				for (View v : views) {
					v.setEnabled(enabled);
				}
            }}, 500);
    }

	/**
	 * Set up progress dialog.
	 *
	 * @param d dialog
	 * @param dialogHelper DialogHelper that invoked this
	 */
	private void setupProgressDialog(ProgressDialog d, DialogHelper dialogHelper) {
		dialogHelper.setCancelable(false);
		d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		d.setMessage(getString(R.string.oss_sending));
		d.setOnKeyListener(new DialogKeyFilter());
		dialogHelper.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onDismissCallback != null) {
					onDismissCallback.onDismiss(d);
					clearDismissListener();
				}
			}
		});
	}

	/**
	 * Show dialog indicated by the given id.
	 * This method blocks the display of dialog when the app is in background.
	 */
	private void showOrDeferDialog(int dialogId) {
		if (inForeground) {
			DialogHelper.showDialog(this, dialogId, null);
			if (dialogId == pendingDialogId)
				// Reset pending dialog ID
				pendingDialogId = DIALOG_NONE;
		} else {
			// Only one dialog can wait: a second request while in the background overwrites the
			// first. The message and button fields are shared, so whichever dialog is finally
			// shown carries the latest text and listeners.
			pendingDialogId = dialogId;
			Logger.info(TAG, "App is in background. Pending showDialog id: " + pendingDialogId);
		}
	}

	/**
	 * Create new ProgressDialog object for progress bar.
	 */
	private Dialog createProgressDialog() {
		return new ProgressDialog(this);
    }

	private static String dialogIdName(int id) {
		// An unknown ID yields an empty name; used only for logging.
		String s = "";
		switch (id) {
		case DIALOG_OSS_ERROR_NONE		: s = "DIALOG_OSS_ERROR_NONE"; break;
		case DIALOG_OSS_ERROR_BACK		: s = "DIALOG_OSS_ERROR_BACK"; break;
		case DIALOG_OSS_ERROR_0101		: s = "DIALOG_OSS_ERROR_0101"; break;
		case DIALOG_OSS_ERROR_0201		: s = "DIALOG_OSS_ERROR_0201"; break;
		case DIALOG_OSS_ERROR_0601		: s = "DIALOG_OSS_ERROR_0601"; break;
		case DIALOG_OSS_ERROR_0607A		: s = "DIALOG_OSS_ERROR_0607A"; break;
		case DIALOG_OSS_ERROR_0701		: s = "DIALOG_OSS_ERROR_0701"; break;
		case DIALOG_OSS_ERROR_PW1		: s = "DIALOG_OSS_ERROR_PW1"; break;
		case DIALOG_OSS_PROGRESS		: s = "DIALOG_OSS_PROGRESS"; break;
		}
		return s;
	}

	/**
	 * Return message strings for dialogs
	 */
	private String getMessage() {
		return message;
	}

	/**
	 * Save string value to shared preference.
	 * @param name
	 * @param key
	 * @param value
	 * @return true if succeeded
	 */
	protected boolean saveEncryptedString(String name, String key, String value) {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously and returns whether the write
		// succeeded.
		SharedPreferences prefs = getSharedPreferences(name, 0);
		return prefs.edit().putString(key, SettingsDatabase.encodeValue(value)).commit();
	}

	private DialogInterface.OnDismissListener onDismissCallback;

	/**
	 * Remove dismiss listener
	 */
	public void clearDismissListener() {
		onDismissCallback = null;
	}

	/**
	 * Remove value from shared preference.
	 */
	protected void removePreference(String name, String key) {
		SharedPreferences prefs = getSharedPreferences(name, 0);
		prefs.edit().remove(key).commit();
	}

	@Override
	public void onPrepareDialog(int id, Dialog d, Bundle args, DialogHelper dialogHelper) {
		String msg = getMessage();
		Logger.info(TAG, "onPrepareDialog. id=[" + dialogIdName(id) + "],msg=[" + msg + "]");
		switch (id) {
		case DIALOG_OSS_ERROR_NONE:
		case DIALOG_OSS_ERROR_BACK:
		case DIALOG_OSS_ERROR_0101:
		case DIALOG_OSS_ERROR_0201:
		case DIALOG_OSS_ERROR_0601:
		case DIALOG_OSS_ERROR_0607A:
		case DIALOG_OSS_ERROR_0701:
		case DIALOG_OSS_ERROR_PW1:
			AlertDialog alertDialog = (AlertDialog)d;
			// The text is applied on every prepare, not only when the dialog is built, so it
			// always matches the latest setMessage2 call.
			alertDialog.setMessage(msg);
			DialogUtils.prepare(this, d);
			if (dismissListener != null) {
				dialogHelper.setDismissListener(dismissListener);
				// Cleared after being handed over, so a dismiss listener applies to one showing
				// only.
				dismissListener = null;
			}
			break;
		case DIALOG_OSS_PROGRESS:
			setupProgressDialog((ProgressDialog)d, dialogHelper);
			break;
		}
		super.onPrepareDialog(id, d, args, dialogHelper);
	}

	/**
	 * Set RequestTask for OSS server API.
	 *
	 * @param session OSS session
	 */
	public void setOssSession(RequestTask session) {
		ossSession = session;
	}

	/**
	 * Show error message.
	 *
	 * @param stringId String resource ID
	 */
	public void showMessageResource(int stringId) {
		showMessage(getString(stringId));
	}

	/**
	 * Show error message.
	 *
	 * @param stringId String resource ID
	 * @param screenCd Screen ID
	 */
	public void showErrorResource(int stringId, ServiceCode screenCd) {
		showError(getString(stringId), screenCd);
	}

	/**
	 * Show error message.
	 *
	 * @param msg error message
	 */
	public void showMessage(String msg) {
		showCloseDialog(msg, null);
	}

	/**
	 * Show error message.
	 *
	 * @param msg error message
	 * @param screenCd Screen ID
	 */
	public void showError(String msg, ServiceCode screenCd) {
		showErrorWithListener(msg, screenCd, null);
	}

	/**
	 * Show error message or normal message.
	 *
	 * @param msg error message
	 * @param screenCd Screen ID
	 * @param isError true for error message
	 */
	public void showErrorOrMessage(String msg, ServiceCode screenCd, boolean isError) {
		if (isError) {
			showError(msg, screenCd);
		} else {
			showMessage(msg);
		}
	}

	/**
	 * Shorthand for showAlertDialog(getString(stringId), positiveButtonId,
	 * negativeButtonId, negativeListener).
	 * @see #showAlertDialog
	 */
	public void showAlertDialogResource(int stringId,
										int positiveButtonId, int negativeButtonId,
										OnNegativeClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
		showAlertDialog(getString(stringId), positiveButtonId, negativeButtonId, negativeListener, dismissListener);
	}

	/**
	 * Shorthand for showAlertDialog(getString(stringId), positiveButtonId,
	 * negativeButtonId, negativeListener, screenCd).
	 * @see #showAlertDialog
	 */
	public void showAlertDialogResourceWithScreen(int stringId,
										int positiveButtonId, int negativeButtonId,
										OnNegativeClickListener negativeListener,
										DialogInterface.OnDismissListener dismissListener,
										ServiceCode screenCd) {
		showAlertDialogWithScreen(getString(stringId), positiveButtonId, negativeButtonId, negativeListener, dismissListener, screenCd);
	}

	/**
	 * Show alert dialog.
	 *
	 * @param msg message
	 * @param positiveButtonId string resource ID for positive button, or 0 for the Close button.
	 * @param negativeButtonId string resource ID for negative button, or 0 if no negative button is required.
	 * @param negativeListener negative button listener
	 * @param dismissListener dismiss listener
	 */
	public void showAlertDialog(String msg, int positiveButtonId, int negativeButtonId,
								OnNegativeClickListener negativeListener, DialogInterface.OnDismissListener dismissListener) {
		this.positiveButtonId = positiveButtonId;
		this.negativeButtonId = negativeButtonId;
		this.negativeListener = negativeListener;
		this.dismissListener = dismissListener;
		setMessage2(msg);
		showOrDeferDialog(DIALOG_OSS_ERROR_NONE);
	}

	/**
	 * Show alert dialog.
	 *
	 * NOTE: The alert dialog ID is automatically determined from the service code.
	 *       If the given service code does not correspond to any of the dialog IDs, it will be an error.
	 *
	 * @param msg message
	 * @param positiveButtonId string resource ID for positive button, or 0 for the Close button.
	 * @param negativeButtonId string resource ID for negative button, or 0 if no negative button is required.
	 * @param negativeListener negative button listener
	 * @param dismissListener dismiss listener
	 * @param screenCd screen id added to alert dialog
	 */
	public void showAlertDialogWithScreen(String msg, int positiveButtonId, int negativeButtonId,
								OnNegativeClickListener negativeListener, DialogInterface.OnDismissListener dismissListener,
								ServiceCode screenCd) {
		this.positiveButtonId = positiveButtonId;
		this.negativeButtonId = negativeButtonId;
		this.negativeListener = negativeListener;
		this.dismissListener = dismissListener;
		setMessage2(msg);
		// The fields are assigned before the code is checked, so an unsupported code still
		// replaces the stored message and listeners but shows nothing.
		int dlgId;
		switch (screenCd) {
			case NONE:      dlgId = DIALOG_OSS_ERROR_BACK;   break;
			case COM0101:   dlgId = DIALOG_OSS_ERROR_0101;   break;
			case COM0201:   dlgId = DIALOG_OSS_ERROR_0201;   break;
			case COM0601:   dlgId = DIALOG_OSS_ERROR_0601;   break;
			case COM0607A:  dlgId = DIALOG_OSS_ERROR_0607A;  break;
			case COM0701:   dlgId = DIALOG_OSS_ERROR_0701;   break;
			case COMPW1:    dlgId = DIALOG_OSS_ERROR_PW1;    break;
			default:
				Logger.error(TAG, "showAlertDialog. Invalid screenId(" + screenCd + ")");
				return;
		}
		showOrDeferDialog(dlgId);
	}

	/**
	 * Show alert dialog with Close button.
	 *
	 * @param msg message
	 * @param dismissListener dismiss listener
	 */
	public void showCloseDialog(String msg, DialogInterface.OnDismissListener dismissListener) {
		showAlertDialog(msg, R.string.common_close, 0, null, dismissListener);
	}

	@Override
	protected void pauseBase() {
		inForeground = false;
		super.pauseBase();
	}

	/**
	 * Show error dialog with DialogInterface.OnDismissListener.
	 * @param msg error message
	 * @param screenCd screen id added to error dialog
	 * @param l dismiss listener
	 */
	public void showErrorWithListener(String msg, ServiceCode screenCd, DialogInterface.OnDismissListener l) {
		showAlertDialogWithScreen(msg, R.string.common_close, 0, null, l, screenCd);
	}

	@Override
	protected void resumeBase() {
		inForeground = true;
		super.resumeBase();

		// Same replay as in onResume; whichever runs first with inForeground set shows the dialog
		// and clears the pending ID.
		if (DIALOG_NONE != pendingDialogId) {
			showOrDeferDialog(pendingDialogId);
		}
	}

	/**
	 * Show progress dialog.
	 *
	 * @param dismissListener
	 *            OnDismissListener object called when progress dialog is
	 *            dismissed.
	 */
	public void showProgressDialog(DialogInterface.OnDismissListener dismissListener) {
		this.onDismissCallback = dismissListener;
		showOrDeferDialog(BasicOssActivity.DIALOG_OSS_PROGRESS);
	}

	/**
	 * Bind service and stop the timer.
	 */
	protected void bindAndStopTimer() {
		bindOssService(new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.debug(TAG, "onServiceConnected(stopTimingATimer).");
				IpphoneRemote s = IpphoneRemote.IpphoneRemoteCallback.asInterface(service);
				try {
					// A RemoteException is only logged; the connection is unbound on every path,
					// so the binding lasts for this single call.
					s.stopTimingATimer();
				} catch (RemoteException e) {
					Logger.warn(TAG, "Failed to stopTimingATimer. ", e);
				}
				unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.debug(TAG, "onServiceDisconnected(stopTimingATimer).");
				unbindService(this);
			}
		});
	}

	/**
	 * Validate the OSS server response and show error message.
	 *
	 * @param res OSS server response
	 * @return OSS response type
	 */
	protected ResultCode validateOssResponse(BasicOssHttpResponse res) {
		ResultCode type = res.resolveResult();
		Logger.debug(TAG, "validateOssResponse: ResponseType=["+type+"]");
		switch (type) {
		// A success code whose fields fail validation is shown as a bad-response error and
		// returned as CRITICAL, so callers treat it as a failure.
		case NO_ERR:
			// Validate the response fields
			if (!res.validate()) {
				showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
				type = ResultCode.CRITICAL;
			}
			break;
		// Normal codes use a plain Close dialog that stays on the current screen. Critical and
		// unexpected codes use COM0601, whose OK returns to the main screen.
		case NORMAL_RESP_CD:
			// Show message from server
			showMessageResource(res.getResponseCode().getMessageId());
			break;
		case CRITICAL_RESP_CD:
			// Show error message from server
			showErrorResource(res.getResponseCode().getMessageId(), ServiceCode.COM0601);
			break;
		case CRITICAL_ERR_CD:
			// Show error message from server
			showErrorResource(res.getErrorCode().getMessageId(), ServiceCode.COM0601);
			break;
		case NORMAL_ERR_CD:
			// Show message from server
			showMessageResource(res.getErrorCode().getMessageId());
			break;
		// No dialog is shown for these codes; the caller must handle them from the returned type.
		case EXCEPTIONAL_RESP_CD:
		case EXCEPTIONAL_ERR_CD:
			// Nothing to show
			break;
		case NO_RESP_CD:
			showErrorResource(R.string.oss_app_err_no_code, ServiceCode.COM0601);
			break;
		case UNEXPECTED_RESP_CD:
			showError(String.format(getString(R.string.oss_app_err_unexpected_code), res.getResCode()), ServiceCode.COM0601);
			break;
		case NO_ERR_CD:
			showErrorResource(R.string.oss_app_err_no_code, ServiceCode.COM0601);
			break;
		case UNEXPECTED_ERR_CD:
			showError(String.format(getString(R.string.oss_app_err_unexpected_code), res.getErrCd()), ServiceCode.COM0601);
			break;
		default:
			showErrorResource(R.string.oss_app_err_other_9800, ServiceCode.COM0601);
			break;
		}
		return type;
	}

	/**
	 * Bind the IMS service with the given connection.
	 * @param conn
	 */
	protected void bindOssService(ServiceConnection conn) {
		ImsServiceResolver r = (ImsServiceResolver) SpitzApplication.getObject(1);
		// The flag value 1 is Context.BIND_AUTO_CREATE, so binding starts the service if it is not
		// running.
		bindService(r.createServiceIntent(this), conn, 1);
	}

	private String message;

	private OnNegativeClickListener negativeListener;

	private int positiveButtonId, negativeButtonId;

	public Dialog createAlertDialog(String msg, final ServiceCode screenId, DialogHelper dialogHelper) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg == null ? "" : msg);

		dialogHelper.setCancelable(false);

		// A button ID of 0 or less falls back to the Close string. The fallback is written back to
		// the field, so it persists for later dialogs.
		int positiveString = (positiveButtonId > 0) ? positiveButtonId : R.string.common_close;
		positiveButtonId = positiveString;

		// A null screen comes from DIALOG_OSS_ERROR_NONE. Its OK listener keeps the current screen
		// and records the screen state from OssUtil.getScreenId. The other codes pick a navigation
		// listener below.
		if (screenId == null){
			builder.setPositiveButton(positiveButtonId, createOkListener());
			OssUtil.setScreenIdAfterClosingDialog(this,OssUtil.getScreenId(this));
		} else {
			DialogInterface.OnClickListener listener = null;
			if (screenId == ServiceCode.NONE) {
				listener = createFinishListener();
			} else if (screenId == ServiceCode.COM0101) {
				listener = createOkResumeListener();
			} else if (screenId == ServiceCode.COM0601) {
				listener = createBackToMainListener();
			} else {
				listener = createScreenListener(screenId);
			}
			builder.setPositiveButton(positiveButtonId, listener);
			OssUtil.setScreenIdAfterClosingDialog(this, screenId);
		}
		if (negativeButtonId > 0) {
			builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The listener is read from the field at click time, not captured, so a later
					// showAlertDialog call changes which callback this button runs.
					if (BasicOssActivity.this.negativeListener != null) {
						negativeListener.onClick2(dialog, id);
					}
				}
			});
		}
		return builder.create();
	}

	public DialogInterface.OnClickListener createActivityCloseListener(final Class<? extends Activity> closeActivityClass) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Reset the screen ID
				OssUtil.setScreenIdAfterClosingDialog(BasicOssActivity.this,ServiceCode.NONE);
				Intent intent = new Intent(BasicOssActivity.this, closeActivityClass);
				// Brings an existing instance of the target to the top, finishing the activities
				// above it, instead of creating a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		};
	}

	public DialogInterface.OnClickListener createScreenListener(ServiceCode screenCd) {
		return createActivityCloseListener(OssUtil.getActivityClassForScreen(screenCd));
	}

	public DialogInterface.OnClickListener createOkListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(negativeListener != null){
					negativeListener.onClick2(dialog, id);
				}
				OssUtil.setScreenIdAfterClosingDialog(BasicOssActivity.this, ServiceCode.NONE);
			}
		};
	}

	public DialogInterface.OnClickListener createOkResumeListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(negativeListener != null){
					negativeListener.onClick2(dialog, id);
				}
				OssUtil.setScreenIdAfterClosingDialog(BasicOssActivity.this, ServiceCode.NONE);
				OssUtil.startMainActivityWithDialerTab(BasicOssActivity.this);

			}
		};
	}

	public DialogInterface.OnClickListener createBackToMainListener() {
		return new DialogInterface.OnClickListener() {
			// Resolved once when the listener is created, not on each click.
			final Class<? extends Activity> activityClass = OssUtil.getActivityClassForScreen(ServiceCode.COM0601);
			public void onClick(DialogInterface dialog, int id) {
				if(negativeListener != null){
					negativeListener.onClick2(dialog, id);
				}
				// Reset the screen ID
				OssUtil.setScreenIdAfterClosingDialog(BasicOssActivity.this, ServiceCode.NONE);
					Intent intent = new Intent(BasicOssActivity.this, activityClass);
				// Clears the activities above the COM0601 screen; the extra tells that screen it
				// was reached by returning to main.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("param_is_back_to_main",true);
				startActivity(intent);
			}
		};
	}


	public DialogInterface.OnClickListener createFinishListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(negativeListener != null){
					negativeListener.onClick2(dialog, id);
				}
				//Reset the screen ID
				OssUtil.setScreenIdAfterClosingDialog(BasicOssActivity.this,ServiceCode.NONE);
				finish();
			}
		};
	}
	/**
	 * Request handler
	 */
	public OssHttpErrorHandler createRequestHandler() {
		return new BasicOssTask(this);
	}

	protected HttpClient createHttpClient() {
		return createHttpClientWithCookies(true);
	}

	protected HttpClient createHttpClientWithCookies(boolean withCookies)
	{

		List<String> trustedHosts = BaseComApplication.getHttpConfig(getApplicationContext());
		// The cast below requires the factory to return an AbstractHttpClient; otherwise a
		// ClassCastException is thrown.
		HttpClient client = new PlainHttpClientFactory(trustedHosts).createClient();
		if (withCookies) {
			((AbstractHttpClient)client).setCookieStore(new FileCookieStore(this, "oss_cookie.dat"));
		}
		return client;
	}

	/**
	 * Set the BACK key flag; while it is set, BACK is ignored.
	 */
	protected void enableBackKey() {
		buttonEnabled[0] = true;
	}

	protected void resetSkipInputPassword() {
		putBooleanPref("oss_preference", "skip_input_pw", false); // Ignore the return value
	}

	/**
	 * Close progress dialog.
	 */
	public void dismissProgressDialog() {
		DialogHelper.dismissDialog(this, DIALOG_OSS_PROGRESS);
		// The pending ID is cleared as well, so a progress dialog deferred while in the background
		// is not shown after its work has ended.
		if (DIALOG_OSS_PROGRESS == pendingDialogId)
			// Reset pending dialog ID
			pendingDialogId = DIALOG_NONE;
	}

	/**
	 * Clear the BACK key flag so that BACK is handled normally.
	 */
	protected void disableBackKey() {
		buttonEnabled[0] = false;
	}

	protected void enableButtonsDelayed(final List<View> views)
	{
		setViewsEnabledDelayed(views, true);
	}

	protected void disableButtonsDelayed(final List<View> views)
	{
		setViewsEnabledDelayed(views, false);
	}

	/**
	 * Clear the MENU key flag so that MENU is handled normally.
	 */
	protected void disableSearchKey() {
		buttonEnabled[2] = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Ignore back key while its flag is set
				if (buttonEnabled[0]) {
					Logger.debug(TAG, "Ignore back key");
				} else {
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only the session last passed to setOssSession. Replacing a session does not
		// cancel the previous one.
		if (ossSession != null) {
			// Cancel communication
			ossSession.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Process by keyCode
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MENU:
			// Consume while the flag is set
			if (buttonEnabled[2]) {
				// Processed
				processed = true;
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			// Consume while the flag is set
			if (buttonEnabled[1]) {
				// Processed
				processed = true;
			}
			break;
		default:
			break;
		}
		// Ignore if already processed
		return processed || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		inForeground = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		inForeground = true;
		super.onResume();

		// The pending dialog is replayed after super.onResume, and showOrDeferDialog clears the
		// pending ID once it is shown.
		if (DIALOG_NONE != pendingDialogId) {
			showOrDeferDialog(pendingDialogId);
		}
	}

	protected RequestTask getOssSession() {
		return ossSession;
	}

	protected String getSessionId() {
		// Builds a fresh client only to read the persisted cookie file, with no network access.
		// Returns null when no session cookie is stored.
		HttpClient client = createHttpClient();
		CookieStore store = ((AbstractHttpClient)client).getCookieStore();
		for (Cookie cookie : store.getCookies()) {
			if ("ASP.NET_SessionId".equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	protected boolean getBooleanPref(String name, String key, boolean defValue) {
		SharedPreferences prefs = getSharedPreferences(name, 0);
		return prefs.getBoolean(key, defValue);
	}

	protected int getIntPref(String name, String key, int defValue) {
		String valueStr = getStringPref(name, key, String.valueOf(defValue));
		// A stored empty string reads back as null and yields 0, not defValue. A stored
		// non-numeric string throws NumberFormatException. A missing key yields defValue, because
		// the default goes through the same encode/decode path.
		int value = valueStr == null ? 0 : Integer.parseInt(valueStr);
		return value;
	}

	protected String getStringPref(String name, String key, String defValue) {
		SharedPreferences prefs = getSharedPreferences(name, 0);
		String value = SettingsDatabase.decodeValue(
								prefs.getString(key, SettingsDatabase.encodeValue(defValue)));
		// An empty decoded value is reported as null, so a stored empty string and an absent key
		// with an empty default look the same to callers.
		if (value.length() == 0) {
			value = null;
		}
		return value;
	}

	protected String getClientId() {
		return TelephonyUtils.getDeviceId(this);
	}

	/**
	 * Set OssButton list to all buttons
	 * @param listTobeSet
	 */
	protected void setRelatedButtons2(List<View> listTobeSet) {
		// Every view must be an OssButton or this throws ClassCastException. Each button receives
		// the same list, including itself.
		for (View li: listTobeSet) {
			((OssButton)li).setRelatedButtons(listTobeSet);
		}
	}

	public void onReady() {
	}

	protected boolean putBooleanPref(String name, String key, boolean value) {
		SharedPreferences prefs = getSharedPreferences(name, 0);
		return prefs.edit().putBoolean(key, value).commit();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
		Logger.debug(TAG, "onCreateDialog. id=[" + dialogIdName(id) + "]");
		Dialog d;
		String msg = "";
		ServiceCode screenId = null;
		switch (id) {
		case DIALOG_OSS_ERROR_NONE:
			msg = getMessage();
			screenId = null;
			break;
		case DIALOG_OSS_ERROR_BACK:
			msg = getMessage();
			screenId = ServiceCode.NONE;
			break;
		case DIALOG_OSS_PROGRESS:
			// Returned before the alert path, since a progress dialog takes no message or screen
			// listener.
			d = createProgressDialog();
			return d;
		case DIALOG_OSS_ERROR_0101:
			msg = getMessage();
			screenId = ServiceCode.COM0101;
			break;
		case DIALOG_OSS_ERROR_0201:
			msg = getMessage();
			screenId = ServiceCode.COM0201;
			break;
		case DIALOG_OSS_ERROR_0601:
			msg = getMessage();
			screenId = ServiceCode.COM0601;
			break;
		case DIALOG_OSS_ERROR_0607A:
			msg = getMessage();
			screenId = ServiceCode.COM0607A;
			break;
		case DIALOG_OSS_ERROR_0701:
			msg = getMessage();
			screenId = ServiceCode.COM0701;
			break;
		case DIALOG_OSS_ERROR_PW1:
			msg = getMessage();
			screenId = ServiceCode.COMPW1;
			break;
		// IDs not defined here are passed to the base class.
		default:
			return super.onCreateDialog(id, args, dialogHelper);
		}
		d = createAlertDialog(msg, screenId, dialogHelper);
		return d;
	}

	protected boolean putEncryptedInt(String name, String key, int value) {
		SharedPreferences prefs = getSharedPreferences(name, 0);
		return prefs.edit().putString(key, SettingsDatabase.encodeValue(String.valueOf(value))).commit();
	}

}
