/*
 * Shows the call log as a list with two radio-button tabs, recent and missed, each backed by its
 * own CallLogBase adapter built in onViewCreated and filled row by row through CallLogViewBinder.
 * Tab changes flow from the RadioGroup listener or checkTab into onTabChanged, which activates one
 * adapter, installs it as the list adapter and asks both to reload. currentTab records the shown
 * tab and decides what context-menu actions, row clicks and deletes act on. onResume registers a
 * call-state listener, reapplies the tab and reads a stored timestamp; onPause undoes the listener
 * and adapter activity and writes the current time. Subclasses can replace the adapters, row
 * binder, delete and detail screens and call service through the protected factory methods.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garrebex.voip.android.client.MergedCallLogLoader;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallLogUris;
import app.call.ContactHelper;
import app.call.PhoneNumberFormat;
import app.call.SettingStore;
import app.call.resolver.CallServiceResolver;
import app.device.ObjectCache;
import app.util.AppUtils;
import app.util.Logger;
import carrier.AppPermissions;
import ims.ui.BaseSettingsFragment;

public class BaseCallLogFragment extends BaseSettingsFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Group id shared by every item this class adds, in both the context menu and the options
     * menu; onContextItemSelected ignores items from any other group.
     */
    private static final int CTX_EVENT = 200;
    private static final int CTX_ADD = 5;
    private static final int CTX_CALL = 3;
    private static final int CTX_DELETE = 4;
    private static final int EMPTY_STATE_ALL = 3;
    private static final int EMPTY_STATE_RECENTS = 2;
    private static final int MENU_DELETE = 2;
    private static final int TAB_MISSED = 2;
    /**
     * The tab values 1 and 2 are also passed to createAdapter as the call type and sent as the
     * CURRENT_TAB extra, so they must stay in step with whatever reads them there.
     */
    private static final int TAB_RECENT = 1;
    private static final String TAG = "BaseCallLogFragment";
    protected CallLogBase recentAdapter;
    protected CallLogBase missedAdapter;
    protected ContactHelper contactResolver;
    protected int currentTab;
    private app.call.CallingStateMonitor callingNotifier;
    private CallingStateMonitor callingStateMonitor;
    private boolean firstResume;
    /**
     * Mirrors the stored pause time: onPause writes it to timestampStore and onResume reloads it
     * from there, so it survives a new fragment instance.
     */
    private long lastPauseTime;
    private int emptyState;
    @SuppressWarnings({"unused"})
    protected SharedPreferences sharedPrefs;
    private SettingStore timestampStore;

    /**
     * Copies each precomputed field of a CallItem into the matching views of one row; it does no
     * lookups of its own, so every value must be ready on the item before binding.
     */
    public class CallLogViewBinder implements CallLogBase.ItemListener {
        protected CallLogViewBinder() {
        }

        @Override
        public void onItemBound(View parent, CallLogBase.CallItem item) {
            LinearLayout itemRoot = (LinearLayout) parent.findViewById(ResourceIds.ViewIds.itemRootId());
            TextView name = (TextView) parent.findViewById(ResourceIds.ViewIds.nameId());
            TextView subtitle = (TextView) parent.findViewById(ResourceIds.ViewIds.subtitleId());
            TextView typeLabel = (TextView) parent.findViewById(ResourceIds.ViewIds.typeLabelId());
            TextView date = (TextView) parent.findViewById(ResourceIds.ViewIds.dateId());
            TextView dateHeader = (TextView) parent.findViewById(ResourceIds.ViewIds.dateHeaderId());
            TextView duration = (TextView) parent.findViewById(ResourceIds.ViewIds.durationId());
            ImageView typeIcon = (ImageView) parent.findViewById(ResourceIds.ViewIds.typeIconId());
            ImageView photo = (ImageView) parent.findViewById(ResourceIds.ViewIds.photoId());
            typeIcon.setImageResource(item.typeIconRes);
            itemRoot.setVisibility(item.typeIconVisibility);
            name.setTextColor(item.typeIconTint);
            subtitle.setTextColor(item.typeIconTint);
            typeLabel.setTextColor(item.typeIconTint);
            name.setText(item.displayName);
            subtitle.setText(item.subtitle);
            subtitle.setVisibility(item.nameVisibility);
            photo.setImageBitmap(item.photo);
            // Keeps a handle to the row's photo view on the item, so whoever later sets
            // item.photoView's image changes the row currently showing that item.
            item.photoView = photo;
            typeLabel.setText(item.typeLabel);
            date.setText(item.dateText);
            duration.setText(item.durationText);
            dateHeader.setText(item.dateHeader);
            dateHeader.setVisibility(item.dateHeaderVisibility);
        }
    }

    /**
     * Only a change in call-active state matters here: it makes both adapters redraw their rows,
     * while the device and unregistering callbacks do nothing.
     */
    private class CallingStateMonitor implements app.call.CallingStateMonitor.CallStateListener {
        private CallingStateMonitor() {
        }

        @Override
        public void onCallActiveChanged(boolean callable) {
            Logger.verbose(BaseCallLogFragment.TAG, "CallingStateMonitor.onChanged. callable=[" + callable + "]");
            BaseCallLogFragment.this.refreshAdapters();
        }

        @Override
        public void onDeviceCallActiveChanged(boolean callable) {
        }

        @Override
        public void onUnregisteringChanged(boolean callable) {
        }
    }

    /**
     * Starts on the recent tab with empty state 3; firstResume makes the first onResume check the
     * tab button instead of only reactivating an adapter.
     */
    public BaseCallLogFragment() {
        this.lastPauseTime = 0;
        this.firstResume = true;
        this.currentTab = TAB_RECENT;
        this.emptyState = EMPTY_STATE_ALL;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflating with a null root means the layout params of the layout's root element are not
        // applied.
        View view = inflater.inflate(ResourceIds.LayoutIds.callLogFragmentLayout(), null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.info(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Both adapters use the same row layout and differ only in the call type given, 1 for
        // recent and 2 for missed.
        this.recentAdapter = createAdapter(getActivity(), ResourceIds.LayoutIds.callLogRowLayout(), TAB_RECENT);
        this.missedAdapter = createAdapter(getActivity(), ResourceIds.LayoutIds.callLogRowLayout(), TAB_MISSED);
        this.recentAdapter.setItemListener(createRowBinder());
        this.missedAdapter.setItemListener(createRowBinder());
        getListView().setOnCreateContextMenuListener(this);
        ((RadioGroup) findView(ResourceIds.ViewIds.tabGroupId())).clearCheck();
        ((RadioGroup) findView(ResourceIds.ViewIds.tabGroupId())).setOnCheckedChangeListener(this);
        this.sharedPrefs = getPrefs("sp31", 0);
        // Reset so that a view recreated after onDestroyView reapplies the tab on its next resume.
        this.firstResume = true;
    }

    @Override
    public void onDestroyView() {
        Logger.info(TAG, "onDestroyView");
        // Adapters are released before the base class tears down the view they are attached to.
        this.recentAdapter.release();
        this.missedAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The options menu item is handled in onMenuItemSelected by its item id MENU_DELETE.
        menu.add(CTX_EVENT, MENU_DELETE, 0, ResourceIds.StringIds.deleteLogsTitle()).setIcon(
                android.R.drawable.ic_menu_edit);
        super.onCreateMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate");
        PhoneNumberFormat.init(getActivity());
        // Done in onCreate so the listener, timestamp store and contact helper exist before
        // onResume and onPause use them.
        this.callingNotifier = app.call.CallingStateMonitor.getInstance();
        this.callingStateMonitor = new CallingStateMonitor();
        this.timestampStore = new SettingStore(getActivity(), "spitz.call", 1);
        this.contactResolver = new ContactHelper(getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        CallLogBase.CallItem item;
        long id = getContextItemId(menuInfo);
        // A menuInfo that is not an AdapterContextMenuInfo gives -1, and then no items are added
        // and the base class is not called either.
        if (id == -1) {
            return;
        }
        // Both tabs build the same menu apart from the call title: call and add-contact only when
        // the item can be called, add-contact only when it has no contact, and delete always.
        switch (this.currentTab) {
            case TAB_RECENT /*1*/:
                item = this.recentAdapter.getItem(id);
                if (item.canCall) {
                    menu.add(CTX_EVENT, CTX_CALL, 0,  ResourceIds.StringIds.callRecentTitle());
                    if (!item.hasContact) {
                        menu.add(CTX_EVENT, CTX_ADD, 0,  ResourceIds.StringIds.addContactTitle());
                    }
                }
                menu.add(CTX_EVENT, CTX_DELETE, 0,  ResourceIds.StringIds.deleteTitle());
                menu.setHeaderTitle(item.displayName);
                break;
            case TAB_MISSED /*2*/:
                item = this.missedAdapter.getItem(id);
                if (item.canCall) {
                    menu.add(CTX_EVENT, CTX_CALL, 0,  ResourceIds.StringIds.callMissedTitle());
                    if (!item.hasContact) {
                        menu.add(CTX_EVENT, CTX_ADD, 0,  ResourceIds.StringIds.addContactTitle());
                    }
                }
                menu.add(CTX_EVENT, CTX_DELETE, 0,  ResourceIds.StringIds.deleteTitle());
                menu.setHeaderTitle(item.displayName);
                break;
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        CallLogBase adapter;
        Logger.verbose(TAG, "onContextItemSelected id: " + item.getItemId() + " group: " + item.getGroupId());
        // Options-menu items also use group CTX_EVENT, so they pass this check too and are then
        // handled by item id.
        if (item.getGroupId() != CTX_EVENT) {
            return false;
        }
        long id = getContextItemId(item.getMenuInfo());
        int position = getContextPosition(item.getMenuInfo());
        if (id == -1 || position == -1) {
            return false;
        }
        switch (item.getItemId()) {
            // Add and call work by list position through the current list adapter's cursor, while
            // delete works by row id through the current tab's adapter.
            case CTX_ADD /*5*/:
                addContact(position);
                break;
            case CTX_CALL /*3*/:
                callFromEntry(position);
                break;
            case CTX_DELETE /*4*/:
                switch (this.currentTab) {
                    case TAB_RECENT /*1*/:
                        adapter = this.recentAdapter;
                        break;
                    case TAB_MISSED /*2*/:
                        adapter = this.missedAdapter;
                        break;
                    default:
                        return true;
                }
                adapter.deleteCall(id);
                break;
        }
        // Any item id in this group counts as handled, even one matching no case.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DELETE /*2*/:
                switch (this.currentTab) {
                    case TAB_RECENT /*1*/:
                    case TAB_MISSED /*2*/:
                        // The delete screen is told which tab was showing; on any other tab the
                        // item falls through to the base class.
                        Intent intent = deleteActivityIntent();
                        intent.putExtra("CURRENT_TAB", this.currentTab);
                        startActivity(intent);
                        return true;
                }
                break;
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CallLogBase.CallItem item = null;
        switch (this.currentTab) {
            case TAB_RECENT /*1*/:
                item = this.recentAdapter.getItem(id);
                break;
            case TAB_MISSED /*2*/:
                item = this.missedAdapter.getItem(id);
                break;
        }
        // Only callable items open the detail screen, addressed by the call id appended to the
        // call log URI, e.g. call id 42 gives CONTENT_URI/42.
        if (item != null && item.canCall) {
            Uri uri = ContentUris.withAppendedId(CallLogUris.CONTENT_URI, item.callId);
            Logger.verbose(TAG, "content uri:" + uri.toString());
            Intent i = new Intent("android.intent.action.MAIN", uri, getActivity(), itemActivityClass());
            i.putExtra("CURRENT_TAB", this.currentTab);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty text is set before the tab is applied, and onCheckedChanged sets it again when
        // the tab change fires the listener.
        updateEmptyState();
        callLogService().onNumberDialed(getActivity(), callLogService().toDisplayString(this));
        // Paired with unregisterListener in onPause, so the listener is attached only while the
        // fragment is resumed.
        this.callingNotifier.registerListener(this.callingStateMonitor);
        // An intent in slot 6 forces the recent tab once, and the slot is then cleared. The first
        // resume of each view re-checks currentTab, which starts as TAB_RECENT. Later resumes only reactivate
        // the tab already shown.
        Intent showRecentLog = (Intent) SpitzApplication.getObject(6);
        if (showRecentLog != null) {
            checkTab(TAB_RECENT);
            SpitzApplication.setObject(6, null);
        } else if (this.firstResume) {
            restoreLastChecked();
            this.firstResume = false;
        } else {
            onActive();
        }
        // Loaded last, after the tab and adapters are active again.
        this.lastPauseTime = this.timestampStore.getLongSetting(1507329);
    }

    // The permission hint is shown only in empty state 2 while call log access is missing.
    private void updateEmptyState() {
        boolean permissionEmpty = false;
        if (!hasCallLogPermission() && this.emptyState == EMPTY_STATE_RECENTS) {
            permissionEmpty = true;
        }
        setEmptyText(permissionEmpty);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both adapters are deactivated here, so onActive or onTabChanged must turn one back on
        // when the fragment resumes.
        this.callingNotifier.unregisterListener(this.callingStateMonitor);
        this.recentAdapter.setActive(false);
        this.missedAdapter.setActive(false);
        this.lastPauseTime = System.currentTimeMillis();
        this.timestampStore.setSettingLong(1507329, this.lastPauseTime);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Logger.info(TAG, "onCheckedChanged: " + checkedId);
        updateEmptyState();
        onTabChanged(checkedId);
    }

    protected void setEmptyText(boolean emptyPermission) {
        int id;
        if (emptyPermission) {
            id = ResourceIds.StringIds.emptyPermissionText();
        } else {
            id = ResourceIds.StringIds.emptyText();
        }
        ((TextView) getListView().getEmptyView()).setText(getString(id));
    }

    /**
     * Both adapters are turned off first so that at most one is active, then both get
     * reloadIfActive after their flags are final. A checkedId matching neither button leaves both
     * inactive and currentTab unchanged.
     */
    protected void onTabChanged(int checkedId) {
        Logger.info(TAG, "updateAdapters checkedId: " + checkedId);
        this.recentAdapter.setActive(false);
        this.missedAdapter.setActive(false);
        if (checkedId == ResourceIds.ViewIds.recentTabId()) {
            this.currentTab = TAB_RECENT;
            this.recentAdapter.setActive(true);
            setListAdapter(this.recentAdapter.getAdapter());
        } else if (checkedId == ResourceIds.ViewIds.missedTabId()) {
            this.currentTab = TAB_MISSED;
            this.missedAdapter.setActive(true);
            setListAdapter(this.missedAdapter.getAdapter());
        }
        this.recentAdapter.reloadIfActive();
        this.missedAdapter.reloadIfActive();
    }

    /**
     * Used on later resumes: the list adapter is already set for currentTab, so only that tab's
     * adapter is turned back on and reloaded.
     */
    protected void onActive() {
        Logger.debug(TAG, "onActive : mCheckedID" + this.currentTab);
        switch (this.currentTab) {
            case TAB_RECENT /*1*/:
                this.recentAdapter.setActive(true);
                this.recentAdapter.reloadIfActive();
                break;
            case TAB_MISSED /*2*/:
                this.missedAdapter.setActive(true);
                this.missedAdapter.reloadIfActive();
                break;
        }
    }

    private boolean hasCallLogPermission() {
        boolean granted;
        boolean bothGranted;
        String[] permissions = AppPermissions.callLogPermissions;
        // A result of 0 is PackageManager.PERMISSION_GRANTED; both of the first two entries of
        // callLogPermissions must be granted, so the array needs at least two entries.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == 0 && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == 0) {
            bothGranted = true;
        } else {
            bothGranted = false;
        }
        granted = bothGranted;
        Logger.debug(TAG, "hasPermissionReadCallLog: granted=[" + granted + "]");
        return granted;
    }

    /**
     * Overridable hook: onViewCreated calls it once per tab with the row layout and the tab value
     * as call type.
     */
    protected CallLogBase createAdapter(Context context, int layoutId, int callType) {
        return new CallLogBase(context, layoutId, callType);
    }

    protected CallLogViewBinder createRowBinder() {
        return new CallLogViewBinder();
    }

    /**
     * Only tells the list views to redraw; the adapters' data is not reloaded.
     */
    protected void refreshAdapters() {
        this.recentAdapter.getAdapter().notifyDataSetChanged();
        this.missedAdapter.getAdapter().notifyDataSetChanged();
    }

    protected void clearVoipLogs() {
        ((MergedCallLogLoader) this.recentAdapter).registerCallLogObserver();
        ((MergedCallLogLoader) this.missedAdapter).registerCallLogObserver();
    }

    protected void setEmptyState(int newState) {
        this.emptyState = newState;
    }

    protected void restoreLastChecked() {
        Logger.debug(TAG, "setLastChecked to " + this.currentTab);
        checkTab(this.currentTab);
    }

    protected void checkTab(int tab) {
        Logger.info(TAG, "changeChecked to " + tab);
        // Any tab other than 2 maps to the recent button. Checking an already checked RadioButton
        // fires no change event, so onTabChanged is called directly in that case.
        RadioButton b = (RadioButton) findView((tab == TAB_MISSED ? ResourceIds.ViewIds.missedTabId() : ResourceIds.ViewIds.recentTabId()));
        if (b.isChecked()) {
            onTabChanged(b.getId());
        } else {
            b.setChecked(true);
        }
    }

    protected boolean addContact(int position) {
        // The position comes from the context menu and is read from whichever list adapter is
        // installed, which onTabChanged keeps matched to currentTab.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        if (cursor == null) {
            return false;
        }
        // The cursor row is turned into a record so its number can prefill the insert-or-edit
        // contact screen; a null cursor returns false and nothing starts.
        CallLogUris.CallLogRecord logEntry = ((CallLogStore) ObjectCache.get(9)).toRecord(cursor);
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType(ContactHelper.MIME_TYPE);
        intent.putExtra(ContactHelper.PHONE_EXTRA, logEntry.getNumber());
        AppUtils.startActivitySafely(getActivity(), intent);
        return true;
    }

    protected boolean callFromEntry(int position) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        if (cursor == null) {
            return false;
        }
        CallLogUris.CallLogRecord logEntry = ((CallLogStore) ObjectCache.get(9)).toRecord(cursor);
        String number = logEntry.getNumber();
        String name = logEntry.getCachedName();
        String numberLabel = logEntry.getCachedNumberLabel();
        long id = logEntry.getId();
        long message = logEntry.getPhoneId();
        int callType = logEntry.getType();
        int numberType = logEntry.getCachedNumberType();
        // Label rules: a null or blank cached name gives an empty label; a name with a nonzero
        // number type gives the resolver's label, or the unknown-number label if that is empty; a
        // name with number type 0 keeps the cached label. For example name "Ana", type 2, resolver
        // label "" gives the unknown-number string.
        if (name == null || name.trim().length() <= 0) {
            numberLabel = "";
        } else if (numberType != 0) {
            numberLabel = this.contactResolver.getNumberLabel(numberType);
            if (numberLabel == null || numberLabel.length() == 0) {
                numberLabel = getString(ResourceIds.StringIds.unknownNumberLabel());
            }
        }
        if (name == null) {
            name = "";
        }
        // A call entry of type 3 is rewritten in the provider to type 4 by its _id before the main
        // screen opens.
        if (callType == 3) {
            ContentValues initialModify = new ContentValues(TAB_RECENT);
            initialModify.put("type", Integer.valueOf(4));
            getResolver().update(CallLogUris.CONTENT_URI, initialModify, "_id=?", new String[]{String.valueOf(id)});
        }
        // The phone id of the entry is passed along with the number, name and label.
        callLogService().openMainWithNumber(getActivity(), number, name, numberLabel, message);
        return true;
    }

    /**
     * Returns -1 when menuInfo is not an AdapterContextMenuInfo; callers treat -1 as no target.
     */
    protected long getContextItemId(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            return ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
        }
        Logger.warn(TAG, "bad menuInfo");
        return -1;
    }

    protected int getContextPosition(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            return ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
        Logger.warn(TAG, "bad menuInfo");
        return -1;
    }

    /**
     * Same rule as getContextItemId, giving null instead of -1.
     */
    protected View getContextTargetView(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            return ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        }
        Logger.warn(TAG, "bad menuInfo");
        return null;
    }

    protected Intent deleteActivityIntent() {
        return new Intent(getActivity(), CallLogDeleteActivity.class);
    }

    protected Class<?> itemActivityClass() {
        return CallLogItemActivity.class;
    }

    /**
     * Fetched from application object slot 2 on each call rather than cached, and used in both
     * onResume and callFromEntry.
     */
    protected CallServiceResolver callLogService() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }
}
