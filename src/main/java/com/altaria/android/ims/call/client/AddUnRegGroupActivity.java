/*
 * Lets the user pick contacts of one account that belong to no group and add them to a chosen
 * group of that same account. onCreate joins group-membership rows against the account's raw
 * contacts, stores the matching contacts in the static memberCursor and copies their ids into
 * contactIds. onViewInflated then builds the list from memberCursor and wires the group, save and
 * cancel buttons, so onCreate must run first. Checkbox clicks and row clicks both toggle entries
 * in checkedStates, keyed by contact id. Save reads the group chosen in the dialog, finds that
 * group's id and inserts one membership row for each checked contact.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.ContactHelper;
import android.database.CursorJoiner;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class AddUnRegGroupActivity extends BaseListActivity implements ImsActions {
    private CursorAdapter adapter; // an adapter for the contactList
    /**
     * Set by onCreate and read by loadContactCursor when the view is inflated, so onCreate must
     * run first. It is null when onCreate finds no contacts for the account.
     */
    public static Cursor memberCursor;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Maps a contact id to its checked state; an id with no entry counts as unchecked. The map is
     * created in onResume or onViewInflated, and is cleared in onPause only when the activity is
     * finishing.
     */
    private HashMap<Long, Boolean> checkedStates;
    private ContactHelper contactHelper;
    private Button groupButton;
    private String accountName;
    /**
     * Ids of every contact in memberCursor, in cursor order, filled at the end of onCreate; save
     * walks this list, so a contact not in it can never be added to a group.
     */
    private ArrayList<Long> contactIds = new ArrayList<Long>();

    /**
     * Loads and returns a cursor over the contacts listed in memberCursor.
     * <p>
     * @return a cursor over the contacts listed in memberCursor.
     */
    private Cursor loadContactCursor() {
		Cursor contactCursor = null;
		ArrayList<Long> contactIds = null;
        // This local list hides the contactIds field, which is filled in onCreate and not here.
        contactIds = ContactHelper.extractIds(memberCursor);
		// The returned cursor backs the adapter, and bindView reads its _id, photoid and name
		// columns from each row.
		contactCursor = contactHelper.queryMembers(contactIds, true);
        return contactCursor;
    }

    /**
     * A subclass of CursorAdapter that is specifically designed for displaying Contact info in a ListView.
     */
    private class ContactAdapter extends CursorAdapter {

        public ContactAdapter(Cursor cursor) {
            // The flag makes the adapter watch the cursor for content changes.
            super(AddUnRegGroupActivity.this, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            Uri PHOTO_URI;
            // bind the cursor data to the views of the desired layout
            long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            // An id of -1 marks a section header row, whose name column holds the header text; any
            // other id is a contact row that shows the photo, name, number and checkbox.
            if (contactId != -1) {
                // binds the photo
                ImageView photoView = (ImageView) v.findViewById(ResourceIds.ViewIds.getPhotoViewId());
                // get the photoId
                int photoId = cursor.getInt(cursor.getColumnIndex("photoid"));
                // get the photo by photoId
                if (photoId != -1) {
                    // The photo row id is appended to the helper's photo URI, and one column
                    // holding the image bytes is requested.
                    PHOTO_URI = ContentUris.withAppendedId(ContactHelper.PHOTO_URI, photoId);
                    Cursor cur = null;
                    byte[] photoData = null;
                    try {
                        // If the query throws, the error is logged and cur stays null, so the
                        // default photo is shown.
                        cur = getContentResolver().query(PHOTO_URI, new String[] { ContactHelper.PHOTO_COLUMN }, null, null, null);
                    }
                    catch(Exception e) {
                        Logger.error("AddUnRegGroupActivity", "getPhotoDataQuery:Exception = " + e);
                    }
                    if (cur != null) {
                        // The result of moveToFirst is not checked: on an empty cursor getBlob
                        // throws, the catch swallows it, and photoData stays null, so the default
                        // photo is used.
                        cur.moveToFirst();
                        try {
                            photoData = cur.getBlob(0);
                        }
                        catch(Exception ex) {
                        }
                        cur.close();
                    }

                    if (photoData!=null) {
                        Bitmap bm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                        photoView.setImageBitmap(bm);
                    }
                    else {
                        photoView.setImageResource(ResourceIds.DrawableIds.getDefaultPhotoId());
                    }
                }
                else {
                    photoView.setImageResource(ResourceIds.DrawableIds.getDefaultPhotoId());
                }
                // binds the name
                TextView nameView = (TextView) v.findViewById(ResourceIds.ViewIds.getNameViewId());
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (name == null || name.length() == 0) {
                    nameView.setText(ResourceIds.StringIds.getUnknownLabel());
                } else {
                    nameView.setText(name);
                }
                // binds the number
                TextView numberView = (TextView) v.findViewById(ResourceIds.ViewIds.getNumberViewId());
                // The number is looked up through the helper on every bind; an empty or missing
                // number hides the view so the row shrinks to the name.
                String phone = contactHelper.getPhoneNumber(contactId);
                if ((phone == null) || (phone.length() == 0)) {
                    numberView.setVisibility(View.GONE);
                } else {
                    numberView.setVisibility(View.VISIBLE);
                    numberView.setText(phone);
                }
                
                // binds the checkbox
                CheckBox cb = (CheckBox) v.findViewById(ResourceIds.ViewIds.getCheckBoxId());
                // Rows are recycled, so the contact id travels in the tag and the listener reads
                // it from the clicked view rather than from the cursor position.
                cb.setTag(contactId);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long id = (Long) v.getTag();
                        // A missing key counts as false. For example, if id 42 is absent, the
                        // first click stores true and the second stores false.
                        boolean isChecked = checkedStates.containsKey(id) ? checkedStates.get(id)
                                .booleanValue() : false;
                        checkedStates.put(id, !isChecked);
                    }
                });
                // The state is set again from the map because a recycled view may still show the
                // checkbox state of the row it last displayed.
                cb.setChecked(checkedStates.containsKey(contactId) ? checkedStates.get(
                        contactId).booleanValue() : false);
                
                ((TextView) v.findViewById(ResourceIds.ViewIds.getHeaderTextId())).setVisibility(View.GONE);
                // A contact row hides the header text and shows the member layout; the header
                // branch below does the opposite, because the same layout serves both kinds of
                // row.
                LinearLayout lyt = (LinearLayout) v.findViewById(ResourceIds.ViewIds.getMemberLayoutId());
                lyt.setVisibility(View.VISIBLE);
            } else {
                TextView headerView = (TextView) v.findViewById(ResourceIds.ViewIds.getHeaderTextId());
                String header = cursor.getString(cursor.getColumnIndex("name"));
                // The three fixed header keys are replaced by localized labels; any other header
                // text is shown as it is.
                if (header.equals("Number")) {
                    header = getString(ResourceIds.StringIds.getNumberLabel());
                } else if (header.equals("Other")) {
                    header = getString(ResourceIds.StringIds.getOtherDisplayLabel());
                } else if (header.equals("Unknown")) {
                    header = getString(ResourceIds.StringIds.getUnknownLabel());
                }
                headerView.setText(header);
                ((TextView) v.findViewById(ResourceIds.ViewIds.getHeaderTextId())).setVisibility(View.VISIBLE);
                LinearLayout lyt = (LinearLayout) v.findViewById(ResourceIds.ViewIds.getMemberLayoutId());
                lyt.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // creates a new view for our list item
            LinearLayout layout = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The item layout is inflated into a new LinearLayout and attached to it, so the
            // wrapper is the view handed back to the adapter and passed to bindView.
            inflater.inflate(ResourceIds.LayoutIds.getContactItemLayout(), layout, true);
            return layout;
        }
    }

    /**
     * Returns the application's call service.
     */
    protected CallServiceResolver getSessionManager() {
        // The application's object registry returns an untyped object for this key, and the cast
        // assumes it is the call service resolver.
        CallServiceResolver sessionManager = (CallServiceResolver) SpitzApplication.getObject(2);
        return sessionManager;
    }

    /**
     * Sets up the screen and collects the contacts of the account that belong to no group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int activityLayoutId = ResourceIds.LayoutIds.getActivityLayout();
        int listId = ResourceIds.ViewIds.getListViewId();
        int headerId = 0;
        int titleStringId = ResourceIds.StringIds.getListTitleString();
        int menuId = ResourceIds.MenuIds.getMenuId();
        // Sets the activity layout, list view, title and menu through the base class before any
        // view lookups.
        setListContentWithTitle(activityLayoutId, listId, headerId, titleStringId, menuId);
        contactHelper = new ContactHelper(this);
        // The account name comes from the launching intent and limits every raw-contact and group
        // query in this class.
        accountName = getIntent().getStringExtra("account_name");
        // The static field is reset so that a cursor left by an earlier instance is not shown when
        // this account has no matching contacts.
        memberCursor = null;
        // Contacts that are members of any group.
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                            new String[]{GroupMembership.CONTACT_ID},
                                            ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                                            "CAST(" + GroupMembership.CONTACT_ID + " AS TEXT) ASC");
                                            
        if (cursor != null) {
            Cursor rCursor = null;
            // If group memberships exist, the account's contacts are joined against them. If there
            // are none at all, every raw contact of the account qualifies.
            if (cursor.moveToFirst()) {
                // Both cursors are sorted by contact id cast to text because CursorJoiner compares
                // key values as strings and needs both sides sorted ascending in that same order;
                // a numeric sort would place 9 before 10, while the string comparison expects "10"
                // before "9".
                rCursor = getContentResolver()
                        .query(RawContacts.CONTENT_URI,
                                new String[] { RawContacts.CONTACT_ID },
                                RawContacts.ACCOUNT_TYPE
                                        + " = ?"
                                        + " AND "
                                        + RawContacts.ACCOUNT_NAME
                                        + " = ?",
                                        new String[] {
                                                getString(ResourceIds.StringIds.getAccountTypeString()),
                                                String.valueOf(accountName) },
                                        "CAST(" + ContactHelper.CONTACT_ID_COLUMN + " AS TEXT) ASC");
            
                if (rCursor != null) {
                    ArrayList<Long> contactIds = new ArrayList<Long>();
        
                    // Keep only the account's contacts that have no group membership.
                    CursorJoiner joiner = new CursorJoiner(cursor,
                            new String[] {GroupMembership.CONTACT_ID},
                            rCursor, new String[] { RawContacts.CONTACT_ID });
                    // CursorJoiner reports LEFT for an id found only among memberships, RIGHT for
                    // one found only among the account's raw contacts, and BOTH for a match. For
                    // example, memberships {3, 5} and account contacts {3, 7} give BOTH for 3,
                    // LEFT for 5 and RIGHT for 7, so only 7 is kept.
                    for (CursorJoiner.Result joinerResult : joiner) {
                        try {
                            switch (joinerResult) {
                                case RIGHT:
                                    // On a RIGHT result the joiner leaves rCursor positioned on
                                    // the unmatched row, so its contact id is read from there.
                                    long contactId = rCursor
                                            .getLong(rCursor
                                                    .getColumnIndex(RawContacts.CONTACT_ID));
                                    contactIds.add(contactId);
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Here contactIds is the local list of ungrouped ids, not the field; the field
                    // is filled from memberCursor further down.
                    memberCursor = contactHelper.queryContactsByIds(contactIds);
                    rCursor.close();
                }
            } else {
                // With no membership rows there is nothing to join, so the account's raw contacts
                // are read directly and each one's contact id is kept.
                rCursor = getContentResolver()
                        .query(RawContacts.CONTENT_URI,
                                null,
                                RawContacts.ACCOUNT_TYPE
                                        + " = ?"
                                        + " AND "
                                        + RawContacts.ACCOUNT_NAME
                                        + " = ?",
                                        new String[] {
                                                getString(ResourceIds.StringIds.getAccountTypeString()),
                                                String.valueOf(accountName) },
                                        null);
                
                if (rCursor != null) {
                    if (rCursor.moveToFirst()) {
                        ArrayList<Long> contactIds = new ArrayList<Long>();
                        do {
                            contactIds.add(rCursor
                                    .getLong(rCursor
                                            .getColumnIndex(RawContacts.CONTACT_ID)));
                        }
                        while(rCursor.moveToNext());
                    
                        memberCursor = contactHelper
                                .queryContactsByIds(contactIds);
                    }
                    rCursor.close();
                }
            }
            // The membership cursor is closed only after the join, because the joiner reads both
            // cursors while it iterates.
            cursor.close(); 
        }

        // The field is filled only when memberCursor exists and has rows; otherwise contactIds
        // stays empty and save inserts nothing.
        if (memberCursor != null && memberCursor.moveToFirst()) {
            do {
                contactIds.add(memberCursor.getLong(memberCursor.getColumnIndex(ContactHelper.CONTACT_ID_COLUMN)));
            } while (memberCursor.moveToNext());
        }
    }

    /** Ignores the search key on the keypad. */
    @Override
    public boolean onKeyDown(int keyCodeEvent, KeyEvent keyEvent) {
        // Returning true consumes the search key, so it is not passed on to the base class.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCodeEvent, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Selections are dropped only when the activity is finishing, so an ordinary pause keeps
        // them.
        if (isFinishing()) {
            checkedStates.clear();
        }      
    }
    
    /** Notifies the call service and makes sure the checked states exist. */
    @Override
    public void onResume() {
        CallServiceResolver vcard = getSessionManager();
        vcard.onNumberDialed(this, vcard.toDisplayString(this));
        super.onResume();
        // The map is created only if it does not already exist, so selections made before a pause
        // survive the resume.
        if (checkedStates == null) {
            checkedStates = new HashMap<Long, Boolean>();
        }
    }

    /** Configures the list and adapter when the view is inflated. */
    @Override
    public void onViewInflated(View view) {
        // Relies on memberCursor having been set by onCreate.
        Cursor contactCursor = loadContactCursor();
        adapter = new ContactAdapter(contactCursor);
        setListAdapter(adapter);
        // A fresh map is created here, so every inflation of the view starts with nothing checked.
        checkedStates = new HashMap<Long, Boolean>();
        groupButton = (Button) findViewById(ResourceIds.ViewIds.getGroupButtonId());
        groupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the non-deleted groups of this account, matched by both account name and
                // account type.
                Cursor cursor = getContentResolver().query(Groups.CONTENT_SUMMARY_URI, null,
                        Groups.DELETED + " = 0 AND "
                        + Groups.ACCOUNT_NAME + " = ? AND "
                        + Groups.ACCOUNT_TYPE + " = ?",
                        new String[]{String.valueOf(accountName),
                                getString(ResourceIds.StringIds.getAccountTypeString())},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) { // Collect the group titles of the account
                        // The array is sized from the row count and each title goes to the slot of
                        // its cursor position, so the dialog items appear in cursor order.
                        String[] titles = new String[cursor.getCount()];
                        do {
                            String title = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
                            // The built-in system group titles are shown as localized labels, and
                            // any other title is shown unchanged; save reverses this mapping.
                            if (title.equals(getString(ResourceIds.StringIds.getSystemFriendsTitle()))) {
                                titles[cursor.getPosition()] = getString(ResourceIds.StringIds.getFriendsLabel());
                            } else if (title.equals(getString(ResourceIds.StringIds.getSystemFamilyTitle()))) {
                                titles[cursor.getPosition()] = getString(ResourceIds.StringIds.getFamilyLabel());
                            } else if (title.equals(getString(ResourceIds.StringIds.getSystemCoworkersTitle()))) {
                                titles[cursor.getPosition()] = getString(ResourceIds.StringIds.getCoworkersLabel());
                            } else if (title.equals(getString(ResourceIds.StringIds.getSystemSchoolmatesTitle()))) {
                                titles[cursor.getPosition()] = getString(ResourceIds.StringIds.getSchoolmatesLabel());
                            } else if (title.equals(getString(ResourceIds.StringIds.getSystemOtherTitle()))) {
                                titles[cursor.getPosition()] = getString(ResourceIds.StringIds.getOtherLabel());
                            } else {
                                titles[cursor.getPosition()] = title;
                            }
                        } while (cursor.moveToNext());

                        AlertDialog.Builder builder = new AlertDialog.Builder(AddUnRegGroupActivity.this);
                        builder.setTitle(ResourceIds.StringIds.getGroupDialogTitle());
                        builder.setItems(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen label is stored only as the button text, and save
                                // reads it back from there.
                                groupButton.setText(titles[which]);
                            }
                        });
                        // When the account has no groups, no dialog appears, but the cursor is
                        // closed in either case.
                        builder.show();
                    }
                    cursor.close();
                }
            }
        });
        
        saveButton = (Button) findViewById(ResourceIds.ViewIds.getSaveButtonId());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupTitle = groupButton.getText().toString();
                // If the button still shows the placeholder text, no group was picked, so a toast
                // is shown and the screen stays open.
                if (groupTitle.equals(getString(ResourceIds.StringIds.getNoGroupSelectedString()))) {
                    Toast.makeText(AddUnRegGroupActivity.this,
                            ResourceIds.StringIds.getNoGroupSelectedString(), Toast.LENGTH_SHORT)
                            .show();
                    return;
                } else if (groupTitle.equals(getString(ResourceIds.StringIds.getFriendsLabel()))) {
                    // This reverses the mapping made in the group dialog. For example, the
                    // localized Friends label becomes the system friends title used in the lookup
                    // below, while a custom group title passes through unchanged.
                    groupTitle = getString(ResourceIds.StringIds.getSystemFriendsTitle());
                } else if (groupTitle.equals(getString(ResourceIds.StringIds.getFamilyLabel()))) {
                    groupTitle = getString(ResourceIds.StringIds.getSystemFamilyTitle());
                } else if (groupTitle.equals(getString(ResourceIds.StringIds.getCoworkersLabel()))) {
                    groupTitle = getString(ResourceIds.StringIds.getSystemCoworkersTitle());
                } else if (groupTitle.equals(getString(ResourceIds.StringIds.getSchoolmatesLabel()))) {
                    groupTitle = getString(ResourceIds.StringIds.getSystemSchoolmatesTitle());
                } else if (groupTitle.equals(getString(ResourceIds.StringIds.getOtherLabel()))) {
                    groupTitle = getString(ResourceIds.StringIds.getSystemOtherTitle());
                }

                // Looks up the group id by its title within this account.
                Cursor groupCur = getContentResolver().query(Groups.CONTENT_SUMMARY_URI,
                                    new String[] { Groups._ID },
                                    Groups.TITLE + " = ?"
                                    + " AND "
                                    + Groups.ACCOUNT_TYPE
                                    + " = ?"
                                    + " AND "
                                    + Groups.ACCOUNT_NAME
                                    + " = ?"
                                    , new String[] { groupTitle,
                                            getString(ResourceIds.StringIds.getAccountTypeString()),
                                            String.valueOf(accountName) }
                                    , null);
                
                if(groupCur != null) {
                    // Only the first matching group is used. If none matches, nothing is inserted,
                    // but the activity still finishes below.
                    if (groupCur.moveToFirst()) { 
                        // One ContentValues object is reused for every insert and cleared before
                        // each contact.
                        ContentValues values = new ContentValues(3);
                        long groupId = groupCur.getLong(0);
                        // Goes through the ids loaded in onCreate, so a checked id that is not in
                        // that list is ignored.
                        for (int i = 0; i < contactIds.size(); i++){
                            boolean isChecked = checkedStates.containsKey(contactIds.get(i)) ? checkedStates.get(contactIds.get(i)) : false;
                            if (isChecked) {
                                Cursor rawCur = getContentResolver().query(RawContacts.CONTENT_URI,
                                        new String[]{"_id"},
                                        RawContacts.CONTACT_ID + " = '" + contactIds.get(i) + "'",
                                        null, null);
                                // Only the contact's first raw contact gets the membership row; if
                                // the contact has no raw contact, it is skipped.
                                if (rawCur.moveToFirst()) {
                                    values.clear();
                                    values.put(GroupMembership.RAW_CONTACT_ID, rawCur.getLong(rawCur.getColumnIndex("_id")));
                                    values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                                    values.put(GroupMembership.GROUP_ROW_ID, groupId);
                                    // Inserts a data row with the group-membership MIME type,
                                    // which links that raw contact to the chosen group.
                                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                                }
                                rawCur.close();
                            }
                        }
                    }
                    groupCur.close();
                }                    
                // Finishes whether or not a group was found or any row was inserted.
                finish();
            }
        });
        cancelButton = (Button) findViewById(ResourceIds.ViewIds.getCancelButtonId());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without writing anything.
                finish();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.info("AddUnRegGroupActivity", "onListItemClick id:" + id);
        CheckBox cb = (CheckBox) v.findViewById(ResourceIds.ViewIds.getCheckBoxId());
        // The id that CursorAdapter passes here is the row's _id, the same Contacts._ID column
        // that bindView stores as the checkbox tag, so row clicks and checkbox clicks toggle the
        // same map entry.
        boolean isChecked = checkedStates.containsKey(id) ? checkedStates
                .get(id).booleanValue() : false;
        checkedStates.put(id, !isChecked);
        // A row click does not go through the checkbox listener, so the visible checkbox is
        // updated here to match the map.
        cb.setChecked(!isChecked);
        super.onListItemClick(l, v, position, id);
    }
}
