/*
 * Static helpers that start an IMS call screen and pack call, contact and favorite data into
 * Bundles under fixed keys such as "list_call_log", "call_state" and "contact". Most lookups go
 * through getContactParams, which finds a contact by phone-data id or by matching the number, and
 * otherwise falls back to a display label and display number for placeholder numbers. Contact
 * queries run only when hasContactsPermission reports all three contact permissions granted;
 * otherwise the cursor stays null and the number-only fallback is used. getCallState and
 * getHoldState read the current CallContext and expect its flow controller to be a
 * CallStateListener.
 */
package app.call.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.provider.AppContract;
import com.altaria.android.ims.call.provider.CallLogUris;

import app.call.ContactHelper;
import app.call.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import app.call.state.CallContext;
import app.contacts.ui.ImsActions;
import app.util.Logger;

import carrier.AppPermissions;

import extension.CallEvent;
import extension.CallLogEntry;
import extension.CallStateInfo;
import extension.ContactEntry;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallDataHelper {
    /**
     * Column order matters because rows are read by index: in contactProjection 0 is the row id, 1
     * the mimetype, 2 the contact id, 3 the name, 4 the photo id, 5 the number, 6 the type, 7 the
     * label and 8 the sort key; callLogProjection indexes 0 to 4 are read in getCallLog.
     */
    private static final String[]
        contactProjection = {
            ContactsContract.Data._ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.Data.SORT_KEY_PRIMARY
        },
        callLogProjection = {
            "_id",
            "type",
            "number",
            "date",
            "phone_id"
        };

    /**
     * Reports the phone state as true before building the intent, then dials the normalized number
     * with every dash removed, so a number the resolver returns as "03-1234-5678" becomes
     * "tel:0312345678"; the name and phone id extras are added only when a non-empty name and a
     * phone id other than -1 are supplied.
     */
    public static void placeCall(Context context, String number, String name, long phoneId) {
        getCallService().sendPhoneState(context, true);

        final Uri uri = Uri.parse("tel:" + getCallService().normalizeNumber(number).replace("-", ""));
        final Intent intent = new Intent(ImsActions.ACTION_IMS_CALL, uri, context, CallActivity.class);
        // Needed because the context may be a service or application context, which cannot start
        // an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(!TextUtils.isEmpty(name)) {
            intent.putExtra("phone.name", name);
        }
        if(phoneId != -1L) {
            intent.putExtra("phone.id", phoneId);
        }

        context.startActivity(intent);
    }

    /**
     * Returns null when the query yields no cursor; otherwise each log row, newest first, becomes
     * a CallLogEntry whose number and name are replaced by the contact lookup result.
     */
    public static Bundle getCallLog(Context context) {
        final Cursor callLogCursor = context.getContentResolver().
                query(CallLogUris.CONTENT_URI, callLogProjection, null, null, "date DESC");
        if(callLogCursor == null){
            return null;
        }

        final List<CallLogEntry> result = new ArrayList<>();
        // Locale.US keeps the digits and separators fixed regardless of the device locale, e.g.
        // "2024/01/31 09:05" in that pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        CallLogEntry item;
        ContactEntry contactItem;
        String callDateStr;
        boolean res;
        for(res = callLogCursor.moveToFirst(); res; res = callLogCursor.moveToNext()){
            item = new CallLogEntry();
            item.setCallId(callLogCursor.getLong(0));
            item.setCallType(callLogCursor.getInt(1));
            item.setNumber(callLogCursor.getString(2));
            item.setPhoneId(callLogCursor.getLong(4));
            try {
                callDateStr = dateFormat.format(callLogCursor.getLong(3));
            } catch(Exception ignore){
                callDateStr = "";
            }
            item.setDate(callDateStr);

            contactItem = getContactParams(context, item.getPhoneId(), item.getNumber());
            if(contactItem.getContactId() == -1L){
                // Stored phone id no longer matches; look the contact up by number instead
                contactItem = getContactParams(context, -1L, item.getNumber());
            }
            // The shown number comes from the lookup: the logged number when a contact matched, or
            // the display number otherwise, so a logged "-2" becomes an empty number with the
            // unknown-number label as its name.
            item.setNumber(contactItem.getNumbers().get(0));
            item.setName(contactItem.getName());

            result.add(item);
        }
        callLogCursor.close();

        final Bundle resultBundle = new Bundle();
        // The cast only changes the static type for putSerializable; the list itself is an
        // ArrayList.
        resultBundle.putSerializable("list_call_log", (Serializable)result);
        return resultBundle;
    }

    private static CallServiceResolver getCallService() {
        return (CallServiceResolver)SpitzApplication.getObject(2);
    }

    /**
     * Builds a CallStateInfo snapshot for the current call; state code 0 or any code other than 3,
     * 4 or 5 throws IllegalArgumentException, and a flow controller that is not a
     * CallStateListener throws ClassCastException.
     */
    public static Bundle getCallState(final CallContext context){
        final int state = ((CallStateListener)context.getFlowController()).getState();
        final boolean isOnHold;

        // State codes as set by CallStateListener
        final int stringResId;
        switch(state){
            case 3: {
                stringResId = ResourceIds.StringIds.getDialingLabel();
                isOnHold = false;
                break;
            }
            case 4: {
                stringResId = ResourceIds.StringIds.getAnsweredLabel();
                isOnHold = false;
                break;
            }
            case 5: {
                stringResId = ResourceIds.StringIds.getHeldLabel();
                // Only the held-or-connected code 5 asks the call session for the real hold flag;
                // dialing and answered always report not on hold.
                isOnHold = isOnHold(context);
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }

        final CallLogUris.CallLogRecord currentCallData = context.getCurrentCall();
        // The lookup uses the stored phone id first, so a contact found by id keeps the current
        // call's number as its first entry.
        final ContactEntry contactInfo = getContactParams(
                context.getParent(), currentCallData.getPhoneId(), currentCallData.getNumber()
        );

        final CallStateInfo info = new CallStateInfo();
        info.setAppName(context.getParent().getString(ResourceIds.StringIds.getAppLabel()));

        info.setMode(state);
        info.setState(context.getParent().getString(stringResId));

        info.setNumber(contactInfo.getNumbers().get(0));
        // Label falls back to the looked-up number when the call has no cached name, e.g. no
        // cached name and number "0312345678" gives that number as the label.
        info.setLabel(TextUtils.isEmpty(currentCallData.getCachedName())
                ? info.getNumber() : currentCallData.getCachedName());
        info.setContactId(contactInfo.getContactId());
        info.setPhotoId(contactInfo.getPhotoId());
        info.setDuration(currentCallData.getDuration());
        info.setOnHold(isOnHold);

        final Bundle resultBundle = new Bundle();
        resultBundle.putSerializable("call_state", info);
        return resultBundle;
    }

    /**
     * Returns one contact with every phone row it owns, using the caller's name; a number with no
     * matching contact yields a single entry with phone id -1, the given number and the default
     * label.
     */
    public static Bundle getContactInfo(Context context, CallLogEntry params) {
        Logger.log("ExtensionResolver", "getContactInfo: ExtensionCallLogParams=[" + params.toString() + "]");
        final ContactEntry contact = getContactParams(context, params.getPhoneId(), params.getNumber());
        contact.setName(params.getName());
        // Clears the single number getContactParams added so the list holds only the rows added
        // below.
        contact.getNumbers().clear();

        Cursor contactCursor = null;
        // When the contact is known but permission is missing, no cursor is opened and the contact
        // is returned with an empty number list.
        if(contact.getContactId() != -1L) {
            if(hasContactsPermission(context)){
                contactCursor = context.getContentResolver().
                        query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                contactProjection,
                                "contact_id=?",
                                new String[] {String.valueOf(contact.getContactId())},
                                "sort_key"
                        );
            }
        } else {
            contact.addPhoneId(-1L);
            contact.addNumber(params.getNumber());
            contact.addLabel(context.getString(ResourceIds.StringIds.getDefaultContactLabel()));
        }

        if(contactCursor != null) {
            boolean res;
            for (res = contactCursor.moveToFirst(); res; res = contactCursor.moveToNext()) {
                final Resources resources = context.getResources();
                final long phoneId = contactCursor.getInt(0);
                final int type = contactCursor.getInt(6);
                final String label = contactCursor.getString(7);

                contact.addPhoneId(phoneId);
                contact.addNumber(contactCursor.getString(5));
                // getTypeLabel gives the custom label for a custom type and the localized standard
                // label otherwise, e.g. "Mobile".
                contact.addLabel(ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, label).toString());
            }
            contactCursor.close();
        }

        final Bundle data = new Bundle();
        data.putSerializable("contact", contact);
        return data;
    }

    /**
     * Returns null when permission is missing or the query fails; otherwise the name and phone
     * data rows of contacts with a phone number are merged into one ContactEntry per contact id.
     */
    public static Bundle getContactList(Context context) {
        Cursor cursor = null;
        if(hasContactsPermission(context)){
            cursor = context.getContentResolver().
                query(
                        ContactsContract.Data.CONTENT_URI,
                        contactProjection,
                        ContactsContract.Data.HAS_PHONE_NUMBER + "=1 AND (" +
                        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' OR " +
                        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')",
                        null,
                        ContactsContract.Data.SORT_KEY_PRIMARY
                );
        }
        if(cursor == null) {
            return null;
        }

        // Insertion order keeps contacts in the order of their first row, which follows the
        // primary sort key of the query.
        final Map<Long, ContactEntry> data = new LinkedHashMap<>();
        ContactEntry contact;
        String mimetype;
        final Resources resources = context.getResources();
        // Rows for one contact arrive separately: a name row sets name, sort key and photo, and
        // each phone row appends id, number and label, so a contact with one name row and two
        // phone rows ends up with two numbers.
        for(boolean res = cursor.moveToFirst(); res; res = cursor.moveToNext()) {
            mimetype = cursor.getString(1);
            contact = data.get((long) cursor.getInt(2));
            if(contact == null) {
                contact = new ContactEntry();
                contact.setContactId((long) cursor.getInt(2));
                data.put((long) cursor.getInt(2), contact);
            }

            if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.setName(cursor.getString(3));
                contact.setSortKey(cursor.getString(8));
                contact.setPhotoId(cursor.getLong(4));
            }

            if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.addPhoneId((long)cursor.getInt(0));
                contact.addNumber(cursor.getString(5));
                contact.addLabel(ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        resources, cursor.getInt(6), cursor.getString(7)).toString()
                );
            }
        }

        cursor.close();

        final List<ContactEntry> result = new ArrayList<>(data.values());
        final Bundle resultBundle = new Bundle();
        resultBundle.putSerializable("list_contact", (Serializable)result);
        return resultBundle;
    }

    /**
     * A phone id other than -1 selects that single phone row by URI; -1 instead matches the
     * number, and only the first matching row is used.
     */
    private static ContactEntry getContactParams(Context context, long phoneId, String number) {
        Logger.log("ExtensionResolver", "getContactParams: PhoneID=[" + phoneId + "] Number=[" + number + "]");

        final ContactEntry contactItem = new ContactEntry();
        Cursor contactCursor = null;

        Uri contentUri;
        String selection;
        String[] selectionArgs;
        if(phoneId != -1L) {
            contentUri = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId);
            selection = null;
            selectionArgs = null;
        } else {
            contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=? OR " + getNumberExpression() + "=?";
            // The formatted number is compared with the stored number as written, while the raw
            // number is compared with the stored number stripped of separators, so "0312345678"
            // matches a stored "(03) 1234-5678".
            selectionArgs = new String[] {PhoneNumberFormat.formatNumber(context, number), number};
        }

        if(hasContactsPermission(context)){
            contactCursor = context.getContentResolver().
                    query(contentUri, new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.Data.PHOTO_ID,
                            ContactsContract.Data.DISPLAY_NAME}, selection, selectionArgs, null);
        }

        if(contactCursor != null) {
            if(contactCursor.moveToFirst()) {
                contactItem.setContactId(contactCursor.getLong(0));
                contactItem.setPhotoId(contactCursor.getLong(1));
                contactItem.setName(contactCursor.getString(2));
                // A match records the number passed in, not the number stored in the contact.
                contactItem.addNumber(number);
            }

            contactCursor.close();
        }

        // A contact id of -1 after the query triggers the fallback, e.g. number "-1" gives the
        // private-number label as name and an empty number, while an unmatched "0312345678" gives
        // that number as both.
        if(contactItem.getContactId() == -1L) {
            contactItem.setContactId(-1L);
            contactItem.setPhotoId(-1L);
            contactItem.setName(getDisplayLabel(context, number));
            contactItem.addNumber(getDisplayNumber(context, number));
        }

        return contactItem;
    }

    // Stored number with separators and brackets stripped, for matching plain digits
    private static final String getNumberExpression(){
        // The replacements nest, so "(03) 1234-5678" loses the dash, space and both brackets to
        // become "0312345678".
        return
            "REPLACE(" +
            "REPLACE(" +
            "REPLACE(" +
            "REPLACE(" +
            ContactsContract.CommonDataKinds.Phone.NUMBER +
            ",'-','')," +
            "' ','')," +
            "'(','')," +
            "')','')";
    }

    // Placeholder numbers "-1", "-2" and "-3" are shown as localized labels
    private static String getDisplayLabel(Context context, String number) {
        final int stringResId;
        if("-1".equals(number)) {
            stringResId = ResourceIds.StringIds.getPrivateNumberLabel();
        } else if("-2".equals(number)) {
            stringResId = ResourceIds.StringIds.getUnknownNumberLabel();
        } else if("-3".equals(number)) {
            stringResId = ResourceIds.StringIds.getPayphoneLabel();
        } else {
            return number;
        }
        return context.getString(stringResId);
    }

    /**
     * The same placeholder numbers that getDisplayLabel turns into labels become empty strings
     * here, so no placeholder digits are shown; any other number is returned unchanged.
     */
    private static String getDisplayNumber(Context context, String number) {
        if("-1".equals(number)) {
            return "";
        } else if("-2".equals(number)) {
            return "";
        } else if("-3".equals(number)) {
            return "";
        }
        return number;
    }

    /**
     * Returns null when the helper gives no cursor; column positions are looked up once by name,
     * then every row becomes a CallEvent in cursor order.
     */
    public static Bundle getFavoriteList(Context context){
        Logger.log("ExtensionResolver", "getFavoriteList.");
        final Cursor favoriteCursor = new ContactHelper(context).getFavoriteCursor();

        if(favoriteCursor == null) {
            return null;
        }

        final int callId, number, label, time, duration;
        callId = favoriteCursor.getColumnIndex(ContactHelper.ID_COLUMN);
        number = favoriteCursor.getColumnIndex(AppContract.CallLogs.COLUMN_NUMBER);
        label = favoriteCursor.getColumnIndex(ContactHelper.LABEL_COLUMN);
        time = favoriteCursor.getColumnIndex(ContactHelper.TIME_COLUMN);
        duration = favoriteCursor.getColumnIndex(ContactHelper.DURATION_COLUMN);

        final List<CallEvent> result = new ArrayList<>();
        CallEvent item;
        boolean res;
        for(res = favoriteCursor.moveToFirst(); res; res = favoriteCursor.moveToNext()){
            item = new CallEvent();
            item.setEventId(favoriteCursor.getLong(callId));
            item.setNumber(favoriteCursor.getString(number));
            item.setLabel(favoriteCursor.getString(label));
            item.setTime(favoriteCursor.getLong(time));
            item.setDuration(favoriteCursor.getLong(duration));
            result.add(item);
        }
        favoriteCursor.close();

        final Bundle resultBundle = new Bundle();
        resultBundle.putSerializable("list_favorite_log", (Serializable)result);
        return resultBundle;
    }

    public static Bundle getHoldState(final CallContext context){
        final Bundle data = new Bundle();
        data.putBoolean("hold", isOnHold(context));
        return data;
    }

    private static boolean isOnHold(final CallContext callContext){
        // Reads the hold flag from the session stored for the current call id.
        return callContext.getCallSession(callContext.getCurrentCallId()).isOnHold();
    }

    /**
     * All of the first three entries of CONTACT_PERMISSIONS must be granted; the array is read by
     * index, so it needs at least three entries.
     */
    private static boolean hasContactsPermission(Context context){
        return
            ContextCompat.checkSelfPermission(context, AppPermissions.CONTACT_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, AppPermissions.CONTACT_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, AppPermissions.CONTACT_PERMISSIONS[2]) == PackageManager.PERMISSION_GRANTED;
    }
}
