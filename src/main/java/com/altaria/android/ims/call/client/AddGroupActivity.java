/*
 * Lets the user name a new contact group for one account and pick which of that account's contacts
 * join it. onCreate collects the contacts behind the account's raw contacts into the static
 * contactsCursor and an ID list; onViewInflated builds a sectioned list from that cursor and wires
 * the Save and Cancel buttons. Row clicks and check-box clicks toggle entries in checkedContacts,
 * which bindView reads to restore check states as rows are reused. Save trims the name, rejects an
 * empty or existing title, inserts the group and adds a membership row for each checked contact
 * before closing.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.call.ContactHelper;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.util.Logger;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * グループ追加画面クラス
 */
public class AddGroupActivity extends BaseListActivity implements ImsActions {

    private EditText groupNameInput;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Taken from the launching intent's "account_name" extra; used both to filter raw contacts and
     * as the new group's account.
     */
    private String accountName;
    /**
     * This is static and is assigned only in onCreate. It is null when the account has no raw
     * contacts.
     */
    public static Cursor contactsCursor;

    private ContactHelper contactsHelper;
    /**
     * Maps a contact ID to its checked state; a missing key counts as unchecked. Row clicks and
     * check-box clicks both flip the same entry.
     */
    private HashMap<Long, Boolean> checkedContacts;
    /**
     * Filled in onCreate with the ID of every row of contactsCursor, checked or not; the save loop
     * walks it and keeps only IDs marked true in checkedContacts.
     */
    private ArrayList<Long> selectedContactIds = new ArrayList<Long>();
    private CursorAdapter listAdapter;

    //////////////////////////////////////////////////////////////////////
    // private members
    private Cursor buildContactCursor() {
        // The list cursor is built from the static contactsCursor with an extra blank item;
        // bindView treats rows whose _id is -1 as section headers.
        boolean addWhiteSpaceItem = true;
        return contactsHelper.createListCursor(ContactHelper.extractContacts(contactsCursor),
                addWhiteSpaceItem);
    }

