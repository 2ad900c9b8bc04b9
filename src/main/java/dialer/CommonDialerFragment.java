/*
 * Abstract host fragment that places a child dialer in its container, tells that child whether
 * dialing and the microphone are allowed, and starts the calls it reports. A CallingStateMonitor
 * listener and, while push calling is enabled, a NetworkMonitor listener both refresh the child's
 * buttons; the network listener also stores the latest connection state. Subclasses must call
 * setDialerFragment before numbers or network reports arrive, and onViewCreated must run before
 * the calling monitor is used.
 */
package dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.call.CallingStateMonitor;
import app.call.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.dialer.BaseDialerFragment;
import app.util.AppUtils;
import app.util.Logger;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;

import ims.ui.BaseMenuFragment;

import pcall.network.NetworkMonitor;

import account.AccountResolver;

public abstract class CommonDialerFragment extends BaseMenuFragment implements ImsActions, BaseDialerFragment.CallListener {

    private final static String TAG = "CommonDialerFragment";
    private BaseDialerFragment dialerFragment;
    private String phoneName;
    private String phoneNumber;
    private long callId;
    private NetworkMonitor connectionMonitor;
    private NetworkMonitor.ConnectionState connectionState;
    private CallingStateMonitor callingStateMonitor;
    private CallServiceResolver service;

    public BaseDialerFragment getDialerFragment() {
        return dialerFragment;
    }

    private boolean isConnected() {
        return (connectionState == NetworkMonitor.ConnectionState.CONNECTED);
    }

    /**
     * With push calling on, dialing needs a CONNECTED network, a ready account and an idle phone.
     * For example, before any network report connectionState is null, so this returns false. With
     * push calling off, it simply mirrors isCallActive.
     */
    @Override
    public boolean isDialAllowed() {
        if (PushCallUtils.isPushCallEnabled(getActivity())) {
            if (!isConnected()
                    || !AccountResolver.isAccountReady(getActivity())) {
                return false;
            }
            return callingStateMonitor.isPhoneIdle();
        } else {
            return callingStateMonitor.isCallActive();
        }
    }

    @Override
    public boolean isMicAllowed() {
        return callingStateMonitor.isDeviceCallActive();
    }

    @Override
    public void onCall(String number, String name, long id) {
        phoneNumber = number;
        phoneName = name;
        callId = id;
        // The number is passed as a tel: URI, which is the data CallActivity receives with the IMS
        // call action.
        Uri extraData = Uri.parse("tel:" + number);
        Intent intent = new Intent(ImsActions.ACTION_IMS_CALL, extraData, getActivity(), CallActivity.class);
        startCallWithExtras(intent);
        dialerFragment.clearNumber();
    }

    /**
     * Hands the number to the platform's ACTION_CALL handler and bypasses startCallWithExtras, so
     * no phone state is sent and no name or id extras are added.
     */
    @Override
    public void onDial(String number) {
        Uri extras = Uri.parse("tel:" + number);
        Intent intent = new Intent(Intent.ACTION_CALL, extras);
        AppUtils.startActivitySafely(getActivity(), intent);
        dialerFragment.clearNumber();
    }

    @Override
    public void onSend(String number) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        service = (CallServiceResolver) SpitzApplication.getObject(2);
        PhoneNumberFormat.init(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        return inflater.inflate(ResourceIds.LayoutIds.getDialerLayout(), null);
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        callingStateMonitor.unregisterListener(callingStateListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is dropped here only when the host is finishing; otherwise it stays
        // registered until onDestroyView.
        if (isHostFinishing())
            callingStateMonitor.unregisterListener(callingStateListener);
        if (PushCallUtils.isPushCallEnabled(getActivity()))
            connectionMonitor.stopMonitoring();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume on every resume and reports this fragment's display string to
        // the resolver.
        service.onNumberDialed(getActivity(), service.toDisplayString(this));
        super.onResume();
        if (PushCallUtils.isPushCallEnabled(getActivity())) {
            // Created once and reused across resumes. Both callbacks store the state and refresh
            // the child's buttons, which assumes setDialerFragment has already run.
            if (connectionMonitor == null) {
                connectionMonitor = new NetworkMonitor(getActivity(),
                        new NetworkMonitor.Listener() {
                            @Override
                            public void onNetworkStateChanged(NetworkMonitor.ConnectionState state) {
                                connectionState = state;
                                dialerFragment.updateButtons();
                            }

                            @Override
                            public void onCurrentNetworkState(NetworkMonitor.ConnectionState state) {
                                connectionState = state;
                                dialerFragment.updateButtons();
                            }
                        }
                );
            }
            connectionMonitor.startMonitoring();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.debug(TAG, "onViewCreated");
        // The calling monitor is first assigned here, so isDialAllowed, isMicAllowed, onPause and
        // onDestroyView depend on this having run.
        callingStateMonitor = CallingStateMonitor.getInstance();
        callingStateMonitor.registerListener(callingStateListener);
    }

    protected void setDialerFragment(BaseDialerFragment fragment) {
        Logger.info(TAG, "setDialerFragment");
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // commit schedules the replacement, but the field below is set at once, so
        // getDialerFragment returns the new child before the transaction executes.
        ft.replace(ResourceIds.ViewIds.getFragmentContainer(), fragment);
        ft.commit();
        dialerFragment = fragment;
    }

    protected void startCallWithExtras(Intent intent) {
        // Reports the phone state before the activity starts; onDial does not go through this
        // path.
        service.sendPhoneState(getActivity(), true);
        // A null name or an id of -1 leaves that extra out, so CallActivity sees only the values
        // onCall supplied.
        if (phoneName != null)
            intent.putExtra("phone.name", phoneName);
        if (callId != -1)
            intent.putExtra("phone.id", callId);
        startActivity(intent);
    }

    /**
     * Held in a final field so the same instance can later be unregistered. Each callback skips
     * the refresh while no child fragment is set.
     */
    private final CallingStateMonitor.CallStateListener callingStateListener = new CallingStateMonitor.CallStateListener() {
        @Override
        public void onDeviceCallActiveChanged(boolean isActive) {
            Logger.debug(TAG, "CallingStateMonitor.onCallActiveChanged. active=[" + isActive + "]");
            if (dialerFragment != null)
                dialerFragment.updateButtons();
        }

        @Override
        public void onCallActiveChanged(boolean isCallable) {
            Logger.debug(TAG, "CallingStateMonitor.onChanged. callable=[" + isCallable + "]");
            if (dialerFragment != null)
                dialerFragment.updateButtons();
        }

        @Override
        public void onUnregisteringChanged(boolean isUnregistering) {

        }
    };
}
