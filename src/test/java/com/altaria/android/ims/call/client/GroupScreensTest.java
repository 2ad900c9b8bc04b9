package com.altaria.android.ims.call.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.call.resolver.PlainResolver;
import app.ui.ContactsTabTest;
import app.device.ObjectCache;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.ResourceIds;

import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The group screens: a new contacts group is written under the account the screen was opened
 * for, and a renamed group is written back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class GroupScreensTest {

    /** Stands in for the phone's contacts provider: one group, "Family", without members. */
    public static class PhoneGroups extends ContentProvider {
        static ContentValues updated;
        static String[] updatedArgs;

        @Override
        public boolean onCreate() {
            return true;
        }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"_id"});
            if (uri.equals(Groups.CONTENT_SUMMARY_URI) && "Family".equals(args[0])) {
                c = new MatrixCursor(new String[] {Groups._ID, Groups.ACCOUNT_NAME});
                c.addRow(new Object[] {3L, "0501234567"});
            }
            return c;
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
            updated = values;
            updatedArgs = args;
            return 1;
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ObjectCache.put(2, new PlainResolver());
    }

    private AddGroupActivity openAddGroup() {
        Intent intent = new Intent(context, AddGroupActivity.class).putExtra("account_name", "0501234567");
        AddGroupActivity screen = Robolectric.buildActivity(AddGroupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void savedGroupIsWrittenUnderTheAccount() {
        AddGroupActivity screen = openAddGroup();
        ((EditText) screen.findViewById(ResourceIds.ViewIds.addGroupNameEdit())).setText("  Family  ");
        screen.findViewById(ResourceIds.ViewIds.addGroupSaveButton()).performClick();

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(Groups.CONTENT_URI, inserts.get(0).getUri());
        // Leading and trailing blanks are dropped from the name.
        assertEquals("Family", inserts.get(0).getContentValues().getAsString(Groups.TITLE));
        assertEquals("0501234567", inserts.get(0).getContentValues().getAsString(Groups.ACCOUNT_NAME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blankNameIsRefused() {
        AddGroupActivity screen = openAddGroup();
        ((EditText) screen.findViewById(ResourceIds.ViewIds.addGroupNameEdit())).setText(" \u3000 ");
        screen.findViewById(ResourceIds.ViewIds.addGroupSaveButton()).performClick();

        assertEquals(0, shadowOf(context.getContentResolver()).getInsertStatements().size());
        assertEquals(context.getString(ResourceIds.StringIds.groupNameRequired()), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void unregisteredNumbersScreenOpensWithItsTitle() {
        Intent intent = new Intent(context, AddUnRegGroupActivity.class).putExtra("account_name", "0501234567");
        AddUnRegGroupActivity screen = Robolectric.buildActivity(AddUnRegGroupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Unregistered numbers", screen.getTitle().toString());
        assertNotNull(screen.getListView());
    }

    @Test
    public void renamedGroupIsWrittenBack() {
        Robolectric.setupContentProvider(PhoneGroups.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent(context, EditGroupActivity.class)
                .putExtra("group_title", "Family").putExtra("group_display", "Family");
        EditGroupActivity screen = Robolectric.buildActivity(EditGroupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) screen.findViewById(ResourceIds.ViewIds.editGroupTitle())).setText("Friends");
        screen.findViewById(ResourceIds.ViewIds.editGroupSave()).performClick();

        assertEquals("Friends", PhoneGroups.updated.getAsString(Groups.TITLE));
        assertArrayEquals(new String[] {"3"}, PhoneGroups.updatedArgs);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void groupListKeepsItsGroupsWhenTheScreenIsTurned() {
        Robolectric.setupContentProvider(ContactsTabTest.PhoneBook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(com.altaria.android.ims.call.provider.AppDataProvider.class, "com.altaria.android.ims.call.provider.app_data");
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, "Tennis club");
        context.getContentResolver().insert(Groups.CONTENT_URI, values);
        ActivityController<GroupListActivity> controller = Robolectric.buildActivity(GroupListActivity.class).setup();
        ShadowLooper.idleMainLooper();

        // The new instance gets the loader's group cursor again and rebuilds its buttons from it.
        GroupListActivity turned = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        ListView groups = turned.findViewById(ResourceIds.ViewIds.groupList());
        Cursor rows = ((CursorAdapter) groups.getAdapter()).getCursor();
        List<String> titles = new ArrayList<>();
        while (rows.moveToNext()) {
            titles.add(rows.getString(rows.getColumnIndex("display")));
        }
        assertTrue(titles.toString(), titles.contains("Tennis club"));
        // The all-contacts row is drawn with its colour mark tinted.
        groups.getAdapter().getView(0, null, groups);
    }

    @Test
    public void groupListLeavesTheTenthContactInAGroupOutOfUnregistered() throws Exception {
        Robolectric.setupContentProvider(ContactsTabTest.PhoneBook.class, ContactsContract.AUTHORITY);
        for (int i = 1; i <= 9; i++) {
            ContactsTabTest.addContact("Taro " + i, "0901111000" + i);
        }
        ContentValues values = new ContentValues();
        long jiro = ContactsTabTest.addContact("Jiro Suzuki", "09022223333");
        values.put(ContactsContract.Data.RAW_CONTACT_ID, jiro);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        // The screen reopens on the unregistered group (-2).
        context.getSharedPreferences("com0402", 0).edit().putLong("last_selected_group", -2).commit();
        GroupListActivity screen = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView members = screen.findViewById(ResourceIds.ViewIds.memberList());
        Cursor rows = ((CursorAdapter) members.getAdapter()).getCursor();
        List<Long> ids = new ArrayList<>();
        while (rows.moveToNext()) {
            ids.add(rows.getLong(rows.getColumnIndex("_id")));
        }
        assertTrue(ids.toString(), ids.containsAll(List.of(1L, 9L)) && !ids.contains(jiro));
    }
}
