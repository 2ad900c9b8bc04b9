/*
 * Supplies the app-specific behaviour that the base call-service resolver asks for: which activity
 * and fragment classes fill each role, how dialled and incoming numbers are rewritten, checked and
 * shown, how call-screen widgets change with service state, and how SIP failure codes and
 * durations become display text. Tariff, carrier and free-call questions go to the
 * PhoneNumberTariff singleton, and subscription and contract state go to OssUtil. A main
 * activity's resume and pause handlers register and unregister a single cancellation receiver kept
 * in cancelReceiver, so each registration needs a matching pause on the same activity. placeCall
 * builds a call log record, has dialCall fill its number and name from the SIP request headers,
 * then writes it.
 */
package app.jaltatix;

import static com.altaria.android.ims.call.ResourceIds.DrawableIds;
import static com.altaria.android.ims.call.ResourceIds.StringIds;
import static com.altaria.android.ims.call.ResourceIds.ViewIds;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.call.CallerNameResolver;
import app.call.ComUtil;
import app.call.ContactHelper;
import app.call.NotificationUtil;
import app.call.PhoneNumberFormat;
import app.call.PhoneNumberTariff;
import app.call.state.CallContext;
import app.contacts.ui.DealsDialog;
import app.device.ObjectCache;
import app.events.SystemEvent;
import app.dialer.BaseDialerFragment;
import app.sound.CallControl;
import app.ui.CallLogActivity;
import app.ui.ContactFragment;
import app.ui.DialerFragment;
import app.util.DialogHelper;
import app.util.Logger;
import dialer.DialerFragmentBase;
import ims.settings.SettingsDatabase;
import ims.ui.PrefKeys;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import oss.OssUtil;
import sip.core.SipAddress;
import sip.core.SipRequest;
import app.call.state.CallHandler;

import com.garrebex.voip.android.client.CommonCallLogDeleteActivity;
import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneRemote;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract;
import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.CallInformationActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationCompletionActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationDialogActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationReasonActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCardInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ChangePasswordActivity;
import com.garrebex.voip.android.com050plus.setting.DontChangeCardInformationActivity;
import com.garrebex.voip.android.com050plus.setting.EnterCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ImportantExplanationActivity;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.InternationalCallActivity;
import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.NotifyInitSettingNoticeActivity;
import com.garrebex.voip.android.com050plus.setting.NotifyNoWarrantyActivity;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.Pw5Activity;
import com.garrebex.voip.android.com050plus.setting.RandomPhoneListActivity;
import com.garrebex.voip.android.com050plus.setting.SearchPhoneListActivity;
import com.garrebex.voip.android.com050plus.setting.SelectCarrierActivity;
import com.garrebex.voip.android.com050plus.setting.SelectInheritingPlanActivity;
import com.garrebex.voip.android.com050plus.setting.SelectPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.ServiceUnavailableActivity;
import com.garrebex.voip.android.com050plus.setting.SettingAppliAndCallActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.com050plus.setting.SubscribeStepsActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallStarterActivity;
import com.garrebex.voip.android.com050plus.setting.TwoStepVersificationBActivity;
import com.garrebex.voip.android.com050plus.setting.TwoStepVersificationCActivity;
import com.garrebex.voip.android.com050plus.setting.TwoStepVersificationDActivity;
import com.garrebex.voip.android.com050plus.setting.TwoStepVersificationEActivity;
import com.garrebex.voip.android.com050plus.setting.TwoStepVersificationSettingActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.VersionActivity;
import com.garrebex.voip.android.com050plus.setting.ViewBillingActivity;
import com.garrebex.voip.android.com050plus.setting.WebViewActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.CallFactory;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.AddUnRegGroupActivity;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;
import com.altaria.android.ims.call.client.CallLogDeleteActivity;
import com.altaria.android.ims.call.client.CallService;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.EditGroupActivity;
import com.altaria.android.ims.call.client.FavoritesDeleteActivity;
import com.altaria.android.ims.call.client.GroupButtonColorActivity;
import com.altaria.android.ims.call.client.SearchContactListActivity;
import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.altaria.android.ims.call.setting.PushCallActivity;
import com.altaria.android.ims.call.setting.RingtoneSettingActivity;

import java.math.BigDecimal;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Overrides of the base resolver; ConfigKeys supplies ossCancellationKey, which the receiver
 * registration uses unqualified.
 */
public class CallServiceResolver extends app.call.resolver.CallServiceResolver implements ConfigKeys {
	private static final String TAG = "CallServiceResolver";

	/**
	 * Caller-name text sizes in dip, indexed by text length minus one, so entry n serves an
	 * n-character name. The 35 entries cover lengths 1 to 35, and setCallerText needs the text to
	 * stay within that range. Example: a 12-character name reads index 11 and gets 26.
	 */
	private static final float[] nameTextSizesDefault = new float[] {
			36f,	// 1
			36f,	// 2
			36f,	// 3
			36f,	// 4
			36f,	// 5
			36f,	// 6
			36f,	// 7
			36f,	// 8
			36f,	// 9
			36f,	// 10
			36f,	// 11
			26f,	// 12
			26f,	// 13
			26f,	// 14
			26f,	// 15
			21f,	// 16
			21f,	// 17
			21f,	// 18
			21f,	// 19
			18f,	// 20
			18f,	// 21
			18f,	// 22
			18f,	// 23
			17f,	// 24
			17f,	// 25
			17f,	// 26
			17f,	// 27
			14f,	// 28
			14f,	// 29
			14f,	// 30
			14f,	// 31
			13f,	// 32
			13f,	// 33
			13f,	// 34
			13f		// 35
	};

