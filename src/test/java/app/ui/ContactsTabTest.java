package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.call.CallingStateMonitor;
import app.call.resolver.PlainResolver;
import app.contacts.ui.ContactListFragment;
import app.device.ObjectCache;
import app.dialer.BaseDialerFragment;
import app.dialpad.skin.GroupListFragment;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.AddUnRegGroupActivity;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.FavoritesDeleteActivity;
import com.altaria.android.ims.call.client.SearchContactListActivity;
import com.garrebex.voip.android.com050plus.client.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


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

    /**
     * Stands in for the phone's contacts provider as its contacts app fills it (applyBatch): raw
     * contacts of an account with their data rows; contacts, data, phones and groups read from them.
     */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type,"
                    + " starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3,"
                    + " data4, data5, data6, data7, data15, is_super_primary INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title, account_name, account_type, system_id,"
                    + " deleted INTEGER DEFAULT 0, summ_count INTEGER DEFAULT 0)");
            db.execSQL("CREATE VIEW contacts AS SELECT r._id, n.data1 AS display_name, n.data1 AS sort_key,"
                    + " NULL AS photo_id, NULL AS custom_ringtone, r.starred, 0 AS contact_last_updated_timestamp, 1 AS in_visible_group, r._id AS lookup,"
                    + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                    + " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
            db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name,"
                    + " c.starred, c.photo_id, c.custom_ringtone FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
            db.execSQL("CREATE VIEW view_raw AS SELECT *, _id AS contact_id FROM raw_contacts");
            return true;
        }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.get(path.size() - 1).equals("photo")) {
                return db.query("view_data", projection, "contact_id = ? AND mimetype = ?", new String[] {path.get(1),
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null, null, null);
            }
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables(path.get(0).equals("data") ? "view_data"
                    : path.get(0).equals("raw_contacts") ? "view_raw" : path.get(0).replace("_summary", ""));
            query.appendWhere("1");
            if (path.size() > 1 && path.get(1).equals("phones")) {
                query.appendWhere(" AND mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
            }
            if (path.get(path.size() - 1).matches("\\d+")) {
                query.appendWhere(" AND _id = " + path.get(path.size() - 1));
            }
            for (String column : uri.getQueryParameterNames()) {
                query.appendWhere(" AND " + column + " = ");
                query.appendWhereEscapeString(uri.getQueryParameter(column));
            }
            return query.query(db, projection, selection, args, null, null, order);
        }
        @Override
        public String getType(Uri uri) {
            return null;
        }
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // A contact's starred flag is its raw contact's.
            return db.update("raw_contacts", values, "_id = ?", new String[] {uri.getLastPathSegment()});
        }
    }

    /** The phone book, where a group count's first read off the main thread waits for the test's go. */
    public static class SlowPhoneBook extends PhoneBook {
        static CountDownLatch go;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("mimetype=?".equals(selection) && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** Writes a contact as the phone's contacts app does: a raw contact of a Google account, then its rows. */
    public static long addContact(String name, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "hanako@example.com").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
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

    private static ListView contactList(FragmentActivity host) {
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        for (int i = 0; i < 50 && listOf(tab) == null; i++) {
            ShadowLooper.idleMainLooper();
        }
        ListView list = listOf(tab);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> shown(View v, List<String> out) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shown(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a device: a drawable that is no image decodes to null
    public void tappedContactOpensItsPageAndItsNumberBecomesAFavourite() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        addContact("Hanako Sato", "09012345678", "0312345678");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView list = contactList(host);
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent opened = shadowOf(host).getNextStartedActivity();

        ContactItemActivity page = Robolectric.buildActivity(ContactItemActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Contact", page.getTitle().toString());
        ListView numbers = page.getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        View first = numbers.getAdapter().getView(0, null, numbers);
        assertTrue(shown(first, new ArrayList<>()).toString(), shown(first, new ArrayList<>()).contains("090-1234-5678"));

        // The favourite toggle keeps the number among the app's favourites: the page opens with it on.
        first.findViewById(ResourceIds.ViewIds.favoriteToggle()).performClick();
        page = Robolectric.buildActivity(ContactItemActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        numbers = page.getListView();
        assertTrue(((ToggleButton) numbers.getAdapter().getView(0, null, numbers)
                .findViewById(ResourceIds.ViewIds.favoriteToggle())).isChecked());
        assertTrue(!((ToggleButton) numbers.getAdapter().getView(1, null, numbers)
                .findViewById(ResourceIds.ViewIds.favoriteToggle())).isChecked());

        // The favourites list: one row for the favourite number, and buttons that say what they do.
        FavoritesDeleteActivity favourites = Robolectric.buildActivity(FavoritesDeleteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = favourites.getListView();
        assertEquals("Remove favorites", favourites.getTitle().toString());
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(List.of("Hanako Sato", "Mobile", "09012345678", ""), shown(row, new ArrayList<>()));
        // The contact has no photo of its own: the row shows the default one.
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(ResourceIds.ViewIds.favoritesDeletePhoto()))
                .getDrawable()).getBitmap());
        assertEquals(List.of("Cancel", "Remove"), List.of(
                ((TextView) favourites.findViewById(ResourceIds.ViewIds.favoritesDeleteCancel())).getText().toString(),
                ((TextView) favourites.findViewById(ResourceIds.ViewIds.favoritesDeleteButton())).getText().toString()));
    }

    @Test
    public void callOnTheContactPageOpensTheDialerWithTheNumber() throws Exception {
        ObjectCache.put(2, new app.jaltatix.CallServiceResolver()); // as the app puts it at its start
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        long id = addContact("Taro Yamada", "090-1111-2222");
        ContactItemActivity page = Robolectric.buildActivity(ContactItemActivity.class, new Intent()
                .setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))).setup().get();
        ShadowLooper.idleMainLooper();
        ListView numbers = page.getListView();
        numbers.getAdapter().getView(0, null, numbers).findViewById(ResourceIds.ViewIds.phoneButton()).performClick();

        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(BaseDialerFragment.ACTION_DIAL_INTENT, dial.getAction());
        assertEquals(MainActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("090-1111-2222", dial.getStringExtra("EXTRA_NUMBER"));
        // CLEAR_TOP reaches the running main screen's onNewIntent only when its launch mode reuses it
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, page.getPackageManager().getActivityInfo(dial.getComponent(), 0).launchMode);
    }

    @Test
    public void addFavouriteOfTheListStarsTheContact() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        long id = addContact("Hanako Sato", "09012345678");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView list = contactList(host);

        // A long press opens the row's menu; its last item adds the contact to the favourites.
        assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int last = items.getAdapter().getCount() - 1;
        assertEquals(host.getString(ResourceIds.StringIds.getAddFavorite()), ((MenuItem) items.getAdapter().getItem(last)).getTitle().toString());
        items.performItemClick(null, last, 0);
        ShadowLooper.idleMainLooper();

        Cursor contact = host.getContentResolver().query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                new String[] {ContactsContract.Contacts.STARRED}, null, null, null);
        assertTrue(contact.moveToFirst());
        assertEquals(1, contact.getInt(0));
    }

    private static GroupListFragment groupList(ContactFragment tab) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof GroupListFragment && f.getView() != null) {
                return (GroupListFragment) f;
            }
        }
        return null;
    }

    /** The group buttons (title and count on one line) once every count has come. */
    private static List<String> groupButtons(ContactFragment tab) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && (shown.isEmpty() || shown.stream().anyMatch(t -> !t.contains("("))); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown.clear();
            if (groupList(tab) == null) {
                continue;
            }
            ListView groups = groupList(tab).requireView().findViewById(ResourceIds.ViewIds.groupList());
            for (int row = 0; row < groups.getAdapter().getCount(); row++) {
                texts(groups.getAdapter().getView(row, null, groups), shown);
            }
            shown.replaceAll(t -> t.replace('\n', ' '));
        }
        return shown;
    }

    @Test
    public void addGroupSavesAGroupUnderThePhonesGoogleAccount() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        long taro = addContact("Taro Yamada", "09011112222", "0312345678");
        long hanako = addContact("Hanako Sato", "09012345678");
        addContact("Jiro Suzuki", "08033334444");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("hanako@example.com", "com.google"));
        org.robolectric.android.controller.ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentsTab())).setChecked(true);
        // Before any group every contact is unregistered.
        assertTrue(groupButtons(tab).toString(), groupButtons(tab).contains("Unregistered (3)"));

        // The main screen hands its menu to the tab: "Add group" (2) of the group list.
        assertTrue(tab.onMenuItemSelected(new RoboMenuItem(2)));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals("hanako@example.com", opened.getStringExtra("account_name"));
        AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class, opened).setup().get();
        ListView contacts = screen.getListView();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            long id = contacts.getAdapter().getItemId(i);
            if (id == taro || id == hanako) {
                contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, id);
            }
        }
        ((EditText) screen.findViewById(ResourceIds.ViewIds.addGroupNameEdit())).setText("Tennis club");
        screen.findViewById(ResourceIds.ViewIds.addGroupSaveButton()).performClick();

        Cursor group = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {
            ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.ACCOUNT_NAME}, "title = 'Tennis club'", null, null);
        assertTrue(group.moveToFirst());
        assertEquals("com.google", group.getString(0));
        assertEquals("hanako@example.com", group.getString(1));

        // Back on the group list: the group counts its two members, one contact stays unregistered.
        controller.pause().resume();
        List<String> buttons = groupButtons(tab);
        assertTrue(buttons.toString(), buttons.containsAll(List.of("Tennis club (2)", "Unregistered (1)")));
        ListView groups = groupList(tab).requireView().findViewById(ResourceIds.ViewIds.groupList());
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        groups.getChildAt(buttons.indexOf("Tennis club (2)"))
                .findViewById(ResourceIds.ViewIds.groupButton()).performClick();
        ShadowLooper.idleMainLooper();
        // A member row shows the name and, under it, the contact's number.
        ListView members = groupList(tab).requireView().findViewById(ResourceIds.ViewIds.contactList());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            rows.add(shown(members.getAdapter().getView(i, null, members), new ArrayList<>()).toString());
        }
        assertEquals(List.of("[H]", "[Hanako Sato, , 09012345678, ]", "[T]", "[Taro Yamada, , 09011112222, ]"), rows);
    }

    @Test
    public void unregisteredNumbersJoinTheGroupChosen() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        long taro = addContact("Taro Yamada", "09011112222");
        long hanako = addContact("Hanako Sato", "09012345678");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("hanako@example.com", "com.google"));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, "Tennis club");
        values.put(ContactsContract.Groups.ACCOUNT_NAME, "hanako@example.com");
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.google");
        long club = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values));
        // Hanako is in the club already; Taro is in no group.
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, hanako);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, club);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentsTab())).setChecked(true);
        groupButtons(tab);

        // The group list's menu: "Add an unregistered number" (1).
        assertTrue(tab.onMenuItemSelected(new RoboMenuItem(1)));
        AddUnRegGroupActivity screen = Robolectric.buildActivity(AddUnRegGroupActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Button cancel = screen.findViewById(ResourceIds.ViewIds.getCancelButtonId());
        Button group = screen.findViewById(ResourceIds.ViewIds.getGroupButtonId());
        Button save = screen.findViewById(ResourceIds.ViewIds.getSaveButtonId());
        assertEquals(List.of("Cancel", "No group", "Save"),
                List.of(cancel.getText().toString(), group.getText().toString(), save.getText().toString()));
        // Save with no group chosen says so, and the screen stays.
        save.performClick();
        assertEquals("No group", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        group.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ListView contacts = screen.getListView();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (contacts.getAdapter().getItemId(i) == taro) {
                contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, taro);
            }
        }
        save.performClick();
        Cursor members = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"raw_contact_id"},
                "mimetype = ? AND data1 = " + club,
                new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, "raw_contact_id");
        List<Long> ids = new ArrayList<>();
        while (members.moveToNext()) {
            ids.add(members.getLong(0));
        }
        assertEquals(List.of(taro, hanako), ids);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unregisteredNumbersLeaveOutTenthContactInAGroup() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        for (int i = 1; i <= 9; i++) {
            addContact("Taro " + i, "0901111000" + i);
        }
        long jiro = addContact("Jiro Suzuki", "09022223333");
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, jiro);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 1L);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        // Contact 10 is in a group, contacts 1 to 9 are in none.
        AddUnRegGroupActivity screen = Robolectric.buildActivity(AddUnRegGroupActivity.class,
                new Intent(app, AddUnRegGroupActivity.class).putExtra("account_name", "hanako@example.com")).setup().get();
        ListView contacts = screen.getListView();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            ids.add(contacts.getAdapter().getItemId(i));
        }
        assertTrue(ids.toString(), ids.containsAll(List.of(1L, 9L)) && !ids.contains(jiro));
    }

    @Test
    public void unregisteredCountLeavesOutTenthContactInAGroup() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        for (int i = 1; i <= 9; i++) {
            addContact("Taro " + i, "0901111000" + i);
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, addContact("Jiro Suzuki", "09022223333"));
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentsTab())).setChecked(true);
        assertTrue(groupButtons(tab).toString(), groupButtons(tab).contains("Unregistered (9)"));
    }

    @Test
    public void unregisteredNumbersOpenForTheAccountWhenNoContactIsInAGroup() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        addContact("Taro Yamada", "09011112222");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("hanako@example.com", "com.google"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentsTab())).setChecked(true);
        groupButtons(tab);

        assertTrue(tab.onMenuItemSelected(new RoboMenuItem(1)));
        assertEquals("hanako@example.com", shadowOf(host).getNextStartedActivity().getStringExtra("account_name"));
    }

    @Test
    public void unregisteredTappedWhileItIsCountedCountsEachContactOnce() throws Exception {
        SlowPhoneBook.go = new CountDownLatch(1);
        Robolectric.setupContentProvider(SlowPhoneBook.class, ContactsContract.AUTHORITY);
        addContact("Taro Yamada", "09011112222");
        addContact("Hanako Sato", "09012345678");
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, addContact("Jiro Suzuki", "08033334444"));
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment tab = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentsTab())).setChecked(true);
        ListView groups = null;
        for (int i = 0; i < 50 && (groups == null || groups.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            groups = groupList(tab) == null ? null : groupList(tab).requireView().findViewById(ResourceIds.ViewIds.groupList());
        }
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        // Binding the unregistered row starts its count; the row is tapped while that count waits.
        Button unregistered = groups.getChildAt(groups.getChildCount() - 1).findViewById(ResourceIds.ViewIds.groupButton());
        unregistered.performClick();
        SlowPhoneBook.go.countDown();
        Thread.sleep(500);
        for (int i = 0; i < 50 && unregistered.getText().toString().endsWith("()"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Unregistered\n(2)", unregistered.getText().toString());
    }
}
