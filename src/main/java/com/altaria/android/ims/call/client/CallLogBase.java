/*
 * Builds and keeps up to date a cursor-backed list of call-log rows for a UI, turning each row
 * into a cached CallItem with a display name, labels, a date header, a duration and a contact
 * photo that loads later. One ContentObserver watches the call-log URI, and the contacts URI when
 * contacts are enabled. A change marks the data dirty and, while the list is active, calls
 * refresh, which clears the item cache and the per-day first-id map before swapping the cursor.
 * The adapter's changeCursor records the first row id for each day label, and bindView builds and
 * caches an item the first time it sees a row, queuing a photo request. PhotoLoadTask, run through
 * AsyncTaskRunner, drains the shared request queue and posts an adapter notification through the
 * main-looper handler.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLogUris;

import app.call.CallLabelLookup;
import app.call.ContactHelper;
import app.call.PhoneNumberFormat;
import app.call.SipUriParser;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ContactsBase;
import app.contacts.ui.ImsActions;
import app.util.AsyncTaskRunner;
import app.util.Logger;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses change which rows appear and how they bind by overriding createAdapter,
 * isContactsEnabled or queryCalls.
 */
public class CallLogBase extends ContactsBase implements ImsActions {

    private static final String TAG = "CallLogBase";

    /**
     * Selects the query in queryCalls: the value 1 shows rows whose type is not 2, and any other
     * value shows only type 2 rows.
     */
    protected final int callType;
    private CursorAdapter adapter;
    /**
     * Gates automatic requery: while false, content changes only set dataChanged, and the list is
     * reloaded later through reloadIfActive.
     */
    private boolean active = false;
    /**
     * Set by the observer and consumed by refresh, which then drops cached items and date ids so
     * that rows rebuild from fresh data.
     */
    protected boolean dataChanged = false;
    /**
     * Once true, a running PhotoLoadTask aborts at its next queue check.
     */
    protected boolean released = false;
    /**
     * Holds built CallItems keyed by call-log row id. Every access synchronizes on the map itself
     * because PhotoLoadTask reads it while the adapter writes it.
     */
    private final HashMap<Long, CallItem> cache = new HashMap<>();
    /**
     * Maps each day label from formatDateLabel to the id of the first row with that label in
     * cursor order. fillDate shows the date header only on that row.
     */
    protected final Map<String, Long> firstIdByDate = new HashMap<>();
    protected Context context;
    /**
     * True only while clearCache runs. During that window bindView skips binding, and
     * PhotoLoadTask discards bitmaps or aborts.
     */
    private boolean clearing = false;
    protected Bitmap defaultPhoto;
    protected ContactHelper labelHelper;
    /**
     * FIFO queue of pending photo loads, guarded by its own monitor. The head stays in the list
     * until it has been processed, so a non-empty list means a task is already draining it.
     */
    private final ArrayList<PhotoRequest> photoRequests = new ArrayList<>();
    private Handler mainHandler = null;
    /**
     * Value from getNotificationTitle, reread on every notifyDataSetChanged and compared against
     * each row's responder column in fillItem.
     */
    private String localResponder;