    /**
     * Same layout as nameTextSizesDefault, used only when Build.MODEL equals the one model string
     * checked in setCallerText. It differs in the first eleven entries (34 instead of 36) and in
     * lengths 24 to 27 (16 instead of 17).
     */
    private static final float[] nameTextSizesModel201K = new float[] {
            34f,    // 1
            34f,    // 2
            34f,    // 3
            34f,    // 4
            34f,    // 5
            34f,    // 6
            34f,    // 7
            34f,    // 8
            34f,    // 9
            34f,    // 10
            34f,    // 11
            26f,    // 12
            26f,    // 13
            26f,    // 14
            26f,    // 15
            21f,    // 16
            21f,    // 17
            21f,    // 18
            21f,    // 19
            18f,    // 20
            18f,    // 21
            18f,    // 22
            18f,    // 23
            16f,    // 24
            16f,    // 25
            16f,    // 26
            16f,    // 27
            14f,    // 28
            14f,    // 29
            14f,    // 30
            14f,    // 31
            13f,    // 32
            13f,    // 33
            13f,    // 34
            13f     // 35
    };

	/**
	 * Sizes for setStatusText, again indexed by length minus one over 35 entries. They drop more
	 * slowly than the name tables: a 20-character status gets 26, while a 20-character name gets
	 * 18.
	 */
	private static final float[] smallTextSizes = new float[] {
			34f,	// 1
			34f,	// 2
			34f,	// 3
			34f,	// 4
			34f,	// 5
			34f,	// 6
			34f,	// 7
			34f,	// 8
			34f,	// 9
			34f,	// 10
			34f,	// 11
			34f,	// 12
			34f,	// 13
			34f,	// 14
			32f,	// 15
			32f,	// 16
			32f,	// 17
			26f,	// 18
			26f,	// 19
			26f,	// 20
			22f,	// 21
			22f,	// 22
			22f,	// 23
			22f,	// 24
			20f,	// 25
			20f,	// 26
			18f,	// 27
			18f,	// 28
			18f,	// 29
			18f,	// 30
			18f,	// 31
			16f,	// 32
			16f,	// 33
			16f,	// 34
			16f		// 35
	};

	/**
	 * Maps a screen's exact class to its ServiceCode and is read only by findScreenId. Because the
	 * lookup keys on getClass(), it matches a class listed here but not a subclass of one.
	 */
	private static HashMap<Class<? extends Object>, ServiceCode> screenIdMap;

	static {
		// Filled once at class load. HashMap put replaces the value on a repeated key, so each
		// class ends up with the last code given. Several classes may share one code, as the two
		// call log delete screens do with COM0303.
		screenIdMap = new HashMap<Class<? extends Object>, ServiceCode>();
		screenIdMap.put(DialerFragment.class, ServiceCode.COM0101);
		screenIdMap.put(CallActivity.class, ServiceCode.COM0102);
		// Pre
		screenIdMap.put(WelcomeActivity.class, ServiceCode.COM0201);
		screenIdMap.put(WelcomeActivity.class, ServiceCode.COM0201);
		screenIdMap.put(ServiceUnavailableActivity.class, ServiceCode.COM0201B);
		screenIdMap.put(SubscribeStepsActivity.class, ServiceCode.COM0202);
		screenIdMap.put(ImportantExplanationActivity.class, ServiceCode.COM0203);
		screenIdMap.put(SelectPhoneActivity.class, ServiceCode.COM0204);
		screenIdMap.put(RandomPhoneListActivity.class, ServiceCode.COM0205);
		screenIdMap.put(SearchPhoneListActivity.class, ServiceCode.COM0206);
		screenIdMap.put(EnterCustomerInformationActivity.class, ServiceCode.COM0207);
		screenIdMap.put(VerifyCustomerInformationActivity.class, ServiceCode.COM0208);
		screenIdMap.put(SelectCarrierActivity.class, ServiceCode.COM0220);
		screenIdMap.put(SelectInheritingPlanActivity.class, ServiceCode.COM0221);
		screenIdMap.put(CallLogActivity.class, ServiceCode.COM0301);
		screenIdMap.put(CommonCallLogDeleteActivity.class, ServiceCode.COM0303);
		screenIdMap.put(CallLogDeleteActivity.class, ServiceCode.COM0303);
		screenIdMap.put(CallLogDefaultItemActivity.class, ServiceCode.COM0306);
		// Add contact
		screenIdMap.put(ContactItemActivity.class, ServiceCode.COM0404);
		screenIdMap.put(AddGroupActivity.class, ServiceCode.COM0407);
		screenIdMap.put(GroupButtonColorActivity.class, ServiceCode.COM0415);
		screenIdMap.put(EditGroupActivity.class, ServiceCode.COM0418);
		screenIdMap.put(AddUnRegGroupActivity.class, ServiceCode.COM0419);
		screenIdMap.put(FavoritesDeleteActivity.class, ServiceCode.COM0504);
		// Setting
		screenIdMap.put(SettingIndexActivity.class, ServiceCode.COM0601);
		screenIdMap.put(SettingAppliAndCallActivity.class, ServiceCode.COM0602);
		screenIdMap.put(CallInformationActivity.class, ServiceCode.COM0603);
		screenIdMap.put(TestCallStarterActivity.class, ServiceCode.COM0604);
		screenIdMap.put(TestCallActivity.class, ServiceCode.COM0604C);
		screenIdMap.put(NonMemberTestCallActivity.class, ServiceCode.COM0604C_FREE);
		screenIdMap.put(VersionActivity.class, ServiceCode.COM0606);
		screenIdMap.put(InitialSettingIPPhoneActivity.class, ServiceCode.COM0607A);
		screenIdMap.put(NotifyNoWarrantyActivity.class, ServiceCode.COM0607C);
		screenIdMap.put(NotifyInitSettingNoticeActivity.class, ServiceCode.COM0607D);
		screenIdMap.put(AdministrationMenuActivity.class, ServiceCode.COM0701);
		screenIdMap.put(ChangeCustomerInformationActivity.class, ServiceCode.COM0702);
		screenIdMap.put(ChangePasswordActivity.class, ServiceCode.COM0703);
		screenIdMap.put(ChangeCardInformationActivity.class, ServiceCode.COM0704A);
		screenIdMap.put(DontChangeCardInformationActivity.class, ServiceCode.COM0704B);
		screenIdMap.put(CancellationActivity.class, ServiceCode.COM0705);
		screenIdMap.put(CancellationReasonActivity.class, ServiceCode.COM0706);
		screenIdMap.put(CancellationCompletionActivity.class, ServiceCode.COM0707);
		screenIdMap.put(InternationalCallActivity.class, ServiceCode.COM0708);
		screenIdMap.put(ViewBillingActivity.class, ServiceCode.COM0710);
		screenIdMap.put(Pw1Activity.class, ServiceCode.COMPW1);
		screenIdMap.put(Pw3Activity.class, ServiceCode.COMPW3);
		screenIdMap.put(Pw5Activity.class, ServiceCode.COMPW5);
		screenIdMap.put(WebViewActivity.class, ServiceCode.WEBVIEW);
		screenIdMap.put(TwoStepVersificationSettingActivity.class, ServiceCode.COM0711);
		screenIdMap.put(TwoStepVersificationBActivity.class, ServiceCode.COM0712);
		screenIdMap.put(TwoStepVersificationCActivity.class, ServiceCode.COM0713);
		screenIdMap.put(TwoStepVersificationDActivity.class, ServiceCode.COM0714);
		screenIdMap.put(TwoStepVersificationEActivity.class, ServiceCode.COM0715);
	
	}
	
