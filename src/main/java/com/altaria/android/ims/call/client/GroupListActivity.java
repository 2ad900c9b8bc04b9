/*
 * Shows contact groups as a column of colored buttons and, beside them, the members of the
 * selected group. A loader queries the Contacts provider's group summary, onLoadFinished keeps
 * that cursor in the static listCursor, and resetListAdapter rebuilds the button list through
 * buildGroupCursor and reloads the member list for selectedGroupId. Besides the real groups, the
 * button list holds three pseudo groups: -1 for all contacts, -3 for recent calls and -2 for
 * contacts in no group. The selection lives in static fields, is saved to preferences in onPause
 * and is read back in onCreate. Each button's color is a palette index kept in the app's
 * ContactGroups table, which gains a row with the default index the first time a group is built.
 */
package com.altaria.android.ims.call.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppContract.ContactGroups;

import app.util.AppUtils;
import app.util.CursorUtils;
import app.util.Logger;
import app.contacts.ui.ImsActions;
import app.call.ColorPalette;
import app.call.ContactHelper;
import android.database.CursorJoiner;
import android.database.CursorJoiner.Result;
import app.util.DialogHelper;
import app.call.ObservingCursorLoader;
import app.call.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The loader callbacks are implemented without a type argument, so onLoadFinished receives an
 * Object and casts it to Cursor itself.
 */
public class GroupListActivity extends BaseActivity implements ImsActions,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks {
    /**
     * Either a pseudo group id (-1, -2 or -3) or, for a real group, the first id of its possibly
     * merged id list. It is static, so it is shared by every instance and survives a recreation;
     * onCreate overwrites it from preferences and onPause writes it back.
     */
    private static long selectedGroupId = -1;
    /**
     * Row index of the selected button in the group cursor; GroupAdapter.bindView compares it with
     * each row's position to pick the selected background, so it must be kept in step with
     * selectedGroupId.
     */
    private static int selectedPosition = -1;
    /**
     * True for the pseudo groups, for groups whose SYSTEM_ID is set, and for a group titled with
     * the starred title. onPrepareOptionsMenu shows the delete item only when it is false, and the
     * delete action checks it again.
     */
    private static boolean isSystemGroup = true;
    /**
     * Raw provider title of the selection. The delete action uses it as the selection argument, so
     * it matches every group with that title, the same set that buildGroupCursor merges into one
     * button.
     */
    private static String selectedTitle = "";
    /**
     * Localized label of the selection, passed to the edit and color screens and shown in the
     * delete prompt.
     */
    private static String selectedDisplay = "";
    private ContactHelper contactHelper = null;
    /**
     * Set to this in onCreate. buildGroupCursor runs its first query through it, and its later
     * queries call getContentResolver() directly, so both use this activity's resolver.
     */
    private Context hostContext;
    private GroupAdapter groupAdapter;
    private MemberAdapter memberAdapter;
    /**
     * Contact ids that have no group-membership data row. The list is replaced whenever the
     * unregistered pseudo group is computed, both in resetListAdapter and on each bind or click of
     * the -2 button.
     */
    private ArrayList<Long> memberIds;
    private final int defaultColor = 8;
    /**
     * Member counts for the pseudo group buttons, keyed by -1, -2 or -3; real groups take their
     * count from the cursor instead. resetListAdapter clears it before each rebuild so the next
     * bind runs the count queries again.
     */
    private final HashMap<Long, Integer> countCache;
    /**
     * Member count of the unregistered pseudo group, -1 until first computed. It is written by
     * resetListAdapter and by the -2 button's bind, and menu item 1 is shown only when it is above
     * zero while -2 is selected.
     */
    private int memberCount = -1;
    /**
     * Owned by this activity: it is replaced in onLoadFinished and closed in onDestroy (kept open
     * across a configuration change), and buildGroupCursor reads it on every rebuild.
     */
    private static Cursor listCursor;
    /**
     * Column layout of the cursor built by buildGroupCursor. "display" is the localized label,
     * "count" is the summary count (null for pseudo rows), "more_id" holds comma-joined ids when
     * several groups share a title and is null otherwise, the SYSTEM_ID column carries a Boolean
     * flag rather than the provider's value, and "button_color" is the palette index.
     */
    public static final String[] GROUP_COLUMNS = new String[]{
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            "display",
            "count",
            "more_id",
            ContactsContract.Groups.SYSTEM_ID,
            "button_color"
    };
    /**
     * Projection used only by the -2 button's count query when no membership row exists.
     */
    public static final String[] MEMBER_COLUMNS = new String[]{
            ContactHelper.COLUMN_ID,
            ContactHelper.COLUMN_DISPLAY_NAME,
            ContactHelper.COLUMN_PHOTO_ID,
            ContactHelper.COLUMN_SORT_KEY,
            ContactHelper.COLUMN_LOOKUP_KEY
    };