    /**
     * Runs on the main looper, so the flag writes and refresh happen on the same thread as adapter
     * binding.
     */
    protected final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.debug(TAG, "onChange");
            dataChanged = true;
            if (active) {
                refresh();
            }
        }
    };

    protected ItemListener itemListener = null;
    private boolean contactsObserverRegistered = false;

    public interface ItemListener {
        void onItemBound(View view, CallItem item);
    }

    /**
     * The adapter is created before the context field is assigned, so createAdapter overrides must
     * use their context argument. The default photo is decoded once and shared by every item until
     * release recycles it.
     */
    public CallLogBase(Context context, int layoutId, int callType) {
        this.adapter = createAdapter(context, layoutId);
        this.callType = callType;
        this.context = context;
        this.labelHelper = new ContactHelper(context);
        this.defaultPhoto =
            BitmapFactory.decodeResource(context.getResources(), ResourceIds.DrawableIds.defaultPhoto());
        this.context.getContentResolver().registerContentObserver(
            CallLogUris.CONTENT_URI, true, contentObserver);
        if (isContactsEnabled(this.context)) {
            contactsObserverRegistered = true;
            this.context.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        }
        this.mainHandler = new Handler(Looper.getMainLooper());
        localResponder = getSettings().getNotificationTitle(this.context);
    }

    /**
     * Returns false here, which turns the contact lookups, the contacts observer and photo loading
     * into no-ops; subclasses enable them by overriding.
     */
    public boolean isContactsEnabled(Context context) {
        return false;
    }

    /**
     * Resets each cached item's view to the default photo before recycling that item's bitmap, so
     * no ImageView is left showing a recycled bitmap.
     */
    protected void clearCache() {
        synchronized (cache) {
            clearing = true;
            for (CallItem item : cache.values()) {
                resetPhoto(item);
                recycleBitmap(item.photo);
            }
            cache.clear();
            clearing = false;
        }
    }

    public void putItem(Long id, CallItem item) {
        synchronized (cache) {
            cache.put(id, item);
        }
    }

    protected void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    protected CallLogAdapter createAdapter(Context context, int layoutId) {
        return new CallLogAdapter(context, layoutId);
    }

    /**
     * Swaps in a fresh query even when nothing changed. The adapter's changeCursor then adds
     * day-header ids from the new rows.
     */
    protected void refresh() {
        if (dataChanged) {
            dataChanged = false;
            clearCache();
            firstIdByDate.clear();
        }
        adapter.changeCursor(queryCalls());
    }

    /**
     * Deletes by row id only. The observer then sees the change and refreshes if the list is
     * active.
     */
    protected void deleteCall(long itemId) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(CallLogUris.CONTENT_URI, "_id=?", new String[] { String.valueOf(itemId) });
    }

    /**
     * Order matters here. The flag is set first so a running photo task aborts, and the cache is
     * cleared before the default photo is recycled, because resetPhoto assigns that bitmap to
     * views.
     */
    public void release() {
        released = true;
        clearCache();
        firstIdByDate.clear();
        adapter.changeCursor(null);
        if (!defaultPhoto.isRecycled()) {
            defaultPhoto.recycle();
        }
        context.getContentResolver().unregisterContentObserver(contentObserver);
        if (contactsObserverRegistered) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    public CallItem getItem(long id) {
        synchronized (cache) {
            return cache.get(id);
        }
    }

    public ContentObserver getContentObserver() {
        return contentObserver;
    }

    protected void resetPhoto(CallItem item) {
        if (item != null && item.photoView != null) {
            item.photoView.setImageBitmap(defaultPhoto);
        }
    }

    /**
     * Never recycles the shared default photo, which items point at until a real photo loads.
     */
    protected void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && bitmap != defaultPhoto && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Both queries sort newest first, which decides which row of each day gets the date header.
     */
    protected Cursor queryCalls() {
        final ContentResolver resolver = context.getContentResolver();
        if (callType == 1) {
            return resolver.query(CallLogUris.CONTENT_URI, null, "type!=2", null, "date DESC");
        }
        return resolver.query(CallLogUris.CONTENT_URI, null, "type=2", null, "date DESC");
    }

    protected CallServiceResolver getSettings() {
        // Fetched from the application object on every call rather than stored.
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    /**
     * When inactive, the cursor is dropped and observers are told the data is invalid rather than
     * left with stale rows. A later call while active requeries.
     */
    public void reloadIfActive() {
        if (active) {
            refresh();
        } else {
            adapter.changeCursor(null);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * View model for one row, built once by fillItem and reused on later binds until the cache is
     * cleared.
     */
    public class CallItem {
        public String typeLabel;
        public String dateText;
        public String displayName;
        public ImageView photoView;
        public int typeIconRes;
        public Bitmap photo;
        public String dateHeader;
        public String subtitle;
        public int nameVisibility;
        public int typeIconVisibility;
        public int dateHeaderVisibility;
        public int photoId;
        public int callType;
        public long callId;
        public long phoneId;
        public String detailText;
        public boolean canCall;
        public boolean hasContact;
        public int typeIconTint;
        public String durationText;
    }

    /**
     * Call id and photo id pair queued for loading; the same pair is never queued twice while it
     * is pending.
     */
    public class PhotoRequest {
        public long callId;
        public long photoId;
    }

    /**
     * Created with no cursor. changeCursor supplies the data and also records the day-header ids.
     */
    public class CallLogAdapter extends ResourceCursorAdapter {
        public CallLogAdapter(Context context, int layoutId) {
            super(context, layoutId, null, false);
        }

        protected CallItem newItem() {
            return new CallItem();
        }

        protected PhotoLoadTask newPhotoTask() {
            return new PhotoLoadTask();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Skips binding while the cache is being cleared, leaving the view as it was.
            if (clearing) { return; }
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // On a cache hit the item is reused, so a row's text and photo are recomputed only
            // after a cache clear.
            CallItem item = CallLogBase.this.getItem(id);
            if (item == null) {
                item = newItem();
                fillItem(item, cursor, id);
                putItem(id, item);
                startPhotoLoad(id, item.photoId);
            }
            // The listener receives the cached values and is responsible for applying them to the
            // view.
            if (itemListener != null) {
                itemListener.onItemBound(view, item);
            }
        }

        /**
         * Formats with a fixed yyyy/MM/dd pattern in the default time zone and compares strings,
         * so a call falls on "yesterday" when its day string equals that of now minus 24 hours.
         * Other days return the plain date string, and a formatting exception returns null, which
         * callers treat as no header.
         */
        protected String formatDateLabel(long time) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            final long today = System.currentTimeMillis();
            final long yesterday = today - (24 * 3600 * 1000);
            try {
                final String curday = dateFormat.format(Long.valueOf(time));
                final String todayString = dateFormat.format(Long.valueOf(today));
                final String yesterdayString = dateFormat.format(Long.valueOf(yesterday));
                if (curday.equals(todayString)) {
                    return MessageFormat.format(
                        context.getString(ResourceIds.StringIds.todayFormat()), curday);
                } else if (curday.equals(yesterdayString)) {
                    return MessageFormat.format(
                        context.getString(ResourceIds.StringIds.yesterdayFormat()), curday);
                }
                return curday;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The parent swaps the cursor first. cacheDateIds then walks the new cursor, leaving
            // it positioned past the last row.
            super.changeCursor(cursor);
            cacheDateIds(cursor);
        }

        public class NumberInfo {
            public String name;
            public int numberType;
            public String numberLabel;
            public long phoneId;
        }

        /**
         * A null cursor yields the "no contact" values: null name and label, type 0 and phone id
         * -1. fillItem compares these against the stored row to decide whether to write them back.
         */
        public NumberInfo readNumberInfo(Cursor cursor) {
            NumberInfo info = new NumberInfo();
            if (cursor != null) {
                info.name = cursor.getString(cursor.getColumnIndex(
                    ContactHelper.NAME_COLUMN));
                info.numberType = cursor.getInt(cursor.getColumnIndex(
                    ContactHelper.NUMBER_TYPE_COLUMN));
                info.numberLabel = cursor.getString(cursor.getColumnIndex(
                    ContactHelper.NUMBER_LABEL_COLUMN));
                info.phoneId = cursor.getLong(cursor.getColumnIndex(
                    ContactHelper.PHONE_ID_COLUMN));
            } else {
                info.name = null;
                info.numberType = 0;
                info.numberLabel = null;
                info.phoneId = -1;
            }
            return info;
        }

        public Cursor queryContactByNumber(String number) {
            // Returns null when contacts are disabled; otherwise the caller must close the cursor.
            // The formatted number is bound for the exact match and the raw number for the
            // punctuation-stripped match.
            if (!isContactsEnabled(context)) {
                return null;
            }
            final ContentResolver resolver = context.getContentResolver();
            return resolver.query(ContactHelper.PHONE_LOOKUP_URI,
                new String[]{
                    ContactHelper.NUMBER_COLUMN,
                    ContactHelper.NUMBER_TYPE_COLUMN,
                    ContactHelper.NUMBER_LABEL_COLUMN,
                    ContactHelper.NAME_COLUMN,
                    ContactHelper.PHOTO_ID_COLUMN,
                    ContactHelper.PHONE_ID_COLUMN,
                },
                ContactHelper.NUMBER_COLUMN + "=? OR "
                + "REPLACE(REPLACE(REPLACE(REPLACE(" + ContactHelper.NUMBER_COLUMN + ",'-',''),' ',''),'(',''),')','')=?",
                new String[]{PhoneNumberFormat.formatNumber(context, number), String.valueOf(number)},
                null);
        }

        // Matches the stored number either as formatted or stripped of '-', ' ', '(' and ')'
        protected Cursor queryContactById(long phoneId, String phoneNumber) {
            // Same lookup as queryContactByNumber, additionally narrowed to the stored phone id.
            // Returns null when contacts are disabled.
            if (!isContactsEnabled(context)) {
                return null;
            }
            final ContentResolver resolver = context.getContentResolver();
            return resolver.query(ContactHelper.PHONE_LOOKUP_URI,
                new String[] {
                    ContactHelper.NUMBER_COLUMN,
                    ContactHelper.NUMBER_TYPE_COLUMN,
                    ContactHelper.NUMBER_LABEL_COLUMN,
                    ContactHelper.NAME_COLUMN,
                    ContactHelper.PHOTO_ID_COLUMN,
                    ContactHelper.PHONE_ID_COLUMN,
                },
                "(" + ContactHelper.NUMBER_COLUMN + "=? OR "
                + "REPLACE(REPLACE(REPLACE(REPLACE("
                + ContactHelper.NUMBER_COLUMN
                + ",'-',''),' ',''),'(',''),')','')=?) AND "
                + ContactHelper.PHONE_ID_COLUMN + "=?",
                new String[] { PhoneNumberFormat.formatNumber(context, phoneNumber), String.valueOf(phoneNumber), String.valueOf(phoneId) }, null);
        }

        /**
         * fillIds must run first because the contact lookup and fillDate both use the ids it sets.
         * Photo, subtitle and the contact flag start at defaults and are overwritten only when a
         * contact matches.
         */
        protected void fillItem(CallItem item, Cursor cursor, final long id) {
            Logger.debug(TAG, "setCacheParams: id=[" + id + "]");
            fillIds(item, cursor, id);
            fillTypeIcon(item, cursor);
            item.photo = defaultPhoto;
            item.subtitle = "";
            item.hasContact = false;
            item.photoId = 0;
            final String name = cursor.getString(
                cursor.getColumnIndex("name"));
            final String number = cursor.getString(
                cursor.getColumnIndex("number"));
            final int numberType = cursor.getInt(
                cursor.getColumnIndex("numbertype"));
            final String numberLabel = cursor.getString(
                cursor.getColumnIndex("numberlabel"));
            final int callType = cursor.getInt(
                cursor.getColumnIndex("type"));

            String incomingCheckType;
            // The column may be absent from the cursor; getColumnIndex then returns -1 and the
            // value stays null.
            int incomingCallTypeIndex = cursor.getColumnIndex("incoming_call_type");
            if (incomingCallTypeIndex > -1) {
                incomingCheckType = cursor.getString(incomingCallTypeIndex);
            } else {
                incomingCheckType = null;
            }

            // Only the exact string "01" counts.
            final boolean incomingCallOnHold = "01".equals(incomingCheckType);

            // Stays -1 when the column is missing, which never satisfies the == 0 check further
            // down.
            int responderResolved = -1;
            int responderResolvedIndex = cursor.getColumnIndex("responder_resolved");
            if (responderResolvedIndex > -1) {
                responderResolved = cursor.getInt(responderResolvedIndex);
            }

            String responder = null;
            int responderIndex = cursor.getColumnIndex("responder");
            if (responderIndex > -1) {
                responder = cursor.getString(responderIndex);
            }

            // Whether the responder stored with the call is the local one
            final boolean isLocalResponder = localResponder != null && localResponder.equals(responder);

            item.callType = callType;

            // Each of the three reserved values shows its own fixed string and hides the name row;
            // isSpecialNumber later makes canCall false for them.
            if ("-1".equals(number)) {
                item.displayName = context.getString(ResourceIds.StringIds.unknownNumber());
                item.nameVisibility = View.GONE;
            } else if ("-2".equals(number)) {
                item.displayName = context.getString(ResourceIds.StringIds.privateNumber());
                item.nameVisibility = View.GONE;
            } else if ("-3".equals(number)) {
                item.displayName = context.getString(ResourceIds.StringIds.publicNumber());
                item.nameVisibility = View.GONE;
            } else {
                if (number != null) {
                    NumberInfo info = null;
                    // First tries the contact that matches both the number and the stored phone
                    // id. If found and its name, type or label differ from the row, every call-log
                    // row with that phone id is updated.
                    Cursor cursor2 = queryContactById(item.phoneId, number);
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        info = readNumberInfo(cursor2);
                        item.photoId = cursor2.getInt(cursor2.getColumnIndex(
                            ContactHelper.PHOTO_ID_COLUMN));
                        item.hasContact = true;
                        if (!TextUtils.equals(info.name, name)
                            || info.numberType != numberType
                            || !TextUtils.equals(info.numberLabel, numberLabel)) {
                            updateCallLogByPhone(item.callId, info);
                        }
                    } else {
                        // Falls back to a number-only lookup. When nothing matches, the
                        // null-cursor defaults are compared instead, so a differing row gets its
                        // name and label cleared, type 0 and phone id -1.
                        closeCursor(cursor2);
                        cursor2 = queryContactByNumber(number);
                        if (cursor2 != null && cursor2.moveToFirst()) {
                            info = readNumberInfo(cursor2);
                            item.photoId = cursor2.getInt(cursor2.getColumnIndex(
                                ContactHelper.PHOTO_ID_COLUMN));
                            item.hasContact = true;
                        } else {
                            info = readNumberInfo(null);
                        }
                        if (!TextUtils.equals(info.name, name)
                            || info.numberType != numberType
                            || !TextUtils.equals(info.numberLabel, numberLabel)) {
                            updateCallLog(item, info);
                        }
                    }
                    // Closes whichever cursor the last lookup returned; closeCursor ignores null.
                    closeCursor(cursor2);
                }
                // The name comes from the call-log row as queried, not from the contact just
                // found, so a changed contact name appears only once the item is rebuilt.
                if (name != null && name.trim().length() > 0) {
                    item.displayName = name;
                    item.subtitle = SipUriParser.normalize(number);
                    item.nameVisibility = View.VISIBLE;
                } else {
                    item.displayName = SipUriParser.normalize(number);
                    item.nameVisibility = View.GONE;
                }
            }

            // Prefixes the caller text for the row's incoming type to the display name. The detail
            // line is filled only for "01" rows whose responder is unresolved and not the local
            // one; otherwise it stays a single space.
            if (getSettings().isVideoCall()) {
                String detailText = " ";
                String caller = getSettings().getCallerName(
                    context, incomingCheckType);
                item.displayName = caller + item.displayName;

                if (incomingCallOnHold && responderResolved == 0 && !isLocalResponder) {
                    // "non-response" and "hangup" share one string, while "failure" or an empty
                    // responder keeps the default detail text.
                    if ("non-response".equals(responder) || "hangup".equals(responder)) {
                        detailText =
                            context.getString(ResourceIds.StringIds.nonResponse());
                    } else if (!"failure".equals(responder)
                        && !TextUtils.isEmpty(responder)) {
                        // Shows the responder's contact name when one is found, and otherwise the
                        // normalized responder address.
                        NumberInfo info = null;
                        Cursor cursor3 = queryContactByNumber(responder);
                        if (cursor3 != null && cursor3.moveToFirst()) {
                            info = readNumberInfo(cursor3);
                        } else {
                            info = readNumberInfo(null);
                        }
                        closeCursor(cursor3);
                        final String displayResponder = !TextUtils.isEmpty(info.name)
                            ? info.name : SipUriParser.normalize(responder);
                        detailText = context.getString(
                            ResourceIds.StringIds.responderFormat(),
                            displayResponder);
                    }
                }
                item.detailText = detailText;
            }

            // Computed from the raw number, so a null number still counts as callable.
            item.canCall = !isSpecialNumber(number);

            // A type label is chosen only when a name is shown. A nonzero type uses the helper's
            // label, and type 0 uses the custom label, or the unknown-label string when that label
            // is empty.
            if (item.nameVisibility == View.VISIBLE) {
                if (numberType != 0) {
                    item.typeLabel = labelHelper.getTypeLabel(numberType);
                } else {
                    item.typeLabel = numberLabel;
                    if (numberLabel == null || numberLabel.length() == 0) {
                        item.typeLabel = context.getString(ResourceIds.StringIds.unknownLabel());
                    }
                }
            } else {
                item.typeLabel =
                    context.getString(ResourceIds.StringIds.numberUnavailable());
            }

            fillDate(item, cursor);

            fillDuration(item, cursor);
        }

        /**
         * Type 3 returns early with a visible red icon, and types 1, 2 and 4 set a hidden white
         * icon. Any other type leaves the icon fields unchanged, which is zero on a new item.
         */
        protected void fillTypeIcon(CallItem item, Cursor cursor) {
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            int iconId;
            switch (type) {
            case 1:
                iconId = ResourceIds.DrawableIds.incomingCallIcon();
                break;
            case 3:
                item.typeIconRes = ResourceIds.DrawableIds.missedCallIcon();
                item.typeIconVisibility = View.VISIBLE;
                item.typeIconTint = Color.RED;
                return;
            case 2:
                iconId = ResourceIds.DrawableIds.outgoingCallIcon();
                break;
            case 4:
                iconId = ResourceIds.DrawableIds.rejectedCallIcon();
                break;
            default:
                return;
            }
            item.typeIconRes = iconId;
            item.typeIconVisibility = View.GONE;
            item.typeIconTint = Color.WHITE;
        }

        /**
         * The time text uses HH:mm in the default locale. The header is visible only on the row
         * recorded first for its day, which with date DESC ordering is the newest call of that
         * day.
         */
        protected void fillDate(CallItem item, Cursor cursor) {
            final long date = cursor.getLong(cursor.getColumnIndex("date"));
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            try {
                item.dateText = dateFormat.format(Long.valueOf(date));
            } catch (Exception ex) {
                item.dateText = "";
            }
            final String typeTime = formatDateLabel(date);
            item.dateHeader = typeTime;
            item.dateHeaderVisibility = View.GONE;
            if (typeTime != null
                && firstIdByDate.get(typeTime) != null
                && item.callId == firstIdByDate.get(typeTime).longValue()) {
                item.dateHeaderVisibility = View.VISIBLE;
            }
        }

        /**
         * The stored duration is multiplied by 1000 first. A stored -1 therefore becomes -1000 and
         * selects the unknown-duration string, while a stored 65 becomes 65000 and is passed to
         * getCallerNumber.
         */
        protected void fillDuration(CallItem item, Cursor cursor) {
            final long duration = cursor.getLong(
                cursor.getColumnIndex("duration")) * 1000;
            item.durationText = -1000L == duration
                ? context.getString(ResourceIds.StringIds.unknownDuration())
                    : CallLabelLookup.getCallerNumber(context, duration);
        }

        protected void fillIds(CallItem item, Cursor cursor, final long id) {
            item.callId = id;
            item.phoneId = cursor.getLong(
                cursor.getColumnIndex("phone_id"));
        }

        /**
         * Keeps only the first id seen for each label, so walking a cursor again without clearing
         * the map keeps the earlier entries.
         */
        protected void cacheDateIds(Cursor cursor) {
            if (cursor != null) {
                final int idIndex = cursor.getColumnIndex("_id");
                final int dateIndex = cursor.getColumnIndex("date");
                if (cursor.moveToFirst()) {
                    do {
                        String typeTime = formatDateLabel(cursor.getLong(dateIndex));
                        if (typeTime != null && firstIdByDate.get(typeTime) == null) {
                            firstIdByDate.put(typeTime, cursor.getLong(idIndex));
                        }
                    } while (cursor.moveToNext());
                }
            }
        }

        /**
         * A photo id of 0 means there is no photo, and a duplicate pending pair is ignored. A task
         * starts only when the queue was empty, because an existing task keeps draining until the
         * list empties. Adding under the same lock stops that task from finishing between the
         * check and the add.
         */
        protected void startPhotoLoad(long id, long photoId) {
            Logger.debug(TAG, "startPhotoLoad: photoId=[" + photoId + "], id=[" + id + "]");
            if (photoId == 0) { return; }
            synchronized (photoRequests) {
                for (PhotoRequest request : photoRequests) {
                    if (request.callId == id && request.photoId == photoId) { return; }
                }
                final PhotoRequest request = new PhotoRequest();
                request.callId = id;
                request.photoId = photoId;
                if (photoRequests.size() == 0) {
                    photoRequests.add(request);
                    AsyncTaskRunner.execute(newPhotoTask());
                } else {
                    photoRequests.add(request);
                }
            }
        }

        /**
         * Writes the contact fields, including phone id, back to one row. The three listed storage
         * exceptions are logged and dropped; any other exception propagates.
         */
        protected void updateCallLogById(long callId, NumberInfo tag) {
            final ContentValues call = new ContentValues(4);
            call.put("name", tag.name);
            call.put("numbertype", Integer.valueOf(tag.numberType));
            call.put("numberlabel", tag.numberLabel);
            call.put("phone_id", Long.valueOf(tag.phoneId));
            try {
                ContentResolver resolver = context.getContentResolver();
                resolver.update(CallLogUris.CONTENT_URI, call, "_id=?",
                    new String[] { String.valueOf(callId) });
            } catch (SQLiteDiskIOException | SQLiteFullException | SQLiteDatabaseCorruptException e) {
                Logger.error(TAG, "Exception while updating call info", e);
            }
        }

        protected void updateCallLog(CallItem item, NumberInfo tag) {
            updateCallLogById(item.callId, tag);
        }

        @Override
        public void notifyDataSetChanged() {
            // Rereads the local responder so items built during the coming rebind compare against
            // the current value.
            localResponder = getSettings().getNotificationTitle(context);
            Logger.debug(TAG, "notifyDataSetChanged"
                + " flagDataSetChanged: " + dataChanged + " flagActive: " + active);
            super.notifyDataSetChanged();
        }

        /**
         * Updates every row that shares the contact's phone id, not only callId, and leaves
         * phone_id itself unchanged.
         */
        protected void updateCallLogByPhone(long callId, NumberInfo info) {
            final ContentValues call = new ContentValues(3);
            call.put("name", info.name);
            call.put("numbertype", Integer.valueOf(info.numberType));
            call.put("numberlabel", info.numberLabel);
            try {
                ContentResolver resolver = context.getContentResolver();
                resolver.update(CallLogUris.CONTENT_URI, call, "phone_id=?",
                    new String[] { String.valueOf(info.phoneId) });
            } catch (SQLiteDiskIOException | SQLiteFullException | SQLiteDatabaseCorruptException e) {
                Logger.error(TAG, "Exception while updating call info", e);
            }
        }
    }

    /**
     * Processes photoRequests one at a time, decoding each photo and storing it on the cached
     * item.
     */
    public class PhotoLoadTask implements AsyncTaskRunner.AsyncTask {

        protected PhotoLoadTask() {
        }

        /**
         * Returns null when contacts are disabled, the query throws or returns null, or there are
         * no rows. Once a cursor is obtained it is closed in every case.
         */
        private byte[] loadPhotoData(long photoId) {
            if (!isContactsEnabled(context)) {
                return null;
            }
            Logger.debug(TAG, "getPhotoData: photoId=[" + photoId + "]");
            final Uri photoUri = ContentUris.withAppendedId(ContactHelper.PHOTO_URI, photoId);
            Cursor cursor;
            try {
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(photoUri,
                    new String[] { ContactHelper.PHOTO_DATA_COLUMN }, null, null, null);
            } catch (Exception e) {
                Logger.warning(TAG, "getPhotoDataQuery:Exception = " + e);
                return null;
            }

            if (cursor == null) { return null; }
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    return data;
                } else {
                    Logger.info(TAG, "Index 0 requested, with a size of 0");
                }
            } catch (Exception e) {
                Logger.error(TAG, "Photo load failed.", e);
            } finally {
                cursor.close();
            }
            return null;
        }

        @Override
        public void run() {
            // The loop condition reads the size outside the lock, but the exit is decided under
            // the lock after the head is removed. This pairs with startPhotoLoad, which starts a
            // new task only when the list is empty.
            while (photoRequests.size() > 0) {
                PhotoRequest request;
                synchronized (photoRequests) {
                    // On release or a cache clear, all pending requests are dropped and false is
                    // posted, which notifyAdapter ignores.
                    if (released || clearing) {
                        Logger.debug(TAG, "Photo load abort.");
                        photoRequests.clear();
                        postNotify(false);
                        return;
                    }
                    // The head is read but left in the list, so startPhotoLoad sees a non-empty
                    // queue and does not start a second task.
                    request = photoRequests.get(0);
                }

                try {
                    Bitmap bitmap = decodePhoto(request.callId, request.photoId);
                    Logger.debug(TAG, "PhotoLoadTask: id=["
                        + request.callId + "] Photo=[" + bitmap + "]");
                    if (bitmap != null) {
                        final CallItem item = getItem(request.callId);
                        // A bitmap whose item was evicted, or is being cleared, is recycled at
                        // once because nothing else references it.
                        if (clearing || item == null) {
                            bitmap.recycle();
                        } else {
                            // The photo reaches the view only when the adapter rebinds after the
                            // notification posted below.
                            item.photo = bitmap;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Photo load failed.", e);
                }

                synchronized (photoRequests) {
                    photoRequests.remove(0);
                    if (photoRequests.size() == 0) {
                        break;
                    }
                }
            }
            postNotify(true);
        }

        protected Bitmap decodePhoto(long callId, long photoId) {
            byte[] data = loadPhotoData(photoId);
            if (data == null) {
                return null;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        protected void notifyAdapter(Boolean notify) {
            // A false flag skips notifying, which is the abort path.
            if (adapter != null && notify) {
                adapter.notifyDataSetChanged();
            }
        }

        protected void postNotify(final boolean notify) {
            // Posts to the main-looper handler so the adapter is notified on the UI thread.
            mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyAdapter(Boolean.valueOf(notify));
                    }
                });
        }
    }

    protected boolean isSpecialNumber(String number) {
        // Matches exactly the three reserved values that fillItem shows as fixed strings.
        return "-2".equals(number)
            || "-3".equals(number)
            || "-1".equals(number);
    }
}
