package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.call.CallingStateMonitor;
import app.call.resolver.PlainResolver;
import app.contacts.ui.ContactListFragment;
import app.device.ObjectCache;
import app.dialpad.skin.GroupListFragment;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.SearchContactListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/**
 * The contacts tab lists the phone's contacts that have a number, a contact opens its page, and
 * the tab's group list shows the phone's contact groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class ContactsTabTest {

    /** Stands in for the phone's contacts provider: one contact with one number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "photoid"});
                c.addRow(new Object[] {7L, "Hanako Sato", 0L});
                return c;
            }
            if (uri.equals(ContactsContract.Groups.CONTENT_SUMMARY_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "summ_count", "system_id"});
                c.addRow(new Object[] {3L, "Family", 1L, null});
                return c;
            }
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] {"data1"});
                c.addRow(new Object[] {"0312345678"});
                return c;
            }
            return null;
        }
        @Override
        public String getType(Uri uri) {
            return null;
        }
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ObjectCache.put(2, new PlainResolver());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        SpitzApplication.setObject(3, Boolean.FALSE);
        try {
            CallingStateMonitor.getInstance();
        } catch (RuntimeException notYet) {
            CallingStateMonitor.init(app);
        }
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void contactsOfThePhoneAreListed() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 50 && listOf(tab) == null; i++) {
            ShadowLooper.idleMainLooper();
        }

        ListView list = listOf(tab);
        // One section header row, then the contact.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        List<String> shown = texts(row, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Hanako Sato"));

        // A contact opens its page.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(ContactItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7), opened.getData());
    }

    @Test
    public void searchMenuQueryNarrowsTheContactList() {
        Application app = RuntimeEnvironment.getApplication();
        // The menu's startSearch hands the query to the app's searchable activity.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        assertEquals(SearchContactListActivity.class.getName(),
                app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        assertEquals(2, rowsFound(search.putExtra(SearchManager.QUERY, "Hanako")));
        assertEquals(0, rowsFound(search.putExtra(SearchManager.QUERY, "Taro")));
    }

    private static int rowsFound(Intent search) {
        FragmentActivity screen = Robolectric.buildActivity(SearchContactListActivity.class, search).setup().get();
        ContactFragment tab = (ContactFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (int i = 0; i < 50 && listOf(tab) == null; i++) {
            ShadowLooper.idleMainLooper();
        }
        // With no contact found the list gets no rows to show.
        return listOf(tab) == null ? 0 : listOf(tab).getAdapter().getCount();
    }

    private static ListView listOf(ContactFragment tab) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof ContactListFragment && f.getView() != null
                    && ((ContactListFragment) f).getListAdapter() != null) {
                return ((ContactListFragment) f).getListView();
            }
        }
        return null;
    }

    @Test
    public void groupsOfThePhoneAreListed() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();
        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentsTab())).setChecked(true);
        ListView groups = null;
        for (int i = 0; i < 50 && (groups == null || groups.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof GroupListFragment && f.getView() != null) {
                    groups = f.requireView().findViewById(ResourceIds.ViewIds.groupList());
                }
            }
        }

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            texts(groups.getAdapter().getView(i, null, groups), shown);
        }
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Family")));
    }
}
