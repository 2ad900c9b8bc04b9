/*
 * Extends the common dialer so child dial pads report dials and number changes here, swaps between
 * skin and plain dial pads when that setting changes, and watches typed numbers for a
 * twelve-character code. The code is logPassword, read in onCreate, formatted with a four-digit
 * value derived from the current year and month; a match enables logging, schedules its timeout
 * and opens the send-log screen. The listener registered in onAttach wires each DialPadFragment
 * attached to the child fragment manager.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.SendLogActivity;

import app.dialer.BaseDialerFragment;
import app.dialpad.skin.DialPadFragment;
import app.dialpad.skin.FakeDialFragment;
import app.dialpad.skin.SkinDialFragment;
import app.outgoingcall.OutgoingCallUtils;
import app.util.Logger;

import carrier.AppPermissions;
import dialer.CommonDialerFragment;
import ims.settings.SettingsDatabase;
import oss.OssUtil;

import java.util.Calendar;

public class DialerFragment extends CommonDialerFragment
        implements DialPadFragment.DialListener, AppPermissions {

    private boolean skinDialEnabled;
    private static Uri logUri;

    private String logPassword = null;

    /**
     * Takes the two-digit year and 1-based month, computes (year*12+month) times 3003 (3*7*11*13)
     * times month, and keeps the last four digits; the largest product, 43,243,200, still fits in
     * an int.
     */
    private static String buildMonthlyPassword() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) % 100;
        int month = cal.get(Calendar.MONTH) + 1; // 0 base
        int val = (year * 12 + month) * 3 * 7 * 11 * 13;
        val *= month;
        val %= 10000;
        StringBuilder buf = new StringBuilder();
        // Left-pads to four characters; for example, a value of 42 becomes "0042".
        for (int i = Integer.toString(val).length(); i < 4; i++) {
            buf.append('0');
        }
        buf.append(Integer.toString(val));
        return buf.toString();
    }

    public static void setLogUri(Uri uri) {
        logUri = uri;
    }

    private void openSendLog() {
        Intent intent = new Intent(getActivity(), SendLogActivity.class);
        startActivity(intent);
        // Clears the typed code from the dial pad after the send-log screen is launched.
        getDialerFragment().clearNumber();
    }

    @Override
    public void onDial(String phoneNumber) {
        super.onDial(phoneNumber);
        // Sets the outgoing-call-by-app flag after the base class has handled the dial.
        OutgoingCallUtils.setActionCallByApp(getActivity(), true);
    }

    @Override
    public void onNumberChanged(String numbers) {
        if (TextUtils.isEmpty(numbers) == false) {
            // Only an entry of exactly twelve characters is compared, so partial input never
            // matches.
            if (12 == numbers.length()) {
                String pass = String.format(logPassword, buildMonthlyPassword());
                if (pass.equals(numbers)) {
                    LogEnableReceiver.setLogEnabled(getActivity(), true);
                    LogEnableReceiver.scheduleTimeout(getActivity());
                    openSendLog();
                }
            }
        }
    }

    @Override
    public void onNumberSelected(String number, String name, long id) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentManager childFragmentManager = getChildFragmentManager();
        childFragmentManager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager,
                    @NonNull Fragment fragment) {
                Logger.verbose("DialerFragment", "onAttachFragment : " + fragment);
                if (fragment instanceof DialPadFragment) {
                    ((DialPadFragment) fragment).setDialListener(DialerFragment.this);
                    ((BaseDialerFragment) fragment).setCallListener(DialerFragment.this);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored inverted, so the first onResume always sees a mismatch and installs a dial pad
        // fragment.
        skinDialEnabled = !OssUtil.isSkinDialEnabled(getActivity());
        logPassword = SettingsDatabase.decodeValue(
                getString(R.string.defval_log_enable_pw));
    }

    @Override
    public void onResume() {
        // Replace FakeDialFragment or SkinDialFragment
        if (skinDialEnabled != OssUtil.isSkinDialEnabled(getActivity())) {
            skinDialEnabled = OssUtil.isSkinDialEnabled(getActivity());
            setDialerFragment(skinDialEnabled ? new SkinDialFragment() : new FakeDialFragment());
        }
        super.onResume();
    }

    public void onTabChanged(String tabId) {
        Logger.debug("DialerFragment", "onTabChanged: tabId=[" + tabId + "]");
    }
}