    /**
     * Fetched by index from SpitzApplication and cast on each call; onResume calls it twice.
     */
    protected CallServiceResolver getCallManager() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }

    //------------------------------------------------------------------------------------------
    // interface methods

    /**
     * This method is called once by the Android framework when the activity is
     * first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently supplied in
     *                           onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面レイアウトを設定する
        this.setListContentWithTitle(ResourceIds.LayoutIds.addGroup(),
                ResourceIds.ViewIds.addGroupList(),
                0, ResourceIds.StringIds.addGroupTitle(),
                ResourceIds.MenuIds.addGroupMenu());

        contactsHelper = new ContactHelper(this);
        accountName = getIntent().getStringExtra ("account_name");
        // Account name and type are passed as query parameters, which limits the raw contacts
        // returned to that account.
        Uri rawContacts = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, getString(ResourceIds.StringIds.accountType()))
                .build();

        // Only CONTACT_ID is projected, since only the aggregate contact IDs are needed to look up
        // the contacts.
        Cursor accountRawContacts = getContentResolver().query(rawContacts,
                new String[]{RawContacts.CONTACT_ID}, null, null, null);

        // Reset first because the field is static and may still hold the cursor from an earlier
        // instance.
        contactsCursor = null;
        if (accountRawContacts != null) {
            // An empty result leaves contactsCursor null and the ID list empty.
            if (accountRawContacts.moveToFirst()) {
                ArrayList<Long> accountContactsId = new ArrayList<Long>();
                do {
                    accountContactsId.add(accountRawContacts.getLong(
                            accountRawContacts
                                    .getColumnIndex(RawContacts.CONTACT_ID)));
                } while (accountRawContacts.moveToNext());

                // The resulting cursor is not closed here, because buildContactCursor reads it
                // later when the view is inflated.
                contactsCursor = contactsHelper
                        .queryContacts(accountContactsId);
            }
            accountRawContacts.close();
        }

        // Every contact the account owns is recorded; which ones join the group is decided at save
        // time from checkedContacts.
        if (contactsCursor != null) {
            if (contactsCursor.moveToFirst()) {
                do {
                    selectedContactIds
                            .add(contactsCursor
                                    .getLong(contactsCursor
                                            .getColumnIndex(ContactHelper.ID_COLUMN)));
                } while (contactsCursor.moveToNext());
            }
        }
    }

    /**
     * Consumes the search key; all other keys go to the default handling.
     *
     * @param keyCode The key code of the event.
     * @param event   The event in which the key occurred.
     * @return true if the event was consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is read from the event rather than the parameter; a search key press is
        // swallowed so it never reaches the default handling.
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Called when a different activity comes into the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Selections are dropped only when the activity is closing; a pause for another screen
        // keeps them for its return.
        if (isFinishing()) {
            checkedContacts.clear();
        }
    }

    /**
     * Called when activity start-up is complete (after onStart() and
     * onRestoreInstanceState(Bundle) have been called).
     */
    @Override
    public void onResume() {
        getCallManager()
                .onNumberDialed(this, getCallManager().toDisplayString(this));
        super.onResume();
        // A new map is made only if none exists yet; after onPause clears it, the emptied map is
        // reused.
        if (checkedContacts == null) {
            checkedContacts = new HashMap<Long, Boolean>();
        }
    }


    //////////////////////////////////////////////////////////////////////
    // implementation for BaseContactsActivity

    /**
     * Called when the view for the contacts has been inflated, and set as the
     * contentview for the activity.
     *
     * @param view The inflated view.
     */
    @Override
    public void onViewInflated(View view) {
        // The adapter is built from the static contactsCursor, so onCreate must have filled it
        // first.
        listAdapter = new ContactCursorAdapter(buildContactCursor());
        setListAdapter(listAdapter);
        // Replaces any earlier selection map, so every check starts cleared when the view is
        // inflated.
        checkedContacts = new HashMap<Long, Boolean>();
        saveButton = (Button) findViewById(ResourceIds.ViewIds.addGroupSaveButton());
        saveButton.setOnClickListener(new Button.OnClickListener() {
            /** {@inheritDoc} */
            public void onClick(View view) {
                String newName = groupNameInput.getText().toString()
                        .replaceAll("^[\\s　]*", "")
                        .replaceAll("[\\s　]*$", "");
                if (newName.length() == 0 || newName.equals("")) {
                    Toast.makeText(AddGroupActivity.this,
                            ResourceIds.StringIds.groupNameRequired(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Looks for a group not marked deleted in the same account and type with the
                    // trimmed title; the values are bound through ? arguments.
                    String whereClause = ContactsContract.RawContacts.DELETED
                            + " = 0 AND "
                            + ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
                            + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "
                            + Groups.TITLE + "=?";
                    String[] whereArgs = new String[]{
                            String.valueOf(accountName),
                            getString(ResourceIds.StringIds.accountType()),
                            newName};
                    Cursor groupCursor = getContentResolver().query(
                            Groups.CONTENT_SUMMARY_URI, null, whereClause, whereArgs, null);
                    if (groupCursor != null) {
                        // A match means the title is taken: the user is told and the screen stays
                        // open for another name.
                        if (groupCursor.moveToFirst()) {
                            Toast.makeText(AddGroupActivity.this,
                                    ResourceIds.StringIds.groupAlreadyExists(),
                                    Toast.LENGTH_SHORT).show();
                            groupCursor.close();
                            return;
                        }
                        groupCursor.close();
                    }
                    // Capacity 3 fits the title, account name and account type; the same object is
                    // cleared and reused for each membership row below.
                    ContentValues groupValues = new ContentValues(3);
                    groupValues.put(Groups.TITLE, newName);
                    groupValues.put(Groups.ACCOUNT_NAME, accountName);
                    groupValues.put(Groups.ACCOUNT_TYPE,
                            getString(ResourceIds.StringIds.accountType()));
                    Uri uri = getContentResolver().insert(Groups.CONTENT_URI,
                            groupValues);
                    // The ID is -1 when no URI is returned or it has no ID segment. No members are
                    // added then, but the screen still closes.
                    long groupId = uri != null ? ContentUris.parseId(uri) : -1;
                    if (groupId != -1) {
                        // Example: with IDs [12, 15] and checkedContacts {12=false, 15=true}, only
                        // contact 15 is added; an ID never clicked has no key and is skipped.
                        for (int index = 0; index < selectedContactIds.size(); index++) {
                            if (checkedContacts
                                    .containsKey(selectedContactIds.get(index))) {
                                if (checkedContacts
                                        .get(selectedContactIds.get(index))) {
                                    // The contact ID is put into the selection as a quoted
                                    // literal; only the first raw contact found for it gets the
                                    // membership row.
                                    Cursor cursor = getContentResolver()
                                            .query(RawContacts.CONTENT_URI,
                                                    new String[]{RawContacts._ID},
                                                    RawContacts.CONTACT_ID + " = '"
                                                            + selectedContactIds
                                                            .get(index) + "'", null,
                                                    null);
                                    if (cursor.moveToFirst()) {
                                        groupValues.clear();
                                        groupValues
                                                .put(GroupMembership.RAW_CONTACT_ID,
                                                        Long.valueOf(cursor.getLong(cursor
                                                                .getColumnIndex(RawContacts._ID))));
                                        groupValues
                                                .put(GroupMembership.MIMETYPE,
                                                        GroupMembership.CONTENT_ITEM_TYPE);
                                        // Each membership is a Data row of the GroupMembership
                                        // type linking one raw contact to the new group's row ID.
                                        groupValues.put(GroupMembership.GROUP_ROW_ID,
                                                Long.valueOf(groupId));
                                        getContentResolver().insert(
                                                ContactsContract.Data.CONTENT_URI, groupValues);
                                    }
                                    cursor.close();
                                }
                            }
                        }
                    }
                    // Reached after any insert attempt, including when the group ID is -1.
                    finish();
                }
            }
        });
        cancelButton = (Button) findViewById(ResourceIds.ViewIds.addGroupCancelButton());
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            /** {@inheritDoc} */
            public void onClick(View view) {
                finish();
            }
        });
        groupNameInput = (EditText) findViewById(ResourceIds.ViewIds.addGroupNameEdit());
    }

    /**
     * Called when a contact list entry has been clicked.
     *
     * @param l        The ListView where the click happened
     * @param v        The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id       The row id of the contact that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.debug("AddGroupActivity", "onListItemClick id:" + id);
        CheckBox box = (CheckBox) v.findViewById(ResourceIds.ViewIds.contactCheckBox());
        boolean selected = false;
        // Flips the stored state for this row's id, treating a missing key as unchecked, and
        // mirrors it on the row's check box so map and view agree.
        if (checkedContacts.containsKey(id)) {
            selected = checkedContacts.get(id);
        }
        checkedContacts.put(id, !selected);
        box.setChecked(!selected);
        super.onListItemClick(l, v, position, id);
    }

    //////////////////////////////////////////////////////////////////////
    // inner classes

    /**
     * Adapter that populates the contact list, with section header rows.
     */
    private class ContactCursorAdapter extends CursorAdapter {

        /**
         * Constructs a contact cursor adapter.
         *
         * @param cursor The contact cursor
         */
        public ContactCursorAdapter(Cursor cursor) {
            // FLAG_REGISTER_CONTENT_OBSERVER registers a content observer on the cursor so changes
            // to its content reach the adapter.
            super(AddGroupActivity.this, cursor,
                    FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * @see android.widget.CursorAdapter#bindView(android.view.View,
         * android.content.Context, android.database.Cursor)
         */
        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // An _id of -1 marks a section header row; any other value is a contact ID, used below
            // for the phone number lookup and as the check-box key.
            long headerId = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            if (headerId != -1) {

                ImageView imageView = (ImageView) v
                        .findViewById(ResourceIds.ViewIds.contactPhoto());
                // A photoid of -1 means there is no photo row, and the default picture is shown.
                int id = cursor.getInt(cursor.getColumnIndex("photoid"));
                if (id != -1) {
                    Uri uri = ContentUris.withAppendedId(ContactHelper.PHOTO_DATA_URI, id);
                    byte[] data = null;
                    Cursor cursorPhoto = null;
                    // A failed query or blob read only leaves data null, so the default picture is
                    // used instead of failing the row; on an empty photo cursor getBlob throws and
                    // the catch absorbs it the same way.
                    try {
                        cursorPhoto = AddGroupActivity.this.getContentResolver().query(
                                uri, new String[]{ContactHelper.PHOTO_COLUMN}, null,
                                null, null);
                    } catch (Exception e) {
                        Logger.warn("AddGroupActivity", "getPhotoDataQuery:Exception = " + e);
                    }
                    if (cursorPhoto != null) {
                        cursorPhoto.moveToFirst();
                        try {
                            data = cursorPhoto.getBlob(0);
                        } catch (Exception e) {
                        }
                        cursorPhoto.close();
                    }
                    if (data != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(
                                data, 0,
                                data.length));
                    } else {
                        imageView
                                .setImageResource(ResourceIds.DrawableIds
                                        .defaultContactPhoto());
                    }
                } else {
                    imageView
                            .setImageResource(ResourceIds.DrawableIds
                                    .defaultContactPhoto());
                }
                TextView nameTextView = (TextView) v
                        .findViewById(ResourceIds.ViewIds.contactName());
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                // A null or empty name falls back to the unknown-name string, and a missing phone
                // number hides its view entirely.
                if (name != null && name.length() != 0) {
                    nameTextView.setText(name);
                } else {
                    nameTextView.setText(ResourceIds.StringIds
                            .unknownName());
                }
                TextView phoneNumberTextView = (TextView) v
                        .findViewById(ResourceIds.ViewIds.contactNumber());
                String phoneNumber = contactsHelper
                        .getPhoneNumber(headerId);
                if (phoneNumber != null && phoneNumber.length() != 0) {
                    phoneNumberTextView.setText(phoneNumber);
                    phoneNumberTextView.setVisibility(View.VISIBLE);
                } else {
                    phoneNumberTextView.setVisibility(View.GONE);
                }
                CheckBox box = (CheckBox) v.findViewById(ResourceIds.ViewIds.contactCheckBox());
                // Views are reused, so the tag and listener are set on every bind and the check
                // state is restored from checkedContacts; otherwise a recycled box would show
                // another contact's state.
                box.setTag(Long.valueOf(headerId));
                box.setOnClickListener(new CheckBox.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the id of the row bound last, so the click toggles the
                        // right entry even after reuse; the box changes its own checked state, so
                        // only the map is updated.
                        long id = (Long) view.getTag();
                        boolean selected = false;
                        if (checkedContacts.containsKey(id)) {
                            selected = checkedContacts.get(id);
                        }
                        checkedContacts.put(id, !selected);
                    }
                });
                boolean selected = false;
                if (checkedContacts.containsKey(headerId)) {
                    selected = checkedContacts.get(headerId);
                }
                box.setChecked(selected);
                TextView textView = (TextView) v
                        .findViewById(ResourceIds.ViewIds.headerText());
                // Contact rows hide the header text and show the contact block; header rows below
                // do the reverse.
                textView.setVisibility(View.GONE);
                LinearLayout layout = (LinearLayout) v
                        .findViewById(ResourceIds.ViewIds.contactRow());
                layout.setVisibility(View.VISIBLE);
            } else {
                TextView textView = (TextView) v
                        .findViewById(ResourceIds.ViewIds.headerText());
                String header = cursor.getString(cursor
                        .getColumnIndex("name"));
                // The fixed labels Number, Other and Unknown are replaced by localized strings;
                // any other header text is shown unchanged.
                if (header.equals("Number")) {
                    header = AddGroupActivity.this
                            .getString(ResourceIds.StringIds
                                    .getNumberLabel());
                } else if (header.equals("Other")) {
                    header = AddGroupActivity.this
                            .getString(ResourceIds.StringIds
                                    .getOtherLabel());
                } else if (header.equals("Unknown")) {
                    header = AddGroupActivity.this
                            .getString(ResourceIds.StringIds
                                    .unknownName());
                }
                textView.setText(header);
                textView.setVisibility(View.VISIBLE);
                LinearLayout layout = (LinearLayout) v
                        .findViewById(ResourceIds.ViewIds.contactRow());
                layout.setVisibility(View.GONE);
            }
        }

        /**
         * @see android.widget.CursorAdapter#newView(Context context, Cursor
         * cursor, ViewGroup parent)
         */
        @Override
        public View newView(Context context, Cursor cursor,
                            ViewGroup parent) {
            // Each item is inflated into a fresh LinearLayout with attachToRoot true, so the
            // wrapper becomes the row view and bindView finds the child views under it.
            LinearLayout layout = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(ResourceIds.LayoutIds.contactListItem(), layout, true);

            return layout;
        }

    }
}
