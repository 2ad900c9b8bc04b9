/*
 * Shows one contact's details: a header with name, subtitle, photo, account and a name-type icon,
 * above a list of phone, email and address rows, all read through ContactHelper queries. The
 * contact URI comes from the launching intent's data. Every reload goes through refreshRunnable,
 * which is posted on the main looper by scheduleRefresh; the first post comes from onViewInflated,
 * and later ones come from resumes and from content observers that are registered in onResume and
 * removed in onPause. ContactListAdapter builds one ContactEntry per list position and keeps it in
 * cacheMap. Each row button carries its position as a tag, so the shared click handlers can find
 * that row's data for favorites, calls, email and maps.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppContract;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;
import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.Styles;

import account.AccountResolver;
import app.call.ContactHelper;
import app.call.PhoneNumberFormat;
import app.call.SipUriParser;
import carrier.AppPermissions;
import app.device.ObjectCache;
import app.call.resolver.CallServiceResolver;
import sip.core2.ProfileRegistry;
import app.contacts.ui.ImsActions;
import app.util.AppUtils;
import app.util.Logger;

import java.text.MessageFormat;
import java.util.HashMap;

public class ContactItemActivity extends BaseListActivity implements ImsActions {
    private static final String TAG = "ContactItemActivity";
    /**
     * Contact row returned by queryContact(contactUri). Each refresh replaces it.
     * updatePhotoAndAccount reads the photo id from it, and onDestroy closes it.
     */
    private Cursor itemCursor;
    /**
     * Detail rows for contactId that back the list. Later refreshes pass each new cursor to the
     * adapter through changeCursor, and onDestroy closes the current one.
     */
    private Cursor dataCursor;
    private Uri contactUri;
    /**
     * Set to the activity itself in onCreate. bindView passes it to AccountResolver when it
     * decides which row buttons to show.
     */
    private Context appContext;
    
    /**
     * All refreshes are posted through this handler, so they run on the UI thread and a pending
     * one can be removed before it runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private CursorAdapter listAdapter;
    
    /**
     * The header views stay null until onViewInflated looks them up. updateDisplay and
     * updatePhotoAndAccount write to them without null checks, so they must only run after
     * inflation.
     */
    private TextView nameView = null;
    private TextView subtitleView = null;
    private ImageView photoView = null;
    private ImageView typeIconView = null;
    private TextView addressView = null;
    private ImageView accountIconView = null;
    private TextView accountNameView = null;
   
    /**
     * Header name as it is shown on screen, recorded by updateDisplay. The phone-row call handler
     * passes it along with the row's own data.
     */
    private String displayName = null;
    /**
     * Holds -1 until the first refresh reads the id from itemCursor. After that it drives the
     * detail queries, the observer URIs, and the edit and delete actions.
     */
    private long contactId = -1;
    /**
     * False until the first onResume after view inflation. onViewInflated has already scheduled a
     * refresh at that point, so only later resumes need to schedule another.
     */
    private boolean resumed = false;
    private CallServiceResolver callActions = null;
    private ContactHelper contactHelper;
    
    /**
     * ContactEntry objects keyed by list position. refreshRunnable clears the map whenever the
     * cursor is replaced, because a position can then refer to a different row. Click handlers
     * read and update it inside synchronized blocks.
     */
    private final HashMap<Integer, ContactEntry> cacheMap = new HashMap<Integer, ContactEntry>();
    
    /**
     * Several queries in this class can return null, so closing accepts null and does nothing in
     * that case.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }
    
    // The favorite toggle's view id doubles as the tag key holding a row's list position.
    private static int getTagKey() {
        return ViewIds.favoriteToggle();
    }
    
    /**
     * Its onChange calls arrive on the main looper. Any change under the watched contact URIs only
     * schedules a refresh, and scheduleRefresh merges bursts of changes into a single reload.
     */
    private final ContentObserver contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.debug(TAG, "ContentObserver:onChange");
            scheduleRefresh();
        }
    };
    
    /**
     * Moves the contact cursor to its first row to read the contact id, then queries that
     * contact's detail rows. It creates the adapter on the first run and swaps the cursor on later
     * runs, then redraws the photo, account and name header. If the contact query returns null or
     * no rows, for example after the contact is deleted, the activity finishes instead.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "changedRunnable run");
            // The map is cleared before the new cursor is bound. Otherwise bindView would reuse
            // entries built from the old rows that sat at the same positions.
            cacheMap.clear();
            itemCursor = contactHelper.queryContact(contactUri);
            if (itemCursor != null && itemCursor.moveToFirst()) {
                int idxContactId = itemCursor.getColumnIndex(ContactHelper.contactIdColumn);
                contactId = itemCursor.getLong(idxContactId);
                dataCursor = contactHelper.queryItems(contactId);
                // The adapter reads its column indexes from this first cursor only. Later cursors
                // passed to changeCursor must therefore keep the same column layout that
                // queryItems returns.
                if (listAdapter == null) {
                    listAdapter = new ContactListAdapter(ContactItemActivity.this, LayoutIds.contactItemRow(), dataCursor);
                    setListAdapter(listAdapter);
                } else {
                    // changeCursor closes the previous cursor and rebinds the visible rows against
                    // the new one.
                    listAdapter.changeCursor(dataCursor);
                }
                updatePhotoAndAccount();
                updateDisplay();
            } else {
                finish();
            }
        }
    };
    
    /**
     * Removing any pending copy before posting means several quick triggers, such as a burst of
     * observer callbacks, lead to one refresh. Posting instead of running inline makes the queries
     * run after the current main-thread callback returns.
     */
    private void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.post(refreshRunnable);
    }
    
    /**
     * Fills the name and subtitle from the structured-name query, or from showUnstructuredName
     * when that query has no row. It records the resulting displayName, then reads the first
     * name-parts row to choose the type icon and set the address text.
     */
    private void updateDisplay() {
        String displayNameStr;
        String subtitle;
        Cursor structuredName = contactHelper.queryStructuredName(contactId);
        if ((structuredName != null) && (structuredName.moveToFirst())) {
            int idxDisplayName = structuredName.getColumnIndex(ContactHelper.displayNameColumn);
            int idxSubTitleName = structuredName.getColumnIndex(ContactHelper.subtitleColumn);
            displayNameStr = structuredName.getString(idxDisplayName);
            subtitle = structuredName.getString(idxSubTitleName);
            nameView.setText(displayNameStr);
            subtitleView.setText(subtitle);
        } else {
            showUnstructuredName();
        }
        // The value is read back from the view so that displayName matches whichever branch ran.
        // It is an empty string when no name was found.
        displayName = nameView.getText().toString();
        closeCursor(structuredName);

        Cursor c = contactHelper.queryNameParts(contactId);
        if ((c != null) && (c.moveToFirst())) {
            int idxId = c.getColumnIndexOrThrow(ContactHelper.contactIdColumn);
            int idxGivenName = c.getColumnIndexOrThrow(ContactHelper.givenNameColumn);
            int idxType = c.getColumnIndexOrThrow(ContactHelper.valueColumn);
            int idxMiddleName = c.getColumnIndexOrThrow(ContactHelper.middleNameColumn);
            int idxPrefix = c.getColumnIndexOrThrow(ContactHelper.prefixColumn);
            int idxFamilyName = c.getColumnIndexOrThrow(ContactHelper.familyNameColumn);
            String givenName = c.getString(idxGivenName);
            int type = c.getInt(idxType);
            String middleName = c.getString(idxMiddleName);
            String preffix = c.getString(idxPrefix);
            String familyName = c.getString(idxFamilyName);
            // The value read from valueColumn picks one of three icons. Any other value leaves the
            // icon as it was.
            switch (type) {
            case 0:
                typeIconView.setImageResource(DrawableIds.typeZeroIcon());
                break;
            case 1:
                typeIconView.setImageResource(DrawableIds.typeOneIcon());
                break;
            case 2:
                typeIconView.setImageResource(DrawableIds.typeTwoIcon());
            }
            // Given name plus a space, then family name. For example, "Ana" and "Ruiz" give "Ana
            // Ruiz"; only "Ana" gives "Ana " with a trailing space; neither gives "".
            String sname = "";
            if (givenName != null)
                sname = sname + givenName + " ";
            if (familyName != null)
                sname = sname + familyName;
            addressView.setText(sname);
        }
        closeCursor(c);
    }

    /**
     * Queries the data rows whose contact-id column equals contactId and takes the
     * unstructured-name column from the first row. If there is no row or the value is null, the
     * name is set to empty. The subtitle is always cleared.
     */
    private void showUnstructuredName() {
        Logger.warning(TAG, "Not StructuredName");
        String unstructuredName = null;
        Cursor c = this.getContentResolver().query(ContactHelper.dataContentUri, (String[])null, ContactHelper.dataContactIdColumn + "=?", new String[]{String.valueOf(contactId)}, (String)null);
        if (c != null && c.moveToFirst()) {
            int unstructuredNameIndex = c.getColumnIndex(ContactHelper.unstructuredNameColumn);
            unstructuredName = c.getString(unstructuredNameIndex);
        }
        if (unstructuredName != null) {
            nameView.setText(unstructuredName);
        } else {
            nameView.setText("");
        }
        subtitleView.setText("");
        closeCursor(c);
    }
    
    /**
     * Registers the same observer on the contact URI and the raw-contact URI, both built by
     * appending contactId. Passing true also reports changes to URIs below each one.
     */
    private void registerObservers() {
        getContentResolver().registerContentObserver(ContentUris.withAppendedId(
                ContactHelper.contactsContentUri, contactId), true,
                contactObserver);
        getContentResolver().registerContentObserver(ContentUris.withAppendedId(
                ContactHelper.rawContactsContentUri, contactId), true,
                contactObserver);
    }

    /**
     * Called from onPause, so observer callbacks do not schedule refreshes while the activity is
     * not in the foreground.
     */
    private void unregisterObservers() {
        getContentResolver().unregisterContentObserver(contactObserver);
        getContentResolver().unregisterContentObserver(contactObserver);
    }
    
    /**
     * Loads the photo by taking the photo id from the first contact row, querying that photo row,
     * and decoding its blob into a bitmap; a missing id or blob shows the default drawable. It
     * then sets the account icon and name from the first row of the account query.
     */
    private void updatePhotoAndAccount() {
        int idxPhotoId = 0;
        String photoId = null;
        byte[] blob = null;
        Bitmap bmpPhoto = null;
        
        Cursor c = null;
        Cursor accountQuery = null;
        if (itemCursor.moveToFirst()) {
            idxPhotoId = itemCursor.getColumnIndexOrThrow(ContactHelper.photoIdColumn);
            photoId = itemCursor.getString(idxPhotoId);
            if (photoId != null) {
                // The photo id string is parsed to a number and appended to the photo content URI.
                // For example, "42" selects the photo row with id 42.
                long photoIdNum = Integer.parseInt(photoId);
                Uri uri = ContentUris.withAppendedId(ContactHelper.photoContentUri, photoIdNum);  
                try {
                    c = getContentResolver().query(uri, new String[] { ContactHelper.photoColumn }, null, null, null);
                } catch (Exception ex) {
                    Logger.error(TAG, "getPhotoDataQuery:Exception = " + ex);
                }
                // Any error while reading the blob is ignored and the cursor is still closed. blob
                // then stays null, so the default photo is shown.
                if (c != null) {
                    c.moveToFirst();
                    try {
                        blob = c.getBlob(0);   
                    } catch (Exception ex) {
                    } finally {
                        closeCursor(c);
                    }
                }
            }
            if (blob != null) {
                bmpPhoto = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                photoView.setImageBitmap(bmpPhoto);
            }
            else
                photoView.setImageResource(DrawableIds.defaultPhoto());
        }

        // Only an account type equal to "com.google" shows the Google icon and the account name;
        // any other type shows the other icon and leaves the name text as it was. With no account
        // row, neither view changes.
        accountQuery = contactHelper.queryAccount(contactId);
        if ((accountQuery != null) && (accountQuery.moveToFirst())) {
            String accountType = accountQuery.getString(accountQuery.getColumnIndex("account_type"));
            if ((accountType != null) && accountType.equals("com.google")) {
                String account = accountQuery.getString(accountQuery.getColumnIndex("account_name"));
                accountIconView.setImageResource(DrawableIds.googleAccountIcon());
                if (account != null)
                    accountNameView.setText(account);
            } else {
                accountIconView.setImageResource(DrawableIds.otherAccountIcon());
            }
        }
        closeCursor(accountQuery);
    }
    
    /**
     * Finishes right away, before any layout or helper is set up, when a required permission is
     * missing. Otherwise it sets the layout, caches the call resolver, creates ContactHelper and
     * takes the contact URI from the intent. The first data load waits for onViewInflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (!hasRequiredPermissions()) {
            finish();
            return;
        }
        setListContentWithTitle(LayoutIds.contactItemActivity(), ViewIds.contactList(), DrawableIds.titleIcon(), StringIds.contactItemTitle(), Styles.contactItem());

        // This cached instance is used by the phone-row call handler. getCallActions fetches the
        // object again from the same slot on every call.
        callActions = (CallServiceResolver) SpitzApplication.getObject(2);
        
        appContext = this;
        Intent intent = getIntent();

        contactHelper = new ContactHelper(this);
        PhoneNumberFormat.init(this);
        
        contactUri = intent.getData();

        // When the cached Boolean stored under key 3 is true, the screen is locked to portrait
        // outside multi-window mode and window flags are applied through the call resolver.
        if ((Boolean) ObjectCache.get(3)) {
            setRequestedOrientation(isInMultiWindowMode() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getCallActions().applyWindowFlags("ContactItemActivity", getWindow(), this, false);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Edit item, with id 1, is added only when the application's Boolean at slot 3 is
        // false.
        boolean isGBT = ((Boolean)SpitzApplication.getObject(3)).booleanValue();
        if (!isGBT){
            menu.add(Menu.NONE, 1, Menu.NONE, StringIds.menuEdit())
                .setIcon(android.R.drawable.ic_menu_edit);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes both cursors. dataCursor is also the adapter's current cursor, so the list must not
     * bind again after this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCursor(itemCursor);
        closeCursor(dataCursor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the search key here keeps it from reaching the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Re-applies the same orientation rule as onCreate whenever multi-window mode changes,
        // under the same cached flag.
        if ((Boolean) ObjectCache.get(3)) {
            setRequestedOrientation(isInMultiWindowMode() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        // Id 1 opens the system editor for this contact. Id 2 asks for confirmation, then deletes
        // the contact row and finishes; Cancel only closes the dialog. Any other id goes to the
        // superclass.
        switch (item.getItemId()) {
           case 1:
               Intent editIntent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactHelper.contactsContentUri, contactId));
               AppUtils.startActivitySafely(this, editIntent);
               break;
            case 2:
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(StringIds.deleteTitle())
                    .setMessage(StringIds.deleteMessage())
                    .setPositiveButton(StringIds.ok(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getContentResolver().delete(ContentUris.withAppendedId(ContactHelper.contactsContentUri, contactId), null, null);
                            finish();
                        }
                    })
                    .setNegativeButton(StringIds.cancel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create().show();
                break;                
            default:
                rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        unregisterObservers();
    }

    @Override
    public void onResume() {
        // Reports to the call resolver before anything else. Then it refreshes only on resumes
        // after the first one and registers the observers again, which pairs with the unregister
        // call in onPause.
        getCallActions().onNumberDialed(this, getCallActions().toDisplayString(this));
        super.onResume();
        
        if (resumed)
            scheduleRefresh();
        else
            resumed = true;

        registerObservers();
    }

    @Override
    public void onViewInflated(View rootView) {
        // Finds the header views that updateDisplay and updatePhotoAndAccount write to, then
        // schedules the first load. Setting resumed to false stops the following onResume from
        // scheduling a second load.
        nameView = (TextView) findViewById(ViewIds.nameText());
        photoView = (ImageView) findViewById(ViewIds.photoImage());
        subtitleView = (TextView) findViewById(ViewIds.subtitleText());
        typeIconView = (ImageView) findViewById(ViewIds.typeIcon());
        addressView = (TextView) findViewById(ViewIds.addressText());
        accountIconView = (ImageView) findViewById(ViewIds.accountIcon());
        accountNameView = (TextView) findViewById(ViewIds.accountName());

        resumed = false;
        scheduleRefresh();
    }
    
    /**
     * Looks the resolver up from the application each time instead of using the callActions field.
     */
    protected CallServiceResolver getCallActions() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }
    
    /**
     * Binds each detail row by its item_type value. Value 1 shows the phone layout, 2 the email
     * layout and 3 the address layout, and the other two layouts are hidden. The flag passed to
     * the superclass makes the adapter observe its own cursor for content changes.
     */
    private class ContactListAdapter extends ResourceCursorAdapter {
        private final int labelColumn;
        private final int nameColumn;
        private final int numberColumn;
        private final int itemTypeColumn;
        private final int phoneIdColumn;
        private final int displayNameColumn;
        private final int emailColumn;
        private final int favoriteColumn;
        private final int labelTextColumn;
        private final int addressStreetColumn;
        private final int addressCityColumn;
        private final int addressExtraColumn;
        
        private final String phoneLabel;
        private final String emailLabel;
        private final String addressLabel;

        /**
         * Column indexes are looked up once, by name, in this first cursor; getColumnIndex gives
         * -1 for a missing name. The three label format strings are also loaded once here.
         */
        public ContactListAdapter(Context context, int layout, Cursor cursor) {
            super(context, layout, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
            
            Cursor itemCursor = cursor;
            nameColumn = itemCursor.getColumnIndex(ContactHelper.valueColumn);
            labelColumn = itemCursor.getColumnIndex(ContactHelper.valueColumn);
            numberColumn  = itemCursor.getColumnIndex(ContactHelper.valueColumn);
            itemTypeColumn = itemCursor.getColumnIndex("item_type");
            phoneIdColumn = itemCursor.getColumnIndex("phone_id");
            displayNameColumn = itemCursor.getColumnIndex(ContactHelper.unstructuredNameColumn);
            emailColumn = itemCursor.getColumnIndex(ContactHelper.unstructuredNameColumn);
            favoriteColumn = itemCursor.getColumnIndex(ContactHelper.favoriteColumn);
            labelTextColumn = itemCursor.getColumnIndex(ContactHelper.labelTextColumn);
            addressStreetColumn = itemCursor.getColumnIndex(ContactHelper.addressStreetColumn);
            addressCityColumn = itemCursor.getColumnIndex(ContactHelper.addressCityColumn);
            addressExtraColumn = itemCursor.getColumnIndex(ContactHelper.addressExtraColumn);
            
            phoneLabel = getString(StringIds.phoneLabelFormat());
            emailLabel = getString(StringIds.emailLabelFormat());
            addressLabel = getString(StringIds.addressLabelFormat());
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int itemType = cursor.getInt(itemTypeColumn);
            final int position = cursor.getPosition();

            LinearLayout phoneLayout = (LinearLayout) view.findViewById(ViewIds.phoneLayout());
            LinearLayout emailLayout = (LinearLayout) view.findViewById(ViewIds.emailLayout());
            LinearLayout addressLayout = (LinearLayout) view.findViewById(ViewIds.addressLayout());

            // Looked up by cursor position. A recycled view that is now bound to position 5
            // therefore gets position 5's entry and not that of the row it showed before.
            ContactEntry contactEntry = cacheMap.get(position);

            switch (itemType) {
            case 1:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);

                TextView phoneTitle = (TextView) view.findViewById(ViewIds.phoneTitle());
                TextView phoneNumber = (TextView) view.findViewById(ViewIds.phoneNumber());
                ToggleButton chkFavorite = (ToggleButton) view.findViewById(ViewIds.favoriteToggle());
                ImageButton phoneButton = (ImageButton) view.findViewById(ViewIds.phoneButton());

                // Builds the phone entry from the phone id, the row name, a title formatted from
                // that name, and the number. Hyphens are removed from the number before
                // normalization, so "12-34" becomes "1234" before SipUriParser.normalize; a null
                // number becomes "".
                if (contactEntry == null) {
                    contactEntry = new ContactEntry();
                    contactEntry.contactId = cursor.getLong(phoneIdColumn);
                    contactEntry.displayName = cursor.getString(nameColumn);
                    contactEntry.title = MessageFormat.format(phoneLabel, contactEntry.displayName);
                    contactEntry.number = cursor.getString(displayNameColumn);
                    
                    if (contactEntry.number == null) {
                         contactEntry.number = "";
                    } else {
                        contactEntry.number = contactEntry.number.replace("-", "");
                        contactEntry.number = SipUriParser.normalize(contactEntry.number);
                    }
                    
                    // The row is marked as a favorite only when the column value is exactly 1.
                    if (cursor.getInt(favoriteColumn) == 1)
                        contactEntry.favorite = true;
                    else
                        contactEntry.favorite = false;
                    
                    // Favorite toggle handler. When checked, it inserts a favorites row with this
                    // entry's phone_id and phone_num; when unchecked, it deletes the favorites
                    // rows matching phone_id. It shows a toast naming the number and stores the
                    // new state in the entry, so later binds show it.
                    contactEntry.primaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized (cacheMap) {
                                int pos = ((Integer)v.getTag(getTagKey()));
                                boolean checked = ((ToggleButton)v).isChecked();
                                if (cacheMap.get(pos) != null) {
                                    Toast toast = null;
                                    if (checked) {
                                        ContentValues cv = new ContentValues();
                                           
                                        cv.put("phone_id", Long.valueOf(cacheMap.get(Integer.valueOf(pos)).contactId));
                                        cv.put("phone_num", cacheMap.get(Integer.valueOf(pos)).number);
                                        getContentResolver().insert(AppContract.Favorites.CONTENT_URI, cv);
                                       toast = Toast.makeText(ContactItemActivity.this,
                                                MessageFormat.format(
                                                      getString(StringIds.favoriteAdded()),
                                                      cacheMap.get(Integer.valueOf(pos)).number),
                                                       Toast.LENGTH_SHORT);
                                    } else {
                                        getContentResolver().delete(
                                           AppContract.Favorites.CONTENT_URI,
                                            "phone_id=?",
                                            new String[] { String.valueOf(cacheMap.get(Integer.valueOf(pos)).contactId) });
                                            toast = Toast.makeText(ContactItemActivity.this,
                                               MessageFormat.format(
                                               getString(StringIds.favoriteRemoved()),
                                               cacheMap.get(Integer.valueOf(pos)).number),
                                                Toast.LENGTH_SHORT);
                                    }
                                toast.show();
                                cacheMap.get(pos).favorite = checked;
                                } else {
                                    Logger.error(TAG, "No cacheMap");
                                }
                            }
                        }
                    };
                    // Call button handler. It passes the row's number, the header displayName, the
                    // row's name and its phone id to callActions.onCallEnded.
                    contactEntry.secondaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized (cacheMap) {
                                int pos = ((Integer)v.getTag(getTagKey())).intValue();
                                if (cacheMap.get(pos) != null) {
                                    ContactEntry cacheNumber = cacheMap.get(pos);
                                    callActions.onCallEnded(ContactItemActivity.this, cacheNumber.number, displayName,  cacheNumber.displayName, cacheNumber.contactId);
                                } else {
                                    Logger.error(TAG, "No cacheMap");
                                }
                            }
                        }
                    };
                    cacheMap.put(position, contactEntry);
                }
                
                phoneTitle.setText(contactEntry.title);
                phoneNumber.setText(contactEntry.number);
                chkFavorite.setChecked(contactEntry.favorite);
                // Because the tag key holds the position, one shared listener can find its entry
                // in cacheMap. The tag must be set on every bind because views are reused across
                // positions.
                chkFavorite.setTag(getTagKey(), Integer.valueOf(position));
                chkFavorite.setOnClickListener(contactEntry.primaryClickListener);
                phoneButton.setTag(getTagKey(), Integer.valueOf(position));
                phoneButton.setOnClickListener(contactEntry.secondaryClickListener);
                // When the application's Boolean at slot 3 is true, the title shows the raw name
                // and the favorite toggle is hidden. The call button is also hidden unless
                // ProfileRegistry.isNcomFmc returns true for the resolved account.
                if (((Boolean) SpitzApplication.getObject(3)).booleanValue()
                    && !ProfileRegistry.isNcomFmc(AccountResolver.resolveAccount(appContext))) {
                    contactEntry.title = cursor.getString(nameColumn);
                    phoneTitle.setText(contactEntry.title);
                    chkFavorite.setVisibility(View.INVISIBLE);
                    phoneButton.setVisibility(View.INVISIBLE);
                }
                if (((Boolean) SpitzApplication.getObject(3)).booleanValue()
                        && ProfileRegistry.isNcomFmc(AccountResolver.resolveAccount(appContext))) {
                    contactEntry.title = cursor.getString(nameColumn);
                    phoneTitle.setText(contactEntry.title);
                    chkFavorite.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);

                TextView emailTitle = (TextView) view.findViewById(ViewIds.emailTitle());
                TextView emailNumber = (TextView) view.findViewById(ViewIds.emailAddress());
                ImageButton emailButton = (ImageButton) view.findViewById(ViewIds.emailButton());

                // Builds the email entry: a title formatted from the label column, and the address
                // text stored in number.
                if (contactEntry == null) {
                    contactEntry = new ContactEntry();
                    contactEntry.title = MessageFormat.format(emailLabel, cursor.getString(labelColumn));
                    contactEntry.number = cursor.getString(emailColumn);

                    // Email button handler. It sends an ACTION_SEND intent of type text/plain with
                    // the stored address as the only EXTRA_EMAIL recipient.
                    contactEntry.primaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized (cacheMap) {
                                int pos = ((Integer)v.getTag(getTagKey())).intValue();
                                if (cacheMap.get(pos) != null) {
                                    String num = cacheMap.get(pos).number;
                                    Intent it = new Intent();
                                    it.setAction(Intent.ACTION_SEND);
                                    it.putExtra(Intent.EXTRA_EMAIL, new String[] { num });
                                    it.setType("text/plain");
                                    AppUtils.startActivitySafely(ContactItemActivity.this, it);
                                } else {
                                    Logger.error(TAG, "No cacheMap");
                                }
                            }
                        }
                    };
                    cacheMap.put(position, contactEntry);
                }
                
                emailTitle.setText(contactEntry.title);
                emailNumber.setText(contactEntry.number);
                emailButton.setTag(getTagKey(), Integer.valueOf(position));
                emailButton.setOnClickListener(contactEntry.primaryClickListener);
                break;
            case 3:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);

                TextView addressTitle = (TextView) view.findViewById(ViewIds.addressTitle());
                TextView addressLabel = (TextView) view.findViewById(ViewIds.addressLabel());
                TextView address = (TextView) view.findViewById(ViewIds.addressValue());
                TextView addressExtra = (TextView) view.findViewById(ViewIds.addressExtra());
                ImageButton addressButton = (ImageButton) view.findViewById(ViewIds.addressButton());

                // Builds the address entry. The title is formatted from the value column, and the
                // label comes from labelTextColumn. Street and city are joined directly with no
                // separator; if only one is present that one is used, and if neither is, the
                // address is empty.
                if (contactEntry == null) {
                    contactEntry = new ContactEntry();
                    contactEntry.title = MessageFormat.format(this.addressLabel, cursor.getString(numberColumn));
                    contactEntry.label = cursor.getString(labelTextColumn);
                    
                    String pos = cursor.getString(addressStreetColumn);
                    String cache = cursor.getString(addressCityColumn);
                    if ((pos != null) && (cache != null))
                        contactEntry.address = pos + cache;
                    else if ((pos != null) && (cache == null))
                        contactEntry.address = pos;
                    else if ((pos == null) && (cache != null))
                        contactEntry.address = cache;
                    else {
                        contactEntry.address = "";
                    }
                    contactEntry.addressExtra = cursor.getString(addressExtraColumn);
                    // Null fields become "" here. setText then never receives null, and the map
                    // handler's string concatenation never inserts the text "null".
                    if (contactEntry.label == null)
                        contactEntry.label = "";
                    if (contactEntry.address == null)
                        contactEntry.address = "";
                    if (contactEntry.addressExtra == null)
                        contactEntry.addressExtra = "";
                    // Map button handler. It appends the extra address text to the address,
                    // URL-encodes the result as the query of a map web URL, and opens it with
                    // ACTION_VIEW.
                    contactEntry.primaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized (cacheMap) {
                                int pos = ((Integer)v.getTag(getTagKey())).intValue();
                                if (cacheMap.get(pos) != null) {
                                    String cache = cacheMap.get(pos).address;
                                    cache += cacheMap.get(pos).addressExtra;
                                    String geoLocation = "http://maps.google.com/maps?q=" + Uri.encode(cache);
                                    Intent it = new Intent("android.intent.action.VIEW", Uri.parse(geoLocation));
                                    AppUtils.startActivitySafely(ContactItemActivity.this, it);
                                } else {
                                    Logger.error(TAG, "No cacheMap");
                                }
                            }
                        }
                    };
                    cacheMap.put(position, contactEntry);
                }
                
                addressTitle.setText(contactEntry.title);
                addressLabel.setText(contactEntry.label);
                address.setText(contactEntry.address);
                addressExtra.setText(contactEntry.addressExtra);
                addressButton.setTag(getTagKey(), Integer.valueOf(position));
                addressButton.setOnClickListener(contactEntry.primaryClickListener);
            }
        }
    }
    
    /**
     * Per-position cache of what a row shows and its click handlers. Phone rows use displayName,
     * number, contactId (the phone id), favorite and both listeners. Email rows use title and
     * number. Address rows use title, label, address and addressExtra.
     */
    private class ContactEntry {
        String displayName;
        String number;
        long contactId;
        String title;
        String label;
        String address;
        String addressExtra;
        boolean favorite;
        View.OnClickListener primaryClickListener;
        View.OnClickListener secondaryClickListener;
    }

    /**
     * Returns true only when the first three entries of AppPermissions.REQUIRED_PERMISSIONS are
     * all granted. A single denied entry makes onCreate finish the activity.
     */
    public boolean hasRequiredPermissions() {
        String[] requiredPermissions = AppPermissions.REQUIRED_PERMISSIONS;
        return (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) ==                                                                       PackageManager.PERMISSION_GRANTED 
               && ContextCompat.checkSelfPermission(this, requiredPermissions[1]) ==                                                                     PackageManager.PERMISSION_GRANTED
               && ContextCompat.checkSelfPermission(this, requiredPermissions[2]) ==                                                                     PackageManager.PERMISSION_GRANTED);
    }
}
