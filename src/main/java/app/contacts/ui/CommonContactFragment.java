/*
 * Hosts a three-tab contact screen (contacts, recents, groups). Subclasses supply each tab's
 * content through the create methods, and showFragment swaps it into a child container.
 * onViewCreated wires the radio group and checks the contacts tab. When push calling is enabled,
 * onResume starts network monitoring. It also asks for the contacts permission when the subclass
 * reports no contact fragment and no result is recorded yet, then rebuilds the checked tab. The
 * permission callback and the network listener write fields that isAvailable reads later. Child
 * ContactListFragments get this fragment as their availability source when they attach.
 */
package app.contacts.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import app.util.Logger;
import app.util.NetworkActions;

import java.util.Map;

import pcall.network.NetworkMonitor;

import app.call.CallingStateMonitor;

import carrier.AppPermissions;

import com.garrebex.voip.android.client.push.call.PushCallUtils;

import ims.ui.BaseMenuFragment;

import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

import account.AccountResolver;

public abstract class CommonContactFragment extends BaseMenuFragment implements
        RadioGroup.OnCheckedChangeListener, CallingStateMonitor.Availability, AppPermissions {

    /**
     * Last state reported by the network listener. It stays null until the first report, so
     * isConnected is false until then.
     */
    private NetworkMonitor.ConnectionState connectionState;
    /**
     * Set in onCreate. isAvailable and isSuppressed dereference it, so they rely on onCreate
     * having run.
     */
    private CallingStateMonitor contactHelper;
    private NetworkMonitor statusMonitor;
    /**
     * Set either from hasContactPermission or from the launcher's result map.
     */
    private boolean contactPermissionGranted = false;

    /**
     * Set only when a permission result arrives, and cleared in onDestroy. While it is true,
     * onResume skips the permission check, so a denied request is not repeated on every resume.
     */
    private boolean permissionRequested = false;

    /**
     * Registered as a field initializer, which meets the rule that result launchers are registered
     * before the fragment starts. The result counts as granted only when every requested
     * permission is true.
     */
    private final ActivityResultLauncher<String[]> contactPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {
                    contactPermissionGranted = NetworkActions.allGranted(isGranted);
                    Logger.warn(CommonContactFragment.class.getSimpleName(), "contactPermissionCheckLauncher isGranted: " + contactPermissionGranted);
                    permissionRequested = true;
                    // Runs after both grant and denial, so the contacts content is shown whatever
                    // the outcome.
                    updateContactList();
                }
            });

    /**
     * Replaces the child container with a new contacts fragment, whichever tab is checked. A null
     * from the subclass leaves the current child in place.
     */
    private void updateContactList() {
        Fragment fragment = createContactsFragment();
        if (fragment == null) {
            Logger.warn(CommonContactFragment.class.getSimpleName(), "updateContactList: fragment is null.");
            return;
        }
        showFragment(fragment);
    }

    /**
     * Rebuilds the content for the checked tab. If no tab id matches, or the factory returns null,
     * nothing changes. Otherwise the child back stack is emptied before the replace.
     */
    private void updateFragment() {
        int id = ((RadioGroup) findView(ViewIds.contactTabGroup()))
                .getCheckedRadioButtonId();
        Fragment fragment = null;
        if (id == ViewIds.contactsTab()) {
            fragment = createContactsFragment();
        }

        if (id == ViewIds.recentsTab()) {
            fragment = createRecentsFragment();
        }
        if (id == ViewIds.groupsTab()) {
            fragment = createGroupsFragment();
        }
        if (fragment == null) {
            Logger.warn(CommonContactFragment.class.getSimpleName(), "updateFragment: fragment is null.");
            return;
        }
        // popBackStackImmediate returns false once the stack is empty, which ends the loop. It
        // throws IllegalStateException after the manager has saved state; that is ignored so the
        // replace below still runs.
        try {
            while (getChildFragmentManager().popBackStackImmediate());
        } catch (IllegalStateException e) {
            // ignore
        }
        showFragment(fragment);
    }

    private void checkContactPermission() {
        Logger.debug(CommonContactFragment.class.getSimpleName(), "checkPermissionContactsGranted: start");
        // A granted permission skips the request and shows contacts directly, without setting
        // permissionRequested.
        contactPermissionGranted = hasContactPermission(getActivity());
        if (contactPermissionGranted) {
            updateContactList();
            return;
        }
        // The rationale case is only logged; the request is launched either way.
        if (NetworkActions.shouldShowRationale(getActivity(), CONTACT_PERMISSIONS)) {
            Logger.warn(CommonContactFragment.class.getSimpleName(), "shouldShowRequestPermissionRationale");
        }
        contactPermissionLauncher.launch(CONTACT_PERMISSIONS);
    }

    /**
     * Static, so code without an instance can check the same CONTACT_PERMISSIONS set inherited
     * from AppPermissions.
     */
    public static boolean hasContactPermission(Context context) {
        return NetworkActions.hasPermissions(context, CONTACT_PERMISSIONS);
    }

    private boolean isConnected() {
        return connectionState == NetworkMonitor.ConnectionState.CONNECTED;
    }

    protected abstract boolean hasContactFragment();

    /**
     * With push calling enabled, availability needs a CONNECTED network, a registered account and
     * an idle phone, checked in that order. Otherwise it reduces to whether the monitor reports an
     * active call.
     */
    @Override
    public boolean isAvailable() {
        if (PushCallUtils.isPushCallEnabled(getActivity())) {
            if (!isConnected()) {
                return false;
            }
            if (!AccountResolver.isRegistered(getActivity())) {
                return false;
            }
            return contactHelper.isPhoneIdle();
        }
        return contactHelper.isCallActive();
    }

    @Override
    public boolean isSuppressed() {
        return contactHelper.isDeviceCallActive();

    }

    @Override
    public void onAttach(Context v) {
        super.onAttach(v);

        // Each ContactListFragment attached as a child is given this
        // fragment as its availability source, including children the manager recreates.
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof ContactListFragment) {
                    ((ContactListFragment) fragment).setPermissionChecker(CommonContactFragment.this);
                }
            }
        });
    }

    /**
     * Uses the same tab-to-factory mapping as updateFragment, but leaves the back stack as it is
     * before replacing.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        Fragment fragment = null;
        if (checkId == ViewIds.contactsTab()) {
            fragment = createContactsFragment();
        }

        else if (checkId == ViewIds.recentsTab()) {
            fragment = createRecentsFragment();
        }

        else if (checkId == ViewIds.groupsTab()) {
            fragment = createGroupsFragment();
        }

        if (fragment == null) {
            Logger.warn(CommonContactFragment.class.getSimpleName(), "onCheckedChanged: fragment is null.");
            return;
        }
        showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        contactHelper = CallingStateMonitor.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Inflated with a null parent, so the root's layout params are not resolved against a
        // container.
        View view = layoutInflater.inflate(LayoutIds.commonContactFragment(), null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Allows a new permission request after destruction.
        permissionRequested = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // connectionState keeps its last value while paused and is refreshed once monitoring
        // restarts in onResume.
        if (PushCallUtils.isPushCallEnabled(getActivity())) {
            statusMonitor.stopMonitoring();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PushCallUtils.isPushCallEnabled(getActivity())) {
            // The monitor is created once and reused across resumes. Both callbacks just store the
            // reported state for isConnected.
            if (statusMonitor == null) {
                statusMonitor = new NetworkMonitor(getActivity(), new NetworkMonitor.Listener() {
                    @Override
                    public void onNetworkStateChanged(NetworkMonitor.ConnectionState state) {
                        connectionState = state;
                    }

                    @Override
                    public void onCurrentNetworkState(NetworkMonitor.ConnectionState state) {
                        connectionState = state;
                    }
                });
            }
            statusMonitor.startMonitoring();
        }
        // Ask for the contacts permission only once per fragment lifetime
        if (!hasContactFragment()) {
            // Subclasses that return true from hasContactFragment never trigger the request here.
            if (!permissionRequested) {
                checkContactPermission();
            }
        }
        // Runs on every resume, including right after checkContactPermission may already have
        // shown contacts, so the checked tab's fragment is recreated each time.
        updateFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        // Selecting 'Contacts' tab
        ((RadioGroup) findView(ViewIds.contactTabGroup()))
                .setOnCheckedChangeListener(this);
        ((RadioButton) findView(ViewIds.contactsTab()))
                .setChecked(true);
    }

    protected abstract Fragment createContactsFragment(); // Create Contacts Fragment

    protected abstract Fragment createRecentsFragment(); // Create Recent Fragment

    /**
     * Each factory may return null, in which case the callers log a warning and keep the current
     * child.
     */
    protected abstract Fragment createGroupsFragment();

    /**
     * commitAllowingStateLoss lets a replace issued after state is saved, such as one from the
     * permission callback, go through without throwing. Such a change can be lost on restore.
     */
    protected void showFragment(Fragment fragment) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(ViewIds.contactFragmentContainer(), fragment);
        ft.commitAllowingStateLoss();
    }
}
