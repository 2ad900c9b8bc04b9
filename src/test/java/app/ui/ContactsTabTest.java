package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.call.CallingStateMonitor;
import app.contacts.ui.ContactListFragment;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.SpitzApplication;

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
 * The contacts tab lists the phone's contacts that have a number.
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
        List<String> shown = texts(list.getAdapter().getView(1, null, list), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Hanako Sato"));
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
}