    /**
     * Gets the application object registered under key 2 and casts it; a different type there
     * throws ClassCastException. The resolver supplies call log contact ids, the member status
     * check and the dial notification in onResume.
     */
    protected CallServiceResolver getJaltaTix() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }

    /**
     * countCache is final, so it has to be created here.
     */
    public GroupListActivity() {
        countCache = new HashMap<>();
    }

    /************************************************************************
     *  グループ一覧 表示順
     *  ------------------------
     * |                        |
     * | 全連絡先による カーソル |
     * |     GROUP ID:-1        |
     * |                        |
     *  ------------------------
     * |                        |
     * | 最新通話による カーソル |
     * |     GROUP ID:-3        |
     * |                        |
     *  ------------------------
     * |                        |
     * |グループ AAによる カーソル|
     * |                        |
     *  ------------------------
     * |                        |
     * |グループ BBによる カーソル|
     * |                        |
     *  ------------------------
     * |                        |
     * |______カスタム_A        |
     * |                        |
     *  ------------------------
     * |                        |
     * |______カスタム_B        |
     * |                        |
     *  ------------------------
     * |                        |
     * |未登録グループによるカーソル|
     * |     GROUP ID:-2        |
     * |                        |
     *  ------------------------
     ************************************************************************/
    private Cursor buildGroupCursor() {
        // Rows are appended in display order and a row's index is its button position: -1 at 0, -3
        // at 1, the real groups after them and -2 last. resetListAdapter and the click handlers
        // rely on those fixed positions.
        MatrixCursor cursor = new MatrixCursor(GROUP_COLUMNS);
        // One ContentValues is reused for every default-color insert, and it is cleared before
        // each use so no key carries over from the previous insert.
        final ContentValues contactGroupValue = new ContentValues(2);
        ContentResolver contentResolver = hostContext.getContentResolver();
        // Looks up the stored color row for the all-contacts pseudo group in the app's
        // ContactGroups table.
        Cursor contactGroupCursor = contentResolver.
                query(ContactGroups.CONTENT_URI, null,
                        "group_id = -1", null, null);
        //全連絡先による カーソル
        int nobodyColor = 8;
        int contactColor = 8;
        int gbColor = 8;
        int recentColor = 8;
        // When no row exists, or the query itself returns null, a row is inserted with the default
        // index so that later lookups in bindView and in the member headers find one. Otherwise
        // the stored index is read. The -1 row is then added with a null count, because its button
        // counts the contacts itself.
        if (contactGroupCursor != null) {
            if (!contactGroupCursor.moveToFirst()) {
                contactGroupValue.clear();
                contactGroupValue.put("group_id", -1);
                contactGroupValue.put("color", contactColor);
                getContentResolver().insert(ContactGroups.CONTENT_URI,
                        contactGroupValue);
            } else {
                contactColor = contactGroupCursor.getInt(
                        contactGroupCursor.getColumnIndex(
                                "color"));
            }
            contactGroupCursor.close();
        } else {
            contactGroupValue.clear();
            contactGroupValue.put("group_id", -1);
            contactGroupValue.put("color", contactColor);
            getContentResolver().insert(ContactGroups.CONTENT_URI,
                    contactGroupValue);
        }

        // Add a fake group.
        cursor.addRow(new Object[]{
                //全連絡先による カーソル
                -1,
                getString(StringIds.allContacts()),
                getString(StringIds.allContacts()),
                null,
                null,
                true,
                contactColor
        });

        // The recent-calls pseudo group (-3) follows the same read-or-insert pattern, and its row
        // is added second so it sits at position 1.
        Cursor callLogContactGroupCursor = getContentResolver().
                query(ContactGroups.CONTENT_URI, null,
                        "group_id = -3", null, null);
        //最新通話による カーソル
        if(callLogContactGroupCursor != null) {
            if (!callLogContactGroupCursor.moveToFirst()) {
                contactGroupValue.clear();
                contactGroupValue.put("group_id", -3);
                contactGroupValue.put("color", recentColor);
                getContentResolver().insert(ContactGroups.CONTENT_URI,
                        contactGroupValue);
            } else {
                recentColor = callLogContactGroupCursor.getInt(
                        callLogContactGroupCursor.getColumnIndex(
                                "color"));
            }
            callLogContactGroupCursor.close();
        } else {
            contactGroupValue.clear();
            contactGroupValue.put("group_id", -3);
            contactGroupValue.put("color", recentColor);
            getContentResolver().insert(ContactGroups.CONTENT_URI,
                    contactGroupValue);
        }
        //最新通話によるカーソル
        cursor.addRow(new Object[] {
                -3,
                getString(StringIds.recentCalls()),
                getString(StringIds.recentCalls()),
                null,
                null,
                true,
                recentColor
        });
        // Holds one entry per distinct title, in the order first seen in the summary cursor.
        // listCursor is null until the first load finishes, and then only the three pseudo rows
        // are built.
        ArrayList<GroupInfo> groups = new ArrayList<>();
        if (listCursor != null) {
            if (listCursor.moveToFirst()) {
                do {
                    GroupInfo group = new GroupInfo();
                    // Reads the id, the title and the provider's summary count of members for this
                    // group.
                    group.id = listCursor.getLong(listCursor.getColumnIndex
                            (ContactsContract.Groups._ID));
                    group.title = listCursor.getString(listCursor.getColumnIndex
                            (ContactsContract.Groups.TITLE));
                    group.count = listCursor.getLong(listCursor.getColumnIndex
                            (ContactsContract.Groups.SUMMARY_COUNT));
                    // Groups with a null title are skipped entirely and get neither a button nor a
                    // color row.
                    if (group.title != null) {
                        // 同じタイトルのグループは1件にまとめます
                        boolean newGroup = true;
                        // Merges a group into any earlier entry with the same title. Example:
                        // group 5 "Friends" with 3 members, then group 9 "Friends" with 2, gives
                        // one entry with id 5, joinedIds "5,9" and count 5. Titles in the list
                        // stay unique because a merged group is never added, so at most one entry
                        // matches.
                        for (int i = 0; i < groups.size(); i++) {
                            GroupInfo temp = groups.get(i);
                            if (temp.title.equals(group.title)) {
                                if (temp.joinedIds == null) {
                                    temp.joinedIds = temp.id + "," +
                                            group.id;
                                } else {
                                    temp.joinedIds = temp.joinedIds + "," +
                                            group.id;
                                }
                                temp.count += group.count;
                                newGroup = false;
                            }
                        }
                        // A group counts as system when its SYSTEM_ID is not null; the starred
                        // title is forced to system as well, so it is listed with the system
                        // groups and cannot be deleted.
                        group.system = !listCursor.isNull(listCursor.
                                getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
                        if (group.title.equals(getString(StringIds.titleStarred()))) {
                            group.system = true;
                        }
                        // Only the first group of a title gets a color lookup, so a merged button
                        // takes the color stored for its first id. A group seen for the first time
                        // gets a row with the default index.
                        if (newGroup) {
                            contentResolver = getContentResolver();
                            Cursor cursor1 = contentResolver.query(ContactGroups.
                                            CONTENT_URI, null,
                                    "group_id = " + group.id,
                                    null, null);
                            if (cursor1 != null) {
                                if (!cursor1.moveToFirst()) {
                                    contactGroupValue.clear();
                                    contactGroupValue.put("group_id", group.id);
                                    contactGroupValue.put("color", gbColor);
                                    getContentResolver().insert(ContactGroups.CONTENT_URI,
                                            contactGroupValue);
                                    group.color = gbColor;
                                } else {
                                    group.color = cursor1.getInt(cursor1.getColumnIndex(
                                            "color"));
                                }
                                cursor1.close();
                            } else {
                                contactGroupValue.clear();
                                contactGroupValue.put("group_id", group.id);
                                contactGroupValue.put("color", gbColor);
                                getContentResolver().insert(ContactGroups.CONTENT_URI,
                                        contactGroupValue);
                                group.color = gbColor;
                            }
                            groups.add(group);
                        }
                    }
                } while (listCursor.moveToNext());
                // The first pass emits system groups, but only those with a nonzero merged count.
                // Known titles are mapped to localized labels and any other system title is shown
                // as it is.
                for (int i = 0; i < groups.size(); i++) {
                    GroupInfo group = groups.get(i);
                    if (group.system) {
                        if (group.count != 0) {
                            String content = null;
                            if (group.title.equals(getString(StringIds.titleMyContacts()))) {
                                content = getString(StringIds.displayMyContacts());
                            } else if (group.title.equals(getString(StringIds.titleFriends()))) {
                                content = getString(StringIds.displayFriends());
                            } else if (group.title.equals(getString(StringIds.titleFamily()))) {
                                content = getString(StringIds.displayFamily());
                            } else if (group.title.equals(getString(StringIds.titleCoworkers()))) {
                                content = getString(StringIds.displayCoworkers());
                            }  else if (group.title.equals(getString(StringIds.titleStarred()))) {
                                content = getString(StringIds.displayStarred());
                            } else {
                                content = group.title;
                            }
                            //グループ AAによる カーソル
                            group.label = content;
                            // The row keeps the first id as _id and the joined ids in more_id,
                            // which is where bindView and resetListAdapter read the full id list
                            // from.
                            cursor.addRow(new Object[]{
                                    group.id,
                                    group.title,
                                    group.label,
                                    group.count,
                                    group.joinedIds,
                                    true,
                                    group.color
                            });
                        }
                    }
                }
                // The second pass emits custom groups after all system groups, whatever their
                // count, with the system flag false.
                for (int i = 0; i < groups.size(); i++) {
                    GroupInfo group = groups.get(i);
                    if (!group.system) {
                        group.label = group.title;
                        //______カスタム_A
                        cursor.addRow(new Object[]{
                                group.id,
                                group.title,
                                group.label,
                                group.count,
                                group.joinedIds,
                                group.system,
                                group.color
                        });
                    }
                }
            }
        }
        //未登録グループによるカーソル
        Cursor unregCursor = getContentResolver().
                query(ContactGroups.CONTENT_URI, null,
                        "group_id = -2", null, null);
        // The unregistered pseudo group (-2) follows the same read-or-insert pattern, and its row
        // is added last, so its position is always the cursor's count minus one.
        if (unregCursor != null) {
            if (!unregCursor.moveToFirst()) {
                contactGroupValue.clear();
                contactGroupValue.put("group_id", -2);
                contactGroupValue.put("color", nobodyColor);
                getContentResolver().insert(ContactGroups.CONTENT_URI,
                        contactGroupValue);
            } else {
                nobodyColor = unregCursor.getInt(
                        unregCursor.getColumnIndex("color"));
            }
            unregCursor.close();
        } else {
            contactGroupValue.clear();
            contactGroupValue.put("group_id", -2);
            contactGroupValue.put("color", nobodyColor);
            getContentResolver().insert(ContactGroups.CONTENT_URI,
                    contactGroupValue);
        }
        //未登録グループによるカーソル
        cursor.addRow(new Object[]{
                -2,
                getString(StringIds.unregisteredGroup()),
                getString(StringIds.unregisteredGroup()),
                null,
                null,
                true,
                nobodyColor
        });
        // The caller hands this cursor to groupAdapter.changeCursor, which closes the previous
        // group cursor.
        return cursor;
    }
    /************************************************************************
     *  メニュー項目の表示/非表示を設定します。
     ************************************************************************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Item ids are the ones added in onCreateOptionsMenu. Item 1 (add the unregistered
        // contacts) is shown only for the -2 selection and only when it has members; memberCount
        // is still -1 before the first count, so the item stays hidden then.
        if (selectedGroupId == -2 && memberCount > 0) {
            setMenuItemVisible(menu, 1, true);
        } else {
            setMenuItemVisible(menu, 1, false);
        }

        // Item 4 (delete) is shown only for a custom group.
        if (!isSystemGroup) {
            setMenuItemVisible(menu, 4, true);
        } else {
            setMenuItemVisible(menu, 4, false);
        }
        //未登録グループ 外す
        if (selectedGroupId == -1 || selectedGroupId == -2||
                selectedGroupId == -3) {
            setMenuItemVisible(menu, 3, false);
        } else {
            setMenuItemVisible(menu, 3, true);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The parameter named groupId is used as the menu item id passed to findItem; an id that is
     * not in the menu is ignored.
     */
    private void setMenuItemVisible(Menu menu,
                                    int groupId, boolean visible) {
        MenuItem item = menu.findItem(groupId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /************************************************************************
     *  グループリストとメンバーリストのカーソルを更新します。
     ************************************************************************/
    private void resetListAdapter() {
        // Called from onLoadFinished each time a new summary cursor arrives: it rebuilds the
        // buttons, then reloads the members and the selection fields for whatever selectedGroupId
        // holds.
        Logger.info("GroupListActivity", "resetListAdapter");
        // Clearing first makes the binds that follow changeCursor recompute the pseudo group
        // counts against the current data.
        countCache.clear();
        Cursor groupCursor = buildGroupCursor();
        groupAdapter.changeCursor(groupCursor);
        if (selectedGroupId == -1) {
            // With the all-contacts selection the member list shows every contact from
            // queryContacts(null), and the selection fields are reset to the -1 row at position 0.
            Cursor memberCursor = contactHelper.queryContacts(null);
            memberAdapter.changeCursor(prepareMemberCursor(memberCursor));
            isSystemGroup = true;
            selectedTitle = selectedDisplay = getString(StringIds.allContacts());
            selectedPosition = 0;
        } else if (selectedGroupId == -2) {
            //未登録グループ
            final Cursor mc = getContentResolver().
                    query(ContactsContract.Data.CONTENT_URI,
                            new String[]{"contact_id"},
                            GroupMembership.MIMETYPE + "=?",
                            new String[]{GroupMembership.
                                    CONTENT_ITEM_TYPE},
                            "CAST(contact_id AS TEXT) ASC");
            // The membership and contact queries above and below are both sorted by id cast to
            // text, because CursorJoiner compares its key columns as strings and needs both sides
            // in the same ascending order. A RIGHT result is a contact id with no membership row.
            // Example: memberships "10","2" and contacts "1","10","2","3" give RIGHT for 1 and 3.
            this.memberIds = new ArrayList<Long>();
            Cursor cursor = null;
            if (mc != null) {
                if (mc.moveToFirst()) {
                    Cursor contactCursor = getContentResolver().query(
                            ContactHelper.CONTACTS_URI,
                            new String[]{ContactHelper.COLUMN_ID},
                            null, null, "CAST(" + ContactHelper.COLUMN_ID + " AS TEXT) ASC");
                    if (contactCursor != null) {
                        // グループに属さない連絡先を集めます
                        for (Result result :
                                new CursorJoiner(mc,
                                        new String[]{"contact_id"},
                                        contactCursor,
                                        new String[]{ContactHelper.COLUMN_ID})) {
                            // Any exception while reading a row is caught, and that row is left
                            // out of memberIds.
                            try {
                                if (result == Result.RIGHT) {
                                    long contactid = contactCursor.
                                            getLong(contactCursor.
                                                    getColumnIndex(
                                                            ContactHelper.COLUMN_ID));
                                    memberIds.add(contactid);
                                }
                            } catch (Exception e) {
                            }
                        }
                        contactCursor.close();
                    }
                    // When memberships exist, only the collected ids are queried. When there is no
                    // membership row at all, every contact is unregistered, so all contacts are
                    // queried, and the same happens when the membership query returns null.
                    cursor = contactHelper.queryContacts(memberIds);
                } else {
                    cursor = contactHelper.queryContacts(null);
                }
                mc.close();
            }else{
                cursor = contactHelper.queryContacts(null);
            }
            // memberCount comes from the member cursor here; onPrepareOptionsMenu uses it for item
            // 1.
            memberCount = cursor.getCount();
            memberAdapter.changeCursor(prepareMemberCursor(cursor));
            isSystemGroup = true;
            selectedTitle = selectedDisplay = getString(StringIds.unregisteredGroup());
            // The -2 row is always the last row of the group cursor, so its position is the count
            // minus one.
            selectedPosition = this.groupAdapter.getCursor().getCount() - 1;
        } else if(selectedGroupId == -3){
            // Call log rows from the history provider, ordered by contact id, are turned into
            // contact ids by the resolver, and those contacts become the member list. The
            // recent-calls row sits at position 1.
            ArrayList<Long> memberIds = getJaltaTix().
                    loadCallLogs(this, getContentResolver().query(
                        ContactHelper.HISTORY_URI,
                        null, null, null,
                        ContactHelper.COLUMN_CONTACT_ID + " ASC"));
            Cursor mc1 = contactHelper.queryContacts(memberIds);
            memberAdapter.changeCursor(prepareMemberCursor(mc1));
            isSystemGroup = true;
            selectedTitle = selectedDisplay = getString(StringIds.recentCalls());
            selectedPosition = 1;
    } else {
            // For a real group, every group row is scanned for the one whose first id equals the
            // selection. The cursor's position is saved and restored at the end so the scan leaves
            // the adapter cursor where it was.
            Cursor cursor = this.groupAdapter.getCursor();
            int position = cursor.getPosition();
            if (cursor.moveToFirst()) {
                boolean groupDeleted = true;
                do {
                    // The id list comes from more_id for a merged row and from _id otherwise.
                    // Pseudo rows parse to -1, -3 or -2, which cannot match here because those
                    // selections took the earlier branches.
                    String columnName = "more_id";
                    if (cursor.isNull(cursor.
                            getColumnIndex(columnName))) {
                        columnName = ContactsContract.Groups._ID;
                    }
                    String[] groupIds = cursor.getString(cursor.
                            getColumnIndex(columnName)).split(",");
                    if (selectedGroupId == Integer.parseInt(groupIds[0])) {
                        // Builds an OR over every merged id. Example: "5,9" becomes
                        // "(GROUP_ROW_ID=5 OR GROUP_ROW_ID=9) AND mimetype=?", so the members of
                        // all same-titled groups appear together.
                        StringBuilder selection = new StringBuilder();
                        for (int i = 0; i < groupIds.length; i++) {
                            selection.append(GroupMembership.GROUP_ROW_ID + "=" + groupIds[i]);
                            if (i != groupIds.length - 1) {
                                selection.append(" OR ");
                            }
                        }
                        final Cursor mc = getContentResolver().
                                query(ContactsContract.Data.CONTENT_URI,
                                        new String[]{"contact_id"},
                                        "(" + selection.toString() + ")" + " AND " +
                                                GroupMembership.MIMETYPE + "=?",
                                        new String[]{GroupMembership.
                                                CONTENT_ITEM_TYPE},
                                        "contact_id ASC");
                        // With no membership rows, cursor1 stays null and prepareMemberCursor
                        // receives null. If the query itself returns null, the member adapter is
                        // given no cursor at all.
                        if (mc != null) {
                            Cursor cursor1 = null;
                            if (mc.moveToFirst()) {
                                ArrayList<Long> contactId = new ArrayList<Long>();
                                do {
                                    long id = mc.getLong(mc.getColumnIndex(
                                            ContactHelper.COLUMN_CONTACT_ID));
                                    contactId.add(id);
                                }
                                while (mc.moveToNext());
                                cursor1 = contactHelper.queryContacts(contactId);
                            }
                            memberAdapter.changeCursor(prepareMemberCursor(cursor1));
                            mc.close();
                        } else {
                            memberAdapter.changeCursor(null);
                        }
                        selectedGroupId = Integer.parseInt(groupIds[0]);
                        ContentResolver contentResolver = getContentResolver();
                        // The system flag, title and localized display are derived from the first
                        // id's summary row with the same title mapping that buildGroupCursor uses,
                        // and the scan row becomes selectedPosition.
                        Cursor summaryCursor = contentResolver.
                                query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                                        new String[]{
                                                ContactsContract.Groups.SYSTEM_ID,
                                                ContactsContract.Groups.TITLE},
                                        ContactsContract.Groups._ID + " = '" +
                                                groupIds[0] + "'", null, null);
                        if (summaryCursor != null) {
                            if (summaryCursor.moveToFirst()) {
                                isSystemGroup = !summaryCursor.isNull(summaryCursor.
                                        getColumnIndex(
                                                ContactsContract.Groups.SYSTEM_ID));
                                if (summaryCursor.getString(summaryCursor.getColumnIndex(
                                        ContactsContract.Groups.TITLE)).
                                        equals(getString(StringIds.titleStarred()))) {
                                    isSystemGroup = true;
                                }
                                selectedTitle = summaryCursor.getString(
                                        summaryCursor.getColumnIndex(
                                                ContactsContract.Groups.TITLE));
                                if (isSystemGroup) {
                                    if (selectedTitle.equals(
                                            getString(StringIds.titleMyContacts()))) {
                                        selectedDisplay = getString(StringIds.displayMyContacts());
                                    } else if (selectedTitle.equals(
                                            getString(StringIds.titleFriends()))) {
                                        selectedDisplay = getString(StringIds.displayFriends());
                                    } else if (selectedTitle.equals(
                                            getString(StringIds.titleFamily()))) {
                                        selectedDisplay = getString(StringIds.displayFamily());
                                    } else if (selectedTitle.equals(
                                            getString(StringIds.titleCoworkers()))) {
                                        selectedDisplay = getString(StringIds.displayCoworkers());
                                    } else if (selectedTitle.equals(
                                            getString(StringIds.titleStarred()))) {
                                        selectedDisplay = getString(StringIds.displayStarred());
                                    } else {
                                        selectedDisplay = selectedTitle;
                                    }
                                } else {
                                    selectedDisplay = selectedTitle;
                                }
                                selectedPosition = cursor.getPosition();
                            }
                            summaryCursor.close();
                        }
                        // If no row matches, for example because the group was deleted or because
                        // a system group with zero members was left out of the list, groupDeleted
                        // stays true and the selection falls back to all contacts at position 0.
                        groupDeleted = false;
                    }
                } while (cursor.moveToNext());
                if (groupDeleted) {
                    selectedGroupId = -1;
                    Cursor mc = contactHelper.queryContacts(null);
                    memberAdapter.changeCursor(prepareMemberCursor(mc));
                    isSystemGroup = true;
                    selectedTitle = selectedDisplay = getString(StringIds.allContacts());
                    selectedPosition = 0;
                }
            }
            cursor.moveToPosition(position);
        }
        // Rebinds every button so the selected background follows the new selectedPosition.
        groupAdapter.notifyDataSetChanged();
    }

    /************************************************************************
     * ContactHelperのメソッドを利用して連絡先一覧のカーソルを
     * 取得します。また、取得したカーソルがnullのときは、リストを表示しないようにします。
     ************************************************************************/
    private Cursor prepareMemberCursor(Cursor cursor) {
        // Turns the queried contacts into entries and builds the indexed cursor the member list
        // shows; MemberAdapter treats its rows with _id -1 as section headers. The member ListView
        // is hidden when the result is null, and every path that changes the member list goes
        // through here.
        final Cursor memberCursor = contactHelper.buildIndexedCursor(
                ContactHelper.toEntries(cursor), true);
        ListView listView = (ListView) findViewById(
                ResourceIds.ViewIds.memberList());
        listView.setVisibility(memberCursor == null ? View.GONE : View.VISIBLE);
        return memberCursor;
    }

    /************************************************************************
     *  プリファレンスから前回実行時のグループIDを取得します。
     ************************************************************************/
    private void loadLastSelectedGroup() {
        // Mode 0 is Context.MODE_PRIVATE. The default -1 selects all contacts on first start; the
        // file name and key must match the ones onPause writes.
        final SharedPreferences sp = getSharedPreferences("com0402", 0);
        selectedGroupId = sp.getLong("last_selected_group", -1);
    }

   /**
    * Order matters here: contactHelper and hostContext are set and both adapters exist before
    * initLoader, because onLoadFinished and buildGroupCursor use them. The saved selection is
    * loaded before initLoader so that the first resetListAdapter already uses it. When the
    * activity is recreated, the retained loader with id 0 delivers its existing cursor again.
    */
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.groupListActivity());

        Logger.info("GroupListActivity", "onCreate");

        contactHelper = new ContactHelper(this);
        PhoneNumberFormat.init(this);
        hostContext = this;

        // Both adapters start with no cursor; the group adapter gets its first cursor in
        // resetListAdapter.
        groupAdapter = new GroupAdapter(null);
        ListView listView = (ListView) findViewById(
                ResourceIds.ViewIds.groupList());
        listView.setAdapter(groupAdapter);

        memberAdapter = new MemberAdapter(null);
        listView = (ListView) findViewById(
                ResourceIds.ViewIds.memberList());
        // Only the member list takes item clicks and context menus; the group buttons set their
        // own click listeners in bindView.
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(memberAdapter);

        loadLastSelectedGroup();
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.info("GroupListActivity", "onCreateOptionsMenu");
        // Ids 1 to 6 are the ones checked by onPrepareOptionsMenu and dispatched in
        // onOptionsItemSelected, so they must stay in step with both.
        MenuItem item = menu.add(0, 1, 0, getString(StringIds.menuAddUnregistered()));
        item.setIcon(DrawableIds.iconAddUnregistered());
        item = menu.add(0, 2, 0, getString(StringIds.menuAddGroup()));
        item.setIcon(DrawableIds.iconAddGroup());
        item = menu.add(0, 3, 0, getString(StringIds.menuEditGroup()));
        item.setIcon(DrawableIds.iconEditGroup());
        item = menu.add(0, 4, 0, getString(StringIds.menuDeleteGroup()));
        item.setIcon(DrawableIds.iconDeleteGroup());
        item = menu.add(0, 5, 0, getString(StringIds.menuButtonColor()));
        item.setIcon(DrawableIds.iconButtonColor());
        item = menu.add(0, 6, 0,
                getString(StringIds.menuNewContact()));
        item.setIcon(android.R.drawable.ic_menu_add);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Logger.info("GroupListActivity", "onDestroy");
        // Releases the cached counts, and the static group cursor unless this instance is only
        // being recreated: the retained loader hands that same cursor to the new instance.
        countCache.clear();
        if (!isChangingConfigurations()) {
            CursorUtils.closeCursor(listCursor);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        Logger.info("GroupListActivity", "onListItemClick id:" + id);
        // A header row has id -1. Although isEnabled blocks header rows, this path moves the
        // selection one row down to the first contact. Any other row opens ContactItemActivity for
        // that contact, and the activity finishes itself when the Boolean registered under key 3
        // is true.
        Uri uri = (id == -1) ? null :
                ContentUris.withAppendedId(ContactHelper.CONTACTS_URI, id);
        if (uri == null) {
            parent.setSelection(position + 1);
        } else {
            Intent intent = new Intent(null, uri, this, ContactItemActivity.class);
            startActivity(intent);
            if((Boolean) SpitzApplication.getObject(3)) {
                finish();
            }
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Logger.debug("GroupListActivity", "onLoadFinished");
        // The old cursor is closed unless the loader has delivered the very same object again, as
        // after a configuration change; closing it then would break the cursor just received. A
        // null result also closes the old cursor, and buildGroupCursor then builds only the pseudo
        // rows.
        if (data == null || !data.equals(listCursor)) {
            CursorUtils.closeCursor(listCursor);
        }
        // listCursor is static, so it outlives this instance until it is replaced here or closed
        // in onDestroy; across a configuration change the loader delivers it again here.
        listCursor = (Cursor) data;
        resetListAdapter();
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Nothing is released here; listCursor stays set until it is replaced in onLoadFinished or
        // closed in onDestroy.
        Logger.debug("GroupListActivity", "onLoaderReset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.info("GroupListActivity", "onOptionsItemSelected");
        // No menu action runs until the group cursor is loaded; the method returns false without
        // calling super.
        Cursor cursor = groupAdapter.getCursor();
        if (cursor == null) {
            return false;
        }
        Intent intent;
        switch (item.getItemId()) {
            // Collects the names of accounts of the app's account type, and nothing happens when
            // there is none. With at least one, it looks for the accounts that own contacts with
            // no membership row.
            case 1: {
                ArrayList<String> listAd = new ArrayList<String>();
                Account[] accounts = AccountManager.get(this).getAccounts();
                if (accounts.length > 0) {
                    for (Account account : accounts) {
                        if (account.type.equals(getString(StringIds.accountType()))) {
                            listAd.add(account.name);
                        }
                    }
                    if (listAd.size() != 0) {
                        // グループに属さない連絡先を持つアカウントを集めます
                        ArrayList<String> unregAccounts = new ArrayList<String>();
                        // Joins memberships with this account type's raw contacts, both sorted by
                        // contact_id as text as CursorJoiner needs. A RIGHT result is a raw
                        // contact whose contact has no membership row, and its account name is
                        // collected.
                        Cursor mc = getContentResolver().
                                query(ContactsContract.Data.CONTENT_URI,
                                        new String[]{"contact_id"},
                                        GroupMembership.MIMETYPE + "=?",
                                        new String[]{GroupMembership.
                                                CONTENT_ITEM_TYPE},
                                        "CAST(contact_id AS TEXT) ASC");
                        if (mc != null) {
                            if (mc.moveToFirst()) {
                                Cursor rawCursor = getContentResolver().query(
                                        ContactsContract.RawContacts.CONTENT_URI,
                                        new String[]{"account_name", "contact_id"},
                                        "account_type = '" + getString(StringIds.accountType())
                                                + "'", null, "CAST(contact_id AS TEXT) ASC");
                                if (rawCursor != null) {
                                    for (Result result :
                                            new CursorJoiner(mc,
                                                    new String[]{"contact_id"},
                                                    rawCursor,
                                                    new String[]{"contact_id"})) {
                                        try {
                                            if (result == Result.RIGHT) {
                                                String name = rawCursor.getString(
                                                        rawCursor.getColumnIndex("account_name"));
                                                // Adds the name only if it is not already listed:
                                                // differ counts the entries that differ from the
                                                // name, and any shortfall means a match. Example:
                                                // list ["a","b"] with name "b" gives differ 1, which
                                                // is not 2, so it is skipped; name "c" gives 2 and
                                                // is added.
                                                if (unregAccounts.size() != 0) {
                                                    int differ = 0;
                                                    for (int i = 0; i < unregAccounts.size(); i++) {
                                                        if (!name.equals(unregAccounts.get(i))) {
                                                            differ++;
                                                        }
                                                    }
                                                    if (differ != unregAccounts.size()) {
                                                        continue;
                                                    }
                                                }
                                                unregAccounts.add(name);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    rawCursor.close();
                                }
                            } else {
                                // With no membership row at all, every raw contact of the app's
                                // account type is unregistered, so each of their accounts counts.
                                Cursor rawCursor = getContentResolver().query(
                                        ContactsContract.RawContacts.CONTENT_URI,
                                        new String[]{"account_name"}, "account_type=?",
                                        new String[]{getString(StringIds.accountType())}, null);
                                if (rawCursor != null) {
                                    while (rawCursor.moveToNext()) {
                                        if (!unregAccounts.contains(rawCursor.getString(0))) {
                                            unregAccounts.add(rawCursor.getString(0));
                                        }
                                    }
                                    rawCursor.close();
                                }
                            }
                            mc.close();
                        }
                        // No account only logs. A single account opens AddUnRegGroupActivity
                        // directly with its name, and several show a picker that opens it for the
                        // chosen name; the break after the dialog leaves the switch before the log
                        // call.
                        String message;
                        if (unregAccounts.size() == 0) {
                            message = "no account";
                        } else if (unregAccounts.size() == 1) {
                            intent = new Intent(GroupListActivity.this,
                                    AddUnRegGroupActivity.class);
                            intent.putExtra("account_name", unregAccounts.get(0));
                            startActivity(intent);
                            message = "only account";
                        } else {
                            int size = unregAccounts.size();
                            final String[] items = new String[size];
                            for (int i = 0; i < unregAccounts.size(); i++) {
                                items[i] = unregAccounts.get(i);
                            }
                            AlertDialog.Builder bd = new AlertDialog.Builder(this);
                            bd.setTitle(StringIds.selectAccount());
                            bd.setItems(items, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            GroupListActivity.this,
                                            AddUnRegGroupActivity.class);
                                    intent.putExtra("account_name", items[which]);
                                    startActivity(intent);
                                }
                            });
                            bd.show();
                            break;
                        }
                        Logger.info("GroupListActivity", message);
                    }
                }
                break;
            }
            case 2:
                // Same account collection as item 1, but it opens AddGroupActivity. With no
                // account of the app's type, nothing happens.
                ArrayList<String> list = new ArrayList<String>();
                Account[] accountList = AccountManager.get(this).getAccounts();
                if (accountList.length > 0) {
                    for (Account account : accountList) {
                        if (account.type.equals(getString(StringIds.accountType()))) {
                            list.add(account.name);
                        }
                    }
                    if (list.size() == 0) {
                    } else if (list.size() == 1) {
                        intent = new Intent(GroupListActivity.this,
                                AddGroupActivity.class);
                        intent.putExtra("account_name", list.get(0));
                        startActivity(intent);
                    } else {
                        int size = list.size();
                        final String[] items = new String[size];
                        for (int i = 0; i < list.size(); i++) {
                            items[i] = list.get(i);
                        }
                        AlertDialog.Builder bd = new AlertDialog.Builder(this);
                        bd.setTitle(StringIds.selectAccount());
                        bd.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        GroupListActivity.this,
                                        AddGroupActivity.class);
                                intent.putExtra("account_name", items[which]);
                                startActivity(intent);
                            }
                        });
                        bd.show();
                    }
                }
                break;
            case 3:
                // All contacts and the unregistered group leave the switch without opening the
                // editor; onPrepareOptionsMenu hides this item for -3 as well. The editor receives
                // the raw title, the system flag and the localized display.
                if (selectedGroupId == -1) {
                    break;
                } else if (selectedGroupId == -2) {
                    break;
            } else {
                    intent = new Intent(GroupListActivity.this,
                            EditGroupActivity.class);
                    intent.putExtra("group_title", selectedTitle);
                    intent.putExtra("group_system", isSystemGroup);
                    intent.putExtra("group_display", selectedDisplay);
                    startActivity(intent);
                }
                break;
            case 4:
                // Only a custom group can be deleted. The prompt formats selectedDisplay into the
                // message as its first MessageFormat argument.
                if (!isSystemGroup) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            this);
                    builder.setTitle(StringIds.deleteGroupTitle());
                    builder.setMessage(MessageFormat.format(
                            getString(StringIds.deleteGroupMessage()), selectedDisplay));
                    builder.setPositiveButton(
                            StringIds.ok(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Deletes every provider group whose title equals
                                    // selectedTitle, which covers all ids merged under that
                                    // button. The selection then switches to all contacts and the
                                    // member list reloads, while the group buttons are rebuilt
                                    // only when a new cursor reaches onLoadFinished.
                                    Uri groupUri = ContactsContract.Groups.CONTENT_URI;
                                    String selectString = ContactsContract.Groups.TITLE + "=?";
                                    getContentResolver().delete(groupUri, selectString,
                                            new String[] {selectedTitle});
                                    selectedGroupId = -1;
                                    Cursor mc = contactHelper.queryContacts(null);
                                    memberAdapter.changeCursor(prepareMemberCursor(mc));
                                    isSystemGroup = true;
                                    selectedTitle = getString(StringIds.allContacts());
                                    selectedDisplay = selectedTitle;
                                }
                            });
                    builder.setNegativeButton(
                            StringIds.cancel(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    DialogHelper.cancelDialog(this, builder.show());
                }
                break;
            // Counts contact rows in the current member cursor, skipping headers with _id -1, and
            // restores the cursor position afterwards. Example: header, two contacts, header, one
            // contact gives 3. The color screen gets the group id, its display and that count.
            case 5:
                intent = new Intent(GroupListActivity.this,
                           GroupButtonColorActivity.class);
               int count = 0;
                Cursor mc = memberAdapter.getCursor();
                if (mc != null) {
                    int position = mc.getPosition();
                    if (mc.moveToFirst()) {
                        do {
                            long contactId = mc.getLong(mc.getColumnIndex(ContactsContract.Data._ID));
                            if (contactId != -1) {
                                count++;
                            }
                        } while (mc.moveToNext());
                    }
                    mc.moveToPosition(position);
                }
                intent.putExtra("group_id", selectedGroupId);
                intent.putExtra("group_display", selectedDisplay);
                intent.putExtra("group_count", count);
                startActivity(intent);
                break;
            case 6:
                // Opens the system insert-contact screen and returns true directly without calling
                // super.
                intent = new Intent(Intent.ACTION_INSERT, ContactHelper.CONTACTS_URI);
                AppUtils.startActivitySafely(this, intent);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.info("GroupListActivity", "onPause");
        super.onPause();
        // Saves the selection for the next onCreate. commit writes synchronously, so the value is
        // stored before the activity is paused.
        SharedPreferences sp = getSharedPreferences("com0402", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("last_selected_group", selectedGroupId);
        editor.commit();
    }

    @Override
    public void onResume() {
        Logger.info("GroupListActivity", "onResume");
        // Passes the resolver's own display string back to its onNumberDialed before
        // super.onResume.
        getJaltaTix().onNumberDialed(this,
                getJaltaTix().toDisplayString(this));
        super.onResume();
    }

    @Override
    @NonNull
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        Logger.debug("GroupListActivity", "onCreateLoader");
        // The query runs off the main thread. DELETED = 0 excludes groups marked for deletion, and
        // the summary URI adds the SUMMARY_COUNT column that buildGroupCursor reads. The cursor
        // returned is delivered to onLoadFinished.
        return new ObservingCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Logger.debug("GroupListActivity", "loadInBackground");
                return GroupListActivity.this.getContentResolver().query(
                        ContactsContract.Groups.CONTENT_SUMMARY_URI,
                        null, ContactsContract.Groups.DELETED + " = 0", null, null);
            }
        };
    }

    /**
     * Working record for one merged title in buildGroupCursor. id, title, count, system and color
     * are overwritten for every entry that is added, label is set only when the row is emitted,
     * and joinedIds stays null unless a second group shares the title.
     */
    static class GroupInfo {
        long id = -3;
        String joinedIds = null;
        long count = -1;
        String title = null;
        String label = null;
        boolean system = false;
        int color = -1;
    }

    /**
     * Binds each group row to a labeled button and a color swatch. The click listeners change the
     * selection and the member list directly, without rebuilding the group cursor.
     */
    private class GroupAdapter extends CursorAdapter {
        public GroupAdapter(Cursor cursor) {
            super(GroupListActivity.this, cursor,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * Puts the tinted drawable back as the swatch's background.
         */
        private void applyBackground(ImageView thumbView, Drawable drawable) {
            thumbView.setBackground(drawable);
        }

        /**
         * SRC_IN keeps the drawable's shape and replaces its color. API 29 and later use
         * BlendModeColorFilter, and earlier versions fall back to the PorterDuff overload.
         */
        private void tintDrawable(Drawable drawable, int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.setColorFilter(
                        new android.graphics.BlendModeColorFilter(color, BlendMode.SRC_IN));
            } else {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Button button = (Button) view.findViewById(
                    ResourceIds.ViewIds.groupButton());
            // Button text is the label, a line break and the count in parentheses, for example
            // "Friends\n(5)".
            StringBuilder b = new StringBuilder();
            b.append(cursor.getString(cursor.getColumnIndex("display")));
            b.append("\n");
            long contactGroupId = cursor.getLong(cursor.getColumnIndex("_id"));
            // Default palette index, used when ContactGroups has no row for this group.
            int sColor = 8;
            // The all-contacts count is the row count of the contacts URI, queried only when the
            // cache has no entry.
            if (contactGroupId == -1) {
                if (countCache.get(contactGroupId) == null) {
                    Cursor cur = getContentResolver().query(
                            ContactHelper.CONTACTS_URI,
                            null, null, null, null);
                    countCache.put(contactGroupId, cur.getCount());
                    cur.close();
                }
                b.append("(" + countCache.get(contactGroupId) + ")");
                button.setText(b);
                // Clicking switches to all contacts unless it is already selected, then rebinds
                // every button so the highlight moves.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedGroupId != -1) {
                            selectedGroupId = -1;
                            Cursor mc = contactHelper.queryContacts(null);
                            memberAdapter.changeCursor(prepareMemberCursor(mc));
                            isSystemGroup = true;
                            selectedDisplay = getString(StringIds.allContacts());
                            selectedPosition = 0;
                            groupAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (contactGroupId == -2) {
                // The membership query runs on every bind of the -2 row, even when the count is
                // cached. If it returns null, this bind sets neither the count text nor a click
                // listener.
                Cursor mc = getContentResolver().
                                query(ContactsContract.Data.CONTENT_URI,
                        new String[]{"contact_id"},
                        GroupMembership.MIMETYPE + "=?",
                        new String[]{GroupMembership.
                                CONTENT_ITEM_TYPE},
                        "CAST(contact_id AS TEXT) ASC");
                // This replaces the shared memberIds list each time the row is bound.
                memberIds = new ArrayList<Long>();
                if (mc != null) {
                    // On a cache miss the count is computed with the same text-sorted CursorJoiner
                    // match as resetListAdapter. With no membership row, it is the number of all
                    // contacts.
                    if (countCache.get(contactGroupId) == null) {
                            if (mc.moveToFirst()) {
                            Cursor contactCursor = getContentResolver().query(
                                    ContactHelper.CONTACTS_URI,
                                    new String[]{ContactHelper.COLUMN_ID},
                                    null, null, "CAST(" + ContactHelper.COLUMN_ID + " AS TEXT) ASC");
                            if (contactCursor != null) {
                                for (Result result :
                                        new CursorJoiner(mc,
                                                new String[]{"contact_id"},
                                                contactCursor,
                                                new String[]{ContactHelper.COLUMN_ID})) {
                                    try {
                                        if (result == Result.RIGHT) {
                                            long contactid = contactCursor.
                                                    getLong(contactCursor.
                                                            getColumnIndex(
                                                                    ContactHelper.COLUMN_ID));
                                            memberIds.add(contactid);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                contactCursor.close();
                            }
                            // memberCount is also written here, so menu item 1's visibility can
                            // change after this row is bound.
                            memberCount = memberIds.size();
                        } else {
                            Cursor cursor1 = getContentResolver().query(
                                    ContactHelper.CONTACTS_URI,
                                    MEMBER_COLUMNS,
                                    null, null, ContactHelper.SORT_ORDER);
                            memberCount = cursor1.getCount();
                            cursor1.close();
                        }
                        countCache.put(contactGroupId, memberCount);
                    }
                    b.append("(" + countCache.get(contactGroupId) + ")");
                    button.setText(b);
                    // The click listener repeats the unregistered computation on its own queries
                    // (its mc shadows the outer one) and selects the last row.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedGroupId != -2) {
                                selectedGroupId = -2;
                                Cursor mc = getContentResolver().
                                                query(ContactsContract.Data.CONTENT_URI,
                                        new String[]{"contact_id"},
                                        GroupMembership.MIMETYPE + "=?",
                                        new String[]{GroupMembership.
                                                CONTENT_ITEM_TYPE},
                                        "CAST(contact_id AS TEXT) ASC");
                                memberIds = new ArrayList<Long>();
                                Cursor cursor = null;
                                if (mc != null) {
                                    if (mc.moveToFirst()) {
                                        Cursor contactCursor = getContentResolver().query(
                                                ContactHelper.CONTACTS_URI,
                                                new String[]{ContactHelper.COLUMN_ID},
                                                null, null, "CAST(" + ContactHelper.COLUMN_ID + " AS TEXT) ASC");
                                        if (contactCursor != null) {
                                            for (Result result :
                                                    new CursorJoiner(mc,
                                                            new String[]{"contact_id"},
                                                            contactCursor,
                                                            new String[]{ContactHelper.COLUMN_ID})) {
                                                try {
                                                    if (result == Result.RIGHT) {
                                                        long contactid = contactCursor.
                                                                getLong(contactCursor.
                                                                        getColumnIndex(
                                                                                ContactHelper.COLUMN_ID));
                                                        memberIds.add(contactid);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            contactCursor.close();
                                        }
                                        cursor = contactHelper.queryContacts(memberIds);
                                    } else {
                                        cursor = contactHelper.queryContacts(null);
                                    }
                                    mc.close();
                                } else {
                                    cursor = contactHelper.queryContacts(null);
                                }
                                memberAdapter.changeCursor(prepareMemberCursor(cursor));
                                isSystemGroup = true;
                                selectedDisplay = getString(StringIds.unregisteredGroup());
                                selectedPosition = groupAdapter.getCursor().getCount() - 1;
                                groupAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // The outer membership cursor is closed only after the listener is set; the
                    // listener never uses it.
                    mc.close();
                }
            } else if (contactGroupId==-3) {
                // The recent-calls count is the number of contact ids the resolver returns for the
                // call log, cached until the next rebuild.
                if (countCache.get(contactGroupId) == null) {
                    ArrayList<Long> memberIds = getJaltaTix().loadCallLogs(
                            GroupListActivity.this,
                            getContentResolver().query(ContactHelper.HISTORY_URI, null,
                                    null, null, ContactHelper.COLUMN_CONTACT_ID + " ASC"));
                    countCache.put(contactGroupId, memberIds.size());
                }
                b.append("(" + countCache.get(contactGroupId) + ")");
                button.setText(b);
                // Clicking reloads the recent-call contacts and selects position 1.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (selectedGroupId != -3) {
                            selectedGroupId = -3;
                                ArrayList<Long> memberIds = getJaltaTix().
                                        loadCallLogs(GroupListActivity.this,
                                getContentResolver().
                                    query(ContactHelper.HISTORY_URI, null, null, null,
                                        ContactHelper.COLUMN_CONTACT_ID + " ASC"));
                                Cursor mc = contactHelper.queryContacts(memberIds);
                            memberAdapter.changeCursor(prepareMemberCursor(mc));
                            isSystemGroup = true;
                            selectedDisplay = getString(StringIds.recentCalls());
                            selectedPosition = 1;
                            groupAdapter.notifyDataSetChanged();
                            }
                    }
                });
            } else {
                // For a real group, the tag stores the comma-joined id list (more_id for a merged
                // row, _id otherwise) so the click listener can recover every merged id from the
                // view. Both branches set the same text and tag, just from a different column.
                String columnName = "more_id";
                if (cursor.isNull(cursor.getColumnIndex(columnName))) {
                    columnName = ContactsContract.Groups._ID;
                    button.setText(b.append("(" +
                            cursor.getInt(cursor.getColumnIndex("count")) + ")"));
                    button.setTag(cursor.getString(cursor.getColumnIndex(columnName)));
                } else {
                    button.setText(b.append("(" +
                            cursor.getInt(cursor.getColumnIndex("count")) + ")"));
                    button.setTag(cursor.getString(cursor.getColumnIndex(columnName)));
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first id is compared with the selection. The OR selection over
                        // all ids, the summary lookup and the title mapping are the same as in
                        // resetListAdapter.
                        String[] groupIds = v.getTag().toString().split(",");
                        if (selectedGroupId != Integer.parseInt(groupIds[0])) {
                            selectedGroupId = Integer.parseInt(groupIds[0]);
                            StringBuilder selection = new StringBuilder();
                            for (int i = 0; i < groupIds.length; i++) {
                                selection.append(GroupMembership.GROUP_ROW_ID + "=" + groupIds[i]);
                                if (i != groupIds.length - 1) {
                                    selection.append(" OR ");
                                }
                            }
                            final Cursor mc = getContentResolver().
                                    query(ContactsContract.Data.CONTENT_URI,
                                            new String[]{"contact_id"},
                                            "(" + selection.toString() + ")" + " AND "
                                                    + GroupMembership.MIMETYPE + "=?",
                                            new String[]{GroupMembership.
                                                    CONTENT_ITEM_TYPE},
                                            "contact_id ASC");
                            if (mc != null) {
                                Cursor cursor1 = null;
                                if (mc.moveToFirst()) {
                                    ArrayList<Long> contactID = new ArrayList<Long>();
                                    do {
                                        long id = mc.getLong(
                                                mc.getColumnIndex(ContactHelper.COLUMN_CONTACT_ID));
                                        contactID.add(id);
                                    }
                                    while (mc.moveToNext());
                                    cursor1 = contactHelper.queryContacts(contactID);
                                }
                                memberAdapter.changeCursor(prepareMemberCursor(cursor1));
                                mc.close();
                            } else {
                                memberAdapter.changeCursor(null);
                            }
                            Cursor cur = getContentResolver().
                                    query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                                            new String[]{
                                                    ContactsContract.Groups.SYSTEM_ID,
                                                    ContactsContract.Groups.TITLE},
                                            ContactsContract.Groups._ID +
                                                    " = '" + groupIds[0] + "'",
                                            null, null);
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    isSystemGroup = !cur.isNull(cur.getColumnIndex(
                                            ContactsContract.Groups.SYSTEM_ID));
                                    if (cur.getString(cur.getColumnIndex(
                                            ContactsContract.Groups.TITLE)).
                                            equals(getString(StringIds.titleStarred()))) {
                                        isSystemGroup = true;
                                    }
                                    selectedTitle = cur.getString(
                                            cur.getColumnIndex(ContactsContract.Groups.TITLE));
                                    if (isSystemGroup) {
                                        if (selectedTitle.equals(getString(StringIds.titleMyContacts()))) {
                                            selectedDisplay = getString(StringIds.displayMyContacts());
                                        } else if (selectedTitle.
                                                equals(getString(StringIds.titleFriends()))) {
                                            selectedDisplay = getString(StringIds.displayFriends());
                                        } else if (selectedTitle.
                                                equals(getString(StringIds.titleFamily()))) {
                                            selectedDisplay = getString(StringIds.displayFamily());
                                        } else if (selectedTitle.
                                                equals(getString(StringIds.titleCoworkers()))) {
                                            selectedDisplay = getString(StringIds.displayCoworkers());
                                        } else if (selectedTitle.
                                                equals(getString(StringIds.titleStarred()))) {
                                            selectedDisplay = getString(StringIds.displayStarred());
                                        } else {
                                            selectedDisplay = selectedTitle;
                                        }
                                    } else {
                                        selectedDisplay = selectedTitle;
                                    }
                                    // Finds the selected row's position by scanning the group
                                    // cursor for the first id, then restores the cursor's
                                    // position. The buttons are redrawn only when the summary row
                                    // was found.
                                    Cursor cursor = groupAdapter.getCursor();
                                    int position = cursor.getPosition();
                                    if (cursor.moveToFirst()) {
                                        do {
                                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                            if (id == selectedGroupId) {
                                                selectedPosition = cursor.getPosition();
                                            }
                                        } while (cursor.moveToNext());
                                    }
                                    cursor.moveToPosition(position);
                                    groupAdapter.notifyDataSetChanged();
                                }
                                cur.close();
                            }
                        }
                    }
                });
            }
            // group button color
            Cursor colData = getContentResolver().query(
                    ContactGroups.CONTENT_URI, null,
                    "group_id = " + contactGroupId,
                    null, null);
            // The color row is queried on every bind. Both branches apply the same styling, and
            // they differ only in whether sColor could be read from the table.
            ImageView buttonView = (ImageView) view.findViewById(ResourceIds.ViewIds.groupColorImage());
            Drawable drawable = buttonView.getBackground();
            if (colData != null) {
                if (colData.moveToFirst()) {
                    sColor = colData.getInt(colData.getColumnIndex(
                            "color"));
                }
                button.setTextColor(ColorPalette.getContrastColor(sColor, GroupListActivity.this));
                // getColorResId maps the palette index to a string resource, so that resource must
                // hold a value Color.parseColor accepts, such as "#RRGGBB"; getContrastColor
                // supplies a text color for that same index.
                tintDrawable(drawable, Color.parseColor(
                    getString(ColorPalette.getColorResId(sColor))));
                applyBackground(buttonView, drawable);
                colData.close();
            } else {
                button.setTextColor(ColorPalette.getContrastColor(sColor, GroupListActivity.this));
                tintDrawable(drawable, Color.parseColor(
                    getString(ColorPalette.getColorResId(sColor))));
                applyBackground(buttonView, drawable);
            }
            // This is why every selection change calls notifyDataSetChanged: the highlight is
            // decided only here, by comparing the row's position with selectedPosition.
            button.setBackgroundResource((selectedPosition == cursor.getPosition()) ?
                    DrawableIds.buttonSelected() : DrawableIds.buttonNormal());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the item layout into a new LinearLayout with attachToRoot true, so bindView
            // finds the item's views by id through the wrapper.
            final LinearLayout view = new LinearLayout(context);
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(ResourceIds.LayoutIds.groupListItem(), view, true);
            return view;
        }
    }

    /**
     * Binds the indexed member cursor, whose rows are either contacts or section headers marked
     * with _id -1; a recycled view can be used for either kind.
     */
    private class MemberAdapter extends CursorAdapter {

        public MemberAdapter(Cursor cursor) {
            super(GroupListActivity.this, cursor,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            if (id != -1) {
                TextView textView = (TextView) view.findViewById(
                        ResourceIds.ViewIds.nameText());
                // An empty or null name shows the unknown label.
                String s = cursor.getString(cursor.getColumnIndex("name"));
                if (s == null || s.length() == 0) {
                    textView.setText(StringIds.labelUnknown());
                } else {
                    textView.setText(s);
                }
                textView = (TextView) view.findViewById(
                        ResourceIds.ViewIds.numberText());
                // The number is looked up per bind. INVISIBLE rather than GONE keeps the row
                // height the same when a contact has no number.
                s = contactHelper.getNumber(id);
                if (s == null || s.length() == 0) {
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    textView.setText(s);
                    textView.setVisibility(View.VISIBLE);
                }
                ImageView imageView = (ImageView) view.findViewById(
                        ResourceIds.ViewIds.statusIcon());
                // The status icon's visibility is decided by the resolver from this contact's
                // history rows.
                Cursor cursor1 = getContentResolver().
                        query(ContactHelper.HISTORY_URI, new String[]{ContactHelper.COLUMN_STATUS},
                                ContactHelper.COLUMN_CONTACT_ID + "=?", new String[]{String.valueOf(id)},
                                null);
                imageView.setVisibility(
                        getJaltaTix().isCursorValid(context, cursor1) ?
                                View.VISIBLE : View.INVISIBLE);
                // Each branch sets the header and contact parts explicitly, because recycled views
                // may last have shown the other kind of row.
                view.findViewById(ResourceIds.ViewIds.headerText()).setVisibility(View.GONE);
                view.findViewById(ResourceIds.ViewIds.contactLayout()).setVisibility(View.VISIBLE);
            } else {
                // 見出し行
                TextView textView = (TextView) view.findViewById(
                        ResourceIds.ViewIds.headerText());
                // The English header keys "Number", "Other" and "Unknown" are replaced by
                // localized labels, and any other key is shown unchanged.
                String s = cursor.getString(cursor.getColumnIndex("name"));
                if (s.equals("Number")) {
                    s = getString(StringIds.labelNumber());
                } else if (s.equals("Other")) {
                    s = getString(StringIds.labelOther());
                } else if (s.equals("Unknown")) {
                    s = getString(StringIds.labelUnknown());
                }
                textView.setText(s);
                // Headers take the selected group's color from ContactGroups, with 8 when there is
                // no row. Both inner branches style alike and differ only in whether the color was
                // read.
                int color = 8;
                Cursor colData = getContentResolver().query(
                        ContactGroups.CONTENT_URI, null,
                        "group_id = " + selectedGroupId, null,
                        null);
                if (colData != null) {
                    if (colData.moveToFirst()) {
                        color = colData.getInt(colData.getColumnIndex(
                                "color"));
                        textView.setTextColor(ColorPalette.getContrastColor(color,
                                GroupListActivity.this));
                        textView.setBackgroundResource(
                                ColorPalette.getColorResId(color));
                    } else {
                        textView.setTextColor(ColorPalette.getContrastColor(color,
                                GroupListActivity.this));
                        textView.setBackgroundResource(
                                ColorPalette.getColorResId(color));
                    }
                    colData.close();
                } else {
                    textView.setTextColor(
                            ColorPalette.getContrastColor(color, GroupListActivity.this));
                    textView.setBackgroundResource(ColorPalette.getColorResId(color));
                }
                view.findViewById(ResourceIds.ViewIds.headerText()).setVisibility(View.VISIBLE);
                view.findViewById(ResourceIds.ViewIds.contactLayout()).setVisibility(View.GONE);
                // The status icon is hidden on headers; the contact branch sets it visible or
                // invisible itself.
                view.findViewById(ResourceIds.ViewIds.statusIcon()).setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // getItem moves the adapter's cursor to the position, so the _id read here belongs to
            // that row. Header rows report disabled and cannot be clicked.
            Cursor cursor = (Cursor) memberAdapter.getItem(position);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            if (id == -1) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Same wrapping as GroupAdapter.newView, with the member item layout inflated into the
            // new LinearLayout.
            LinearLayout view = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(ResourceIds.LayoutIds.groupMemberItem(), view, true);
            return view;
        }
    }
}