    /**
     * Receiver registered by handleResumeMainActivity, or null when none is registered;
     * unregisterCancellationReceiver clears it after unregistering.
     */
    private BroadcastReceiver cancelReceiver;
    /**
     * Created on the first getDisplayName call and reused after that, only for its getTypeLabel.
     */
    private ContactHelper callHelper;

	@Override
	public Intent createContentIntent(Context context) {
		// ACTION_MAIN with CATEGORY_LAUNCHER opens the permission-confirmation activity the way a
		// launcher icon would. FLAG_ACTIVITY_NEW_TASK is required when the intent is started from
		// a non-activity context.
		Intent intent = new Intent(Intent.ACTION_MAIN, null, context
				.getApplicationContext(),
				ConfirmPermissionActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

    /**
     * Each role getter below returns a fixed class that the base resolver uses for that role; none
     * depends on any state.
     */
    @Override
    public Class<?> getHeadsUpClass() {
        return PushCallActivity.class;
    }
    
    @Override
    public Class<?> getServiceClass() {
        return DialerFragmentBase.class;
    }
    
    @Override
    public Class<?> getMissedCallClass() {
        return CallLogActivity.class;
    }
    
    @Override
    public Class<?> getInCallClass() {
        return CallActivity.class;
    }
    
    @Override
    public Class<?> getReceiverClass() {
        return SettingIndexActivity.class;
    }

    @Override
    public Class<?> getContactClass() {
        return ContactFragment.class;
    }

    @Override
    public Class<?> getDialerClass() {
        return DialerFragment.class;
    }
    
    @Override
    public boolean isCursorValid(Context context, Cursor cursor) {
        // A cursor counts as valid when the tariff data reports a free call for it.
        return PhoneNumberTariff.getInstance(context).hasFreeCall(cursor);
    }
    
    @Override
    public ArrayList<Long> loadCallLogs(Context context, Cursor cursor) {
        return PhoneNumberTariff.getInstance(context).getFreeCallNumbers(cursor);
    }
    
    @Override
    public CallHandler createCallService(Service service) {
        return new CallHandler(service);
    }
    
    @Override
    public String getDisplayName(Context context, String number) {
    	// Lazy creation; the row lookup below is static and does not use callHelper.
    	if(callHelper == null)
    		 callHelper = new ContactHelper(context);
    	
    	// Rows are read by position: index 0 is the display name, 1 the phone type, 2 the custom
    	// label, and 3 a count that picks the branch below.
    	Object[] ret = ContactHelper.lookupPhoneRows(context, number);
    	
    	String display = (String) ret[0];
    	// A missing or empty name gives null rather than an empty label.
    	if (display == null || display.length() == 0) {
    		return null;
    	}
    	int phoneType = Integer.parseInt(ret[3].toString());
    	// With a count of 1, the name is followed by three spaces and the type label. A custom
    	// type uses the stored label text in place of the resource label.
    	if (phoneType == 1) {
    		int type = Integer.parseInt(ret[1].toString());
    		String label = (type == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) ?
        		ret[2].toString() :
    			callHelper.getTypeLabel(type);
    		return display + "   " + label;
    	} else {
    		// For any other count, the resource pattern receives the name and the count minus one;
    		// for example, a count of 3 formats with {name, 2}.
    		String fmt = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.nameWithCountFormat());
    		Object[] params = new Object[] { display, phoneType - 1 };
    		return MessageFormat.format(fmt, params);
    	}
    }

    @Override
    public String getIconName(Context context) {
    	return OssUtil.getCarrier(context);
    }

    @Override
    public String getPlanCode(Context context) {
        return OssUtil.getPlan(context);
    }
    
    @Override
    public String normalizeNumber(String dest) {
		// Cuts the number at the first separator in each of four spellings of a comma, checked in
		// turn: ASCII comma, its percent-encoding, the percent-encoded full-width comma, and the
		// full-width comma itself. Example: "0312345678,123" becomes "0312345678".
		int size = dest.indexOf(",");
		if (size != -1) {
			dest = dest.substring(0, size);
		}
		size = dest.indexOf("%2C");
		if (size != -1) {
			dest = dest.substring(0, size);
		}
		String DALVIK_COMMA_FULL = "%EF%BC%8C";
		size = dest.indexOf(DALVIK_COMMA_FULL);
		if( size != -1 ) {
			dest = dest.substring(0, size);
		}
		String COMMA_FULL = "\uFF0C";
		size = dest.indexOf(COMMA_FULL);
		if( size != -1 ) {
			dest = dest.substring(0, size);
		}
		// Calls the base class encoder, not this class's getEncodedNumber override.
		return super.getEncodedNumber(dest);
    }
    
    @Override
    public Intent createMainIntent(Context context) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("target_url", SettingsDatabase
				.decodeValue(context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.webPageUrl())));/*
																												 * URL
																												 */
		intent.putExtra("target_url_title", context
				.getString(com.altaria.android.ims.call.ResourceIds.StringIds.webPageTitle()));
		intent.putExtra("method", 1);
		return intent;
    }

    @Override
    public void openMainWithNumber(Context context, String number, String name, String label, long phoneId) {
        // Hands the number, name, label and phone id to MainActivity under the dial action.
        // FLAG_ACTIVITY_CLEAR_TOP reuses a running MainActivity and finishes the activities
        // stacked above it.
        Intent intent = new Intent(BaseDialerFragment.ACTION_DIAL_INTENT, null, context, MainActivity.class);
        intent.putExtra("EXTRA_NUMBER", number);
        intent.putExtra("EXTRA_NAME", name);
        intent.putExtra("EXTRA_LABEL", label);
        intent.putExtra("EXTRA_PHONEID", phoneId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCallEnded(Context context, String number, String name, String label, long phoneId) {
        // Ending a call returns to the main screen with the same number details.
        openMainWithNumber(context, number, name, label, phoneId);
    }
    
    @Override
    public boolean isAnonymousCall(AudioRoute route, boolean incoming) {
    	String number = route.getNumber();
    	// Numbers of three characters or fewer cannot hold a prefix plus digits, so the incoming
    	// flag is returned unchanged.
    	if (number != null && number.length() > 3) {
    		// The result starts as the incoming flag and is overridden by a prefix: 184 forces
    		// true and 186 forces false. Either prefix is stripped from the route's user part,
    		// which needs the route to be a SipUri. Example: "1860312345678" leaves user
    		// "0312345678" and returns false.
    		boolean autoAnswer = incoming;
    		// 184.
        	if (number.startsWith("184")) {
        		((SipUri) route).setUser(number.substring(3));
        		autoAnswer = true;
    		// 186.
        	} else if (number.startsWith("186")) {
        		((SipUri) route).setUser(number.substring(3));
        		autoAnswer = false;
        	}
        	return autoAnswer;
        }
		return incoming;
    }
    
    @Override
    public Uri getCallUri(Context context, CallLogRecord record) {
    	// Returns the ringtone chosen in the ringtone settings for every record; the record is not
    	// consulted.
    	return RingtoneSettingActivity.getSelectedRingtoneUri(context);
    }
    
    @Override
    public SipUri resolveCallee(String number, SipUri remoteUri, SipUri uri) {
		// The user is set on a clone of uri, not on uri itself. For example, number "0312345678"
		// yields uri's address with that user.
		SipUri callTo = (SipUri) uri.clone();
    	callTo.setUser(number);
        return callTo;
    }

    @Override
    public Intent createSettingsIntent(Context context) {
        Intent intent = new Intent(context, SearchContactListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    @Override
	public boolean isPermissionGranted(Context context, String number) {
		// Permission here means the tariff data lists the number as a free-call number.
		return PhoneNumberTariff.getInstance(context).isFreeCallNumber(number);
	}
    
    @Override
    public String getContactName(Context context, long duration) {
		// Splits milliseconds into hours, minutes and seconds, with hours unbounded. Example:
		// 3,725,000 ms is 3725 s, giving hour 1, minute 2, second 5, so the long pattern gets
		// "01", "02", "05".
		long a = 1000;
		long b = 60;
		int second = (int)((duration / a) % b);
		int minute = (int)((duration / a / b) % b);
		int hour = (int)(duration / a / b / b);
		// hh:mm:ss
		if (hour > 0) {
			String text = context.getText(com.altaria.android.ims.call.ResourceIds.StringIds.callTimeFormatLong()).toString();
			String str = MessageFormat.format(text, 
					new Object[] { 
						String.format("%02d", hour), 
						String.format("%02d", minute), 
						String.format("%02d", second) 
					});
			return str;
		// mm:ss
		} else {
			// Under an hour, the short pattern still gets three arguments, with a literal "0"
			// first; for example, 65,000 ms gives "0", "01", "05".
			String text = context.getText(com.altaria.android.ims.call.ResourceIds.StringIds.callTimeFormatShort()).toString();
			String str = MessageFormat.format(text, 
					new Object[] { 
						"0", 
						String.format("%02d", minute), 
						String.format("%02d", second) 
					});
			return str;
		}
    }
    
    @Override
    public ArrayList<String[]> getHistory(Context context) {
    	// These three overrides answer with carrier and plan data from the tariff singleton: the
    	// whole carrier list, the plans matching input, and one carrier-plan entry.
    	return PhoneNumberTariff.getInstance(context).getCarrierList();
    }

    @Override
    public ArrayList<String[]> queryContacts(Context context, String input) {
        return PhoneNumberTariff.getInstance(context).getCarrierPlanList(input);
    }

    @Override
    public HashMap<String, Object> buildParams(Context context, String carrier, String plan) {
    	return PhoneNumberTariff.getInstance(context).getCarrierPlan(carrier, plan);
    }
    
    @Override
    public void setCallerText(TextView view, String text) {
    	if (text != null && text.length() > 0) {
			// Null or empty text keeps the current size. Otherwise the size is the table entry at
			// length minus one, truncated to an int; for example, 16 characters on the default
			// table gives 21 dip.
			int textSize = 0;
            // Only an exact Build.MODEL match selects the alternate table.
            if(android.os.Build.MODEL.equals("201K")){
                textSize = (int)nameTextSizesModel201K[text.length() - 1];
            } else {
                textSize = (int)nameTextSizesDefault[text.length() - 1];
            }

			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    	}
	}

	@Override
	public void setStatusText(TextView view, String text) {
		if (text != null && text.length() > 0) {
			// The float entry is used as is; a 27-character status gets 18 dip.
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
					smallTextSizes[text.length() - 1]);
		}
	}

	@Override
	public String getEncodedNumber(String number) {
		// Numbers longer than getMaxLength are refused with null. The limit is 35 when the number
		// starts with 184 or 186, and 32 otherwise.
		int length = number.length();
		if (length <= this.getMaxLength(number)) {
			// Example: "+81312345678" becomes "0312345678". Any other leading plus becomes 010
			// followed by the rest, so "+12025550100" becomes "01012025550100".
			if (number.startsWith("+81")) {
				number = "0" + number.substring(3);
			// other +.
			} else if (number.startsWith("+")) {
				number = "010" + number.substring(1);
			// normal.
			} else {
				// Plain numbers pass through apart from the prefix check. A second 184 or 186
				// right after the first, as in "1841860312345678", gives null. A single prefix is
				// split into key and then put back, so "1840312345678" comes back as given.
				String key = null;
				// 184 or 186.
				if (number.startsWith("184") || number.startsWith("186")) {
					// multiple 184186 is illegal.
					if (number.startsWith("184", 3)
							|| number.startsWith("186", 3)) {
						Logger.warn(TAG, "Phone number 184 and 186 to twice or more. [" + number + "]");
						return null;
					}
					key = number.substring(0, 3);
					number = number.substring(3);
				}
				if (key != null) {
					number = key + number;
				}
			}
		} else {
			Logger.warn(TAG, "Phone number is too long.");
			return null;
		}
		return number;
	}

	@Override
	public int getMaxLength(String number) {
		// Allows three more digits for a 184 or 186 prefix on top of the 32-digit limit.
		if (number.startsWith("184") ||
			number.startsWith("186")) {
			return 35;
		} else {
			return 32;
		}
	}

    @Override
    public void onServiceBound(CallContext context) {
        // Bound state uses callButtonBox: dialpad and speaker are enabled, mute and hold disabled,
        // the bound image is shown and the state panel made visible. Each view id must exist in
        // the call activity's layout for these casts to work.
        Activity activity = context.getCallView().getActivity();
        LinearLayout boxCallButton = (LinearLayout) activity.findViewById(ViewIds.callButtonBox());
        
        ((ImageButton)boxCallButton.findViewById(ViewIds.dialpadButton())).setEnabled(true);
        ((ToggleButton)boxCallButton.findViewById(ViewIds.speakerToggle())).setEnabled(true);
        ((ToggleButton)boxCallButton.findViewById(ViewIds.muteToggle())).setEnabled(false);
        ((ToggleButton)boxCallButton.findViewById(ViewIds.holdToggle())).setEnabled(false);
        
        ((ImageView)activity.findViewById(ViewIds.callStateImage())).setImageResource(DrawableIds.callBoundImage());
        activity.findViewById(ViewIds.callStatePanel()).setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceUnbound(CallContext context) {
        // Only the state image changes, to the unbound picture; button enabled states are left as
        // they were.
        Activity activity = context.getCallView().getActivity();
        ((ImageView)activity.findViewById(ViewIds.callStateImage())).setImageResource(DrawableIds.callUnboundImage());
        activity.findViewById(ViewIds.callStatePanel()).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canShowNotification(Context context) {
        // Without OSS, notifications are always allowed; with it, only once the contract state is
        // CONTRACTED.
        if (!OssUtil.isOssUsed(context)) {
            return true;
        }
        return OssUtil.getContractState(context) == IpphoneServiceContract.ContractState.CONTRACTED;
    }

    @Override
    public void onServiceStarted(CallContext context) {
        Activity activity = context.getCallView().getActivity();
        // Started state works on startedCallButtonBox: it enables all four buttons, hides the
        // message text and shows the started image.
        LinearLayout boxCallButton = (LinearLayout)activity.findViewById(ViewIds.startedCallButtonBox());
        ((ImageButton)boxCallButton.findViewById(ViewIds.dialpadButton())).setEnabled(true);
        ((ToggleButton)boxCallButton.findViewById(ViewIds.speakerToggle())).setEnabled(true);
        ((ToggleButton)boxCallButton.findViewById(ViewIds.muteToggle())).setEnabled(true);
        ((ToggleButton)boxCallButton.findViewById(ViewIds.holdToggle())).setEnabled(true);
        
        ((TextView)activity.findViewById(ViewIds.callMessageText())).setVisibility(View.GONE);
        ((ImageView)activity.findViewById(ViewIds.callStateImage())).setImageResource(DrawableIds.callStartedImage());
    }

    @Override
    public void onServiceStopped(CallContext context) {
        // Stopped state hides the state image and text, shows the message text, and unchecks the
        // speaker toggle in callButtonBox; enabled states are not touched.
        Activity activity = context.getCallView().getActivity();
        ((ImageView)activity.findViewById(ViewIds.callStateImage())).setVisibility(View.GONE);
        ((TextView)activity.findViewById(ViewIds.callStateText())).setVisibility(View.GONE);
        ((TextView)activity.findViewById(ViewIds.callMessageText())).setVisibility(View.VISIBLE);
        
        LinearLayout box = (LinearLayout) activity.findViewById(ViewIds.callButtonBox());
        ((ToggleButton)box.findViewById(ViewIds.speakerToggle())).setChecked(false);
    }

    @Override
    public void onServiceState(CallContext context, int state) {
        // Any reported state disables all four buttons in stateCallButtonBox; the state value
        // itself is not examined.
        LinearLayout boxcall = (LinearLayout)context.getCallView().getActivity()
                .findViewById(ViewIds.stateCallButtonBox());
        ((ImageButton)boxcall.findViewById(ViewIds.dialpadButton())).setEnabled(false);
        ((ToggleButton)boxcall.findViewById(ViewIds.speakerToggle()))
                .setEnabled(false);
        ((ToggleButton)boxcall.findViewById(ViewIds.muteToggle()))
                .setEnabled(false);
        ((ToggleButton)boxcall.findViewById(ViewIds.holdToggle()))
                .setEnabled(false);
    }
    
    @Override
    public boolean isLocked(Context context) {
        try {
            // A failure to read the setting counts as locked.
            return ComUtil.getBooleanSettingForCall(context, PrefKeys.callLockKey);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public Dialog createDialog(Activity activity, CallLogRecord record, DialogHelper helper) {
    	// Looks up tariffs for the record's number with a null second argument, then shows them in
    	// a DealsDialog together with the record's duration and date.
    	ArrayList<HashMap<String,Object>> details = 
    			PhoneNumberTariff.getInstance(activity)
    				.getTariffs(record.getNumber(), null);
        return new DealsDialog(activity, record.getDuration(), details, record.getDate(), helper);
    }
    
    @Override
    public boolean shouldShowCall(Context context, CallLogRecord record) {
    	ArrayList<HashMap<String,Object>> details = 
    			PhoneNumberTariff.getInstance(context)
    				.getTariffs(record.getNumber(), null);
        // The call is shown only when its number has tariff data.
        return details != null;
    }

    @Override
    public BigDecimal calculateCharge(Context context, HashMap<String,Object> details, long beginDate, long endDate) {
        // The tariff helper computes the charge from one tariff entry and the call's begin and end
        // times.
        return PhoneNumberTariff.getInstance(context)
				.calculateCharge(details, beginDate, endDate);
    }
    
    @Override
    public void onPhoneStateChanged(Context context, final boolean enabled) {
        // Binds only to make one remote call. On connect it sends setOnCalling(enabled) and
        // unbinds; on disconnect it unbinds too. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        context.bindService(((ImsServiceResolver) SpitzApplication.getObject(1)).createServiceIntent(context), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.debug(TAG, "onServiceConnected(setOnCalling).");
		    	final IpphoneRemote remote = IpphoneRemote.IpphoneRemoteCallback.asInterface(service);
				// A RemoteException is logged, and the unbind below still runs.
				try {
					remote.setOnCalling(enabled);
				} catch (RemoteException re) {
					Logger.error(TAG, "Failed to setOnCalling. ", re);
				}
				context.unbindService(this);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.debug(TAG, "onServiceDisconnected(setOnCalling).");
				context.unbindService(this);
			}
        }, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onScreenStateChanged(Context context, boolean turnOn) {
        // Forwards the screen on/off flag as a broadcast using TestCallActivity's action and extra
        // names.
        context.sendBroadcast(new Intent(TestCallActivity.ACTION_SCREEN_STATE)
        	.putExtra(TestCallActivity.EXTRA_SCREEN_ON, turnOn));
    }

    @Override
    public void onCallRecordUpdated(CallLogRecord record, long phoneId, long defaultPhoneId) {
        // -1L means no phone id was given, so the default id is stored instead.
        if (phoneId != -1L) {
            record.setPhoneId(phoneId);
        } else {
            record.setPhoneId(defaultPhoneId);
        }
    }
    
    @Override
    public void onNumberDialed(Context context, String number) {
        OssUtil.saveDialedNumber(context, number);
    }
    
    @Override
    public boolean isBlockedNumber(Context context, String number) {
        return true;
    }
    
    @Override
    public boolean canCallOut(Context context, CallLogRecord record) {
        // Only outgoing records qualify, and only when their number is not a free-navi number in
        // the tariff data.
        return record.isOutgoing() && !isNumberSaved(context, record.getNumber());
    }
    
    public boolean isNumberSaved(Context context, String number) {
        return PhoneNumberTariff.getInstance(context).isFreeNaviNumber(number);
    }
    
    @Override
    public boolean isSupportedNumber(Context context, String number) {
        return PhoneNumberTariff.getInstance(context).isDetourNumber(number);
    }

    @Override
    public String getCallerLabel(Context context, long date) {
        // The pattern comes from resources; DateFormat formats a Long as epoch milliseconds.
        Format format = new SimpleDateFormat(context.getString(StringIds.callLogDateFormat()));
        String title = null;
        // Any formatting exception leaves the result null.
        try {
            title = format.format(date);
        } catch (Exception e) {
            /* Nothing to do. */
        }
        return title;
    }
    
    @Override
    public boolean isEmergencyNumber(String number) {
		// Only this exact literal returns true; every other value, null included, returns false.
		if ("#628*688266#".equals(number)) {
			return true;
		}
		"#628*33284#".equals(number);
		return false;
    }

    public String resolveDisplayName(Context context, String number) {
        return ContactHelper.resolveDisplayName(context, number);
    }
    
    @Override
    public String getAccountName(Context context) {
        return OssUtil.getAccountName(context);
    }

    @Override
    public Intent createBaseIntent(Context context) {
        // Keeps what the base class set and only changes the target component to CallService.
        Intent intent = super.createBaseIntent(context);
        intent.setClass(context, CallService.class);
        return intent;
    }

    @Override
    public Intent createDialIntent(Context context) {
        // Same redirection to CallService as createBaseIntent, applied to the dial intent.
        Intent intent = super.createDialIntent(context);
        intent.setClass(context, CallService.class);
        return intent;
    }

    @Override
    public Uri buildDialUri(String number, Context context) {
        return Uri.parse("tel:" + PhoneNumberFormat.stripNonDialChars(number));
    }
    
    /**
     * Opens the cancellation dialog when a broadcast with ossCancellationKey arrives. It starts
     * the activity from the context given at construction, not from the one passed to onReceive.
     */
    private class CancellationReceiver extends BroadcastReceiver {
        private Context hostContext;
        
        CancellationReceiver(Context scope) {
            super();
            hostContext = scope;
        }
        
        @Override
        public void onReceive(Context scope, Intent intent) {
            Logger.info(TAG, "Received Cancellation intetnt.");
            String action = intent.getAction();
            // The filter admits only that action, but a null or different action is still ignored
            // here.
            if (action == null || !ConfigKeys.ossCancellationKey.equals(action)) {
                return;
            }
            Intent startIntent = new Intent(hostContext, com.garrebex.voip.android.com050plus.setting.CancellationDialogActivity.class);
            hostContext.startActivity(startIntent);
        }
    }
    
    /**
     * Stores the new receiver in cancelReceiver so that the matching pause can unregister it from
     * the same activity.
     */
    private void registerCancellationReceiver(Context scope) {
        cancelReceiver = new CancellationReceiver(scope);
        scope.registerReceiver(cancelReceiver, new IntentFilter(ossCancellationKey));
    }
    
    private ServiceCode findScreenId(Class<? extends Object> sourceScreenClass) {
        return screenIdMap.get(sourceScreenClass);
    }
    
    /**
     * Errors from unregistering, such as a receiver never registered with this context, are
     * logged. The field is cleared either way, so later calls do nothing.
     */
    private void unregisterCancellationReceiver(Context scope) {
        if (cancelReceiver != null) {
            try {
                scope.unregisterReceiver(cancelReceiver);
            } catch (Exception ex) {
                Logger.error(TAG, scope.getClass().getSimpleName()+" unregister faild.", ex);
            }
            cancelReceiver = null;
        }
    }
    
    @Override
    public String getSubtitle(Context context) {
        return ComUtil.getStringSetting(context, "framework", 262147);
    }
    
    @Override
    public String toDisplayString(Object sourceScreen) {
        // Returns null for a null screen or a class absent from screenIdMap; otherwise returns the
        // ServiceCode's enum name, for example COM0101 for DialerFragment.
        if (sourceScreen == null) {
            return null;
        }
        ServiceCode code = findScreenId(sourceScreen.getClass());
        if (code != null) {
            return code.name();
        } else {
            return null;
        }
    }
    
    public void handleResumeMainActivity(Activity mainActivity, boolean fromDB) {
        Logger.info(TAG, "onResumeMainActivity");
        // Only top-level activities are handled; an activity with a parent activity is skipped.
        if (mainActivity.getParent() != null) {
            Logger.info(TAG, mainActivity.getClass().getSimpleName() + " is not parent.");
            return;
        }
        if (mainActivity instanceof VerifyCustomerInformationActivity) {
            Logger.info(TAG, "VerifyCustomerInformationActivity is do nothing.");
            return;
        }
        if (mainActivity instanceof CancellationDialogActivity) {
            Logger.info(TAG, "CancellationDialogActivity is do nothing.");
            return;
        }
        if (!OssUtil.isOssUsed(mainActivity)) {
            Logger.info(TAG, "onResumeMainActivity. Do nothing. UseOss is OFF.");
            return;
        }
        Logger.info(TAG, "hasNewCancellation:" + OssUtil.hasNewCancellation(mainActivity));
        // A new cancellation clears the stored preferences before the dialog is shown. Otherwise a
        // receiver is registered only when a contract state exists, so a cancellation broadcast
        // arriving while this activity is in front opens the dialog.
        if (OssUtil.hasNewCancellation(mainActivity)) {
            OssUtil.resetSharedPreferences(mainActivity);
            mainActivity.startActivity(new Intent(mainActivity, CancellationDialogActivity.class));
        } else {
            boolean hasContractState = fromDB ? 
            		OssUtil.hasContractState(mainActivity) :
                    OssUtil.hasContractState(mainActivity);
            if (hasContractState) {
                registerCancellationReceiver(mainActivity);
            }
        }
    }

    public void handlePauseMainActivity(Activity mainActivity) {
        Logger.info(TAG, "onPauseMainActivity");
        // Runs the same parent and verification-screen checks as the resume path, then drops any
        // registered receiver.
        if (mainActivity.getParent() != null) {
            Logger.info(TAG, mainActivity.getClass().getSimpleName() + " is not parent.");
            return;
        }
        if (mainActivity instanceof VerifyCustomerInformationActivity) {
            Logger.info(TAG, "VerifyCustomerInformationActivity is do nothing.");
            return;
        }
        unregisterCancellationReceiver(mainActivity);
    }

    @Override
    public String getDurationText(Activity activity, long duration) {
    	int second, minute, hour;
			// Always prints three two-digit fields, with hours not wrapped: 3,725,000 ms gives
			// "01:02:05" and 65,000 ms gives "00:01:05". One hundred hours or more prints three
			// hour digits.
			second = (int)((duration / 1000) % 60);
			minute = (int)(((duration / 1000) / 60) % 60);
			hour = (int)(((duration / 1000) / 60) / 60);
		return String.format("%02d:%02d:%02d",
    			hour, minute, second);
    }
    
    @Override
    public Class<?> getActivityClass() {
        return ConfirmPermissionActivity.class;
    }
    
    @Override
    public boolean isRoaming(Context context) {
        return OssUtil.isRoaming(context);
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
    	
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
        // Any Throwable from the pause handling is swallowed, so this lifecycle callback never
        // passes it on.
        try {
            handlePauseMainActivity(activity);
        } catch (Throwable t) {
        	
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Runs the resume-side check with fromDB false when an activity stops, swallowing any
        // Throwable.
        try {
            handleResumeMainActivity(activity, false);
        } catch (Throwable t) {
        	
        }
    }
    
    @Override
    public Calendar getCallDate(Context context, Calendar date) {
        return OssUtil.applyOffsetToCalendar(context, date);
    }
    
    @Override
    public void onStart(Context context) {
        context.startActivity(new Intent(context, WelcomeActivity.class));
    }

    @Override
    public void placeCall(Context context, CallControl control, SipAddress sipAddress, SipRequest request) {
        // The record is timestamped now; dialCall then fills its number and cached name from the
        // request headers.
        CallLogRecord record = new CallLogRecord(3);
        record.setDate(System.currentTimeMillis());
        dialCall(context, control, sipAddress, record, request);
        CallLogRecord pushRecord;
        // With push calls enabled, an existing push record for the same number gets the resolved
        // name and is written back, and the call-ended event is sent. A new record is saved only
        // when push calls are off or no push record was found.
        if (PushCallUtils.isPushCallEnabled(context)) {
            pushRecord = PushCallUtils.getLatestPushCallRecord(context, record.getNumber());
            if (pushRecord != null) {
                pushRecord.setCachedName(record.getCachedName());
                ((CallLogGateway) ObjectCache.get(8)).insertCallLog(context, pushRecord);
            } else {
                Logger.warn(TAG, "Failed to update push call record: Cannot find " + record.getNumber() + " in DB.");
            }
            PushCallUtils.sendWithTiming(context, SystemEvent.CALL_ENDED.name());
        } else {
            pushRecord = null;
        }
        // Without a matching push call record, a new entry is written
        if (pushRecord == null) {
            ((CallLogGateway) ObjectCache.get(8)).saveCallLog(context, record);
        }
        // After saving, the missed-call notification is updated and the push state store is
        // updated with false and this record's type.
        NotificationUtil.onMissedCall(context);
        ((BaseComApplication) context.getApplicationContext()).getPushStateStore()
                .update(false, record.getType());
    }
    
    @Override
    public void dialCall(Context context, CallControl control, SipAddress sipAddress, CallLogRecord record, SipRequest request) {
        // Three headers are read by numeric id and turned into strings, keeping null for an absent
        // header. A privacy value of exactly "id", ignoring surrounding spaces, is passed to the
        // name resolver as true.
        String pai = java.util.Objects.toString(request.getFirstHeader(201719847), null);
        String from = java.util.Objects.toString(request.getFirstHeader(50724889), null);
        String privacy = java.util.Objects.toString(request.getFirstHeader(262196), null);
        String displayNamePart = CallerNameResolver.resolveCallerName(pai, from,
            (privacy != null) && ("id".equals(privacy.trim())));
        Logger.verbose(TAG, "resolving caller,pai=[" + pai + "],from=[" + from + "],privacy=[" + privacy + "],display=[" + displayNamePart + "]");
        String number = null;
        String displayName = null;
        // Marker prefixes from the resolver become negative number strings with a resource name:
        // anonymous gives "-2", coin line "-3", and interaction and unavailable both "-1". A valid
        // number gets a contact name when one exists. Anything else falls back to the SIP
        // address's user part with no name. A null result leaves both number and name null.
        if (displayNamePart != null) {
            if (displayNamePart.startsWith("RESOLVE_ANONYMOUS")) {
                number = "-2";
                displayName = context.getText(StringIds.callerAnonymous()).toString();
            } else if (displayNamePart.startsWith("RESOLVE_COINLINE")) {
                number = "-3";
                displayName = context.getText(StringIds.callerCoinLine()).toString();
            } else if (displayNamePart.startsWith("RESOLVE_INTERACTION")) {
                number = "-1";
                displayName = context.getText(StringIds.callerInteraction()).toString();
            } else if (displayNamePart.startsWith("RESOLVE_UNAVAILABLE")) {
                number = "-1";
                displayName = context.getText(StringIds.callerUnavailable()).toString();
            } else if (PhoneNumberFormat.isValidNumber(displayNamePart)) {
                number = displayNamePart;
                String display = resolveDisplayName(context, number);
                if (display != null) {
                    displayName = display;
                }
            } else {
                number = ((SipUri) sipAddress.getUri()).getUser();
            }
        }
        record.setNumber(number);
        record.setCachedName(displayName);
        Logger.verbose(TAG, "resolving caller,number=[" + number + "],display=[" + displayName + "]");
    }
    
    @Override
    public void onCallCreated(Context context) {
		// Does nothing unless OSS is in use. A pending Timing-A broadcast is sent only while no
		// new cancellation exists, and the flag is cleared before sending so the broadcast goes
		// out once.
		if (!OssUtil.isOssUsed(context)) {
			Logger.info(TAG, "onDestroyCallActivity. Do nothing. UseOss is OFF.");
			return;
		}
		// send pending Timing-A
		if (!OssUtil.hasNewCancellation(context) && OssUtil.hasPendingTimingA(context)) {
			Logger.debug(TAG, "Send pendinged Timing-A.");
			OssUtil.setPendingTimingA(context, false);
			OssUtil.sendOssBroadcast(context);
		}
    }
    
    @Override
    public String buildCallTitle(Context context, boolean incoming, int reason, String specific) {
        Logger.info(TAG, "resolveCauseText: cause=[" + reason + "], resaon=[" + specific + "]");
        // Checked first: 487 with either cancel reason, and 480 on outgoing calls, both read as
        // cancelled. Example: an incoming 480 skips this and later maps to sipError480, and a 487
        // with another reason maps to sipError487.
        if (reason == 487 && ("normalCancelDone".equals(specific) || "PendingCancelDone".equals(specific))) {
            return context.getString(StringIds.callCancelled());
        } else if (!incoming && reason == 480) {
        	return context.getString(StringIds.callCancelled());
        }
        // Zero and negative values are local causes. -99 shares -4's text and -2 shares -5's; any
        // other non-positive value, such as -1, gets the generic local text.
        if (reason <= 0) {
            String title;
            switch (reason) {
                case 0:
                    title = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.causeNone());
                    break;
                case -3:
                    title = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.causeMinus3());
                    break;
                case -4:
                case -99:
                    title = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.causeMinus4());
                    break;
                case -5:
                case -2:
                    title = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.causeMinus5());
                    break;
                case -6:
                    title = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.causeMinus6());
                    break;
                default:
                    title = context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.causeOtherLocal());
                    break;
            }
            Logger.info(TAG, "SIP-IF/Call: " + title);
            return title;
        }
        // Positive codes matched by neither switch, such as 503, are formatted into the generic
        // message with the code as the argument.
        switch (reason) {
            case 486:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError486());
            case 487:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError487());
            case 600:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError600());
            case 603:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError603());
            default:
                break;
        }
        switch (reason) {
            case 404:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError404());
            case 410:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError410());
            case 480:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError480());
            case 500:
                return context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipError500());
            default:
                break;
        }
        return MessageFormat.format(context.getString(com.altaria.android.ims.call.ResourceIds.StringIds.sipErrorMessageId()), new Object[] { reason });
    }
    
    @Override
    public String getChannelId(Context context) {
    	// Try to get the telephone manager.
    	TelephonyManager manager = (TelephonyManager)context
    			.getSystemService(Context.TELEPHONY_SERVICE);
    	// No telephony service gives null. getSimOperator returns the SIM's MCC and MNC digits,
    	// which the tariff helper maps to a carrier id.
    	if (manager == null) {
    		return null;
    	}
    	// Get the sim operator if not found, return null.
    	String operator = manager.getSimOperator();
    	return PhoneNumberTariff.getInstance(context)
    			.getCarrierIdFromSim(operator);
    }
    
    /**
     * Same split and argument layout as getContactName, but with the duration format strings.
     */
    @Override
    public String formatCallTime(Context context, long duration) {
    	// With hour 0, the short pattern still gets "0" as its first argument; 3,725,000 ms gives
    	// "01", "02", "05" for the long pattern.
    	int second, minute, hour;
			second = (int)((duration / 1000) % 60);
			minute = (int)(((duration / 1000) / 60) % 60);
			hour = (int)(((duration / 1000) / 60) / 60);
			if(hour > 0){
				return MessageFormat.format(context.getText(StringIds.durationFormatLong()).toString(), String.format("%02d", hour),
    					String.format("%02d", minute), String.format("%02d", second));
			}else{
				return MessageFormat.format(context.getText(StringIds.durationFormatShort()).toString(), "0",
    					String.format("%02d", minute), String.format("%02d", second));
			}
    }

}
