/*
 * Holds one chat contact's display data (name, phone, status, contact row id, photo id,
 * registration and blank-id flags) and passes it between Android components as a Parcel. Instances
 * come from the id constructor, from listFromCursor (one per row of a contact cursor) or from the
 * field constructor. The id constructor derives the phone from the id, asks the chat client about
 * registration and then loads the contact row through updateContact2. The avatar bitmap is loaded
 * separately by loadAvatar from photoId, so photoId must be filled first, and it is never
 * parceled.
 */
package jp.co.obbetec.mb050chatmodule.chat.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import chat.module.lib.core.ChatStrings;
import chat.core.lib.base.settings.prefs.ChatPreferences;

import com.altaria.android.ims.chat.lib.base.ChatClient;
import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class MbUser implements Parcelable {
    /**
     * Rebuilds through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<MbUser> CREATOR = new Parcelable.Creator<MbUser>() {

        @Override
        public MbUser createFromParcel(Parcel source) {
            return new MbUser(source);
        }

        @Override
        public MbUser[] newArray(int size) {
            return new MbUser[size];
        }
    };
    private static final String                    TAG    = MbUser.class.getSimpleName();
    private Bitmap                                 avatar;
    /**
     * Package-private and defaulting to an empty string; User in the same package assigns it
     * directly.
     */
    String                                         contactId = "";
    private String                                 name;
    public String                                  phone;
    public boolean                                 registered;
    public long                                    rowId;
    private long                                   photoId;
    public boolean                                 blankId;

    public String status;

    public MbUser(String contactId) {
        this.contactId = contactId;

        String normalized = Utilities.fixIntPrefix(contactId);
        phone = normalized;

        // Registration is queried only for a non-empty phone; otherwise registered stays false.
        if (phone != null && !phone.equals(""))
            registered = ChatClientFactory.getClient().isRegistered(phone);

        // Runs last because it looks the contact up by contactId, which must already be set.
        updateContact2();
    }

    /**
     * Leaves every field at its default; listFromCursor and User fill them afterwards.
     */
    public MbUser() {
    }

    public MbUser(String name, String source, long rowId, long photoId, String id, String statusMessage) {
        this.name = name;
        this.phone = source;
        this.rowId = rowId;
        this.photoId = photoId;
        contactId = id;
        status = statusMessage;
    }

    /**
     * Reads name, phone, registered, rowId, blankId, contactId, status and photoId in the order
     * writeToParcel writes them; any nonzero byte counts as true, and avatar stays null.
     */
    public MbUser(Parcel parcel) {
        name = parcel.readString();
        phone = parcel.readString();
        registered = parcel.readByte() != 0;
        rowId = parcel.readLong();
        blankId = parcel.readByte() != 0;
        contactId = parcel.readString();
        status = parcel.readString();
        photoId = parcel.readLong();
    }

    /**
     * Expects columns 0 to 3 to hold row id, name, status and photo id. With updateContact false,
     * each row costs one extra fillPhone query, which also sets phone and contactId; with it true,
     * both stay unset. A null or empty cursor yields an empty list, and an exception is logged and
     * returns the rows read so far.
     */
    public static List<MbUser> listFromCursor(Cursor cursor, boolean updateContact, AtomicBoolean cancel) {
        List<MbUser> list = new ArrayList<MbUser>();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MbUser mbUser = new MbUser();
                    mbUser.rowId = cursor.getLong(0);
                    mbUser.name = cursor.getString(1);
                    mbUser.status = cursor.getString(2);
                    mbUser.photoId = cursor.getLong(3);

                    if (!updateContact)
                        fillPhone(mbUser);

                    list.add(mbUser);

                    // Checked after the add, so the row being read when cancel is set is still
                    // returned.
                    if (cancel != null && cancel.get()) {
                        Utilities.logVerbose(TAG, "getListContacts(): canceled");
                        break;
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utilities.logInfo(TAG, "[5406], " + ChatPreferences.getAppContext().getResources().getString(ChatStrings.anl_chat_error_5406));
            Utilities.logException(TAG, e.getMessage(), e);
        } finally {
            // The passed cursor is closed here on every path, so the caller must not reuse it.
            if (cursor != null)
                cursor.close();
        }

        System.gc();

        Utilities.logInfo(TAG, "getListContacts(): size: " + list.size());
        return list;
    }

    /**
     * Uses only the first number row for contact.rowId; with no row, phone and contactId keep
     * their earlier values.
     */
    public static void fillPhone(MbUser contact) {
        ChatClient chatNexClient = ChatClientFactory.getClient();
        Cursor cursor = null;

        try {
            cursor = chatNexClient.queryPhoneNumbers(contact.rowId);

            if (cursor != null && cursor.moveToFirst()) {
                contact.phone = cursor.getString(0);
                // Strips dashes and spaces, e.g. "12-34 5" becomes "12345", before the contact id
                // is derived from it.
                contact.phone = contact.phone.replace("-", "").replace(" ", "");
                contact.setContactId(Utilities.normalize050Prefix(contact.phone));
            }
        } catch (Exception e) {
            Utilities.logInfo(TAG, "[5406], " + ChatPreferences.getAppContext().getResources().getString(ChatStrings.anl_chat_error_5406));
            Utilities.logException(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Used when no contact row matches: name, status and avatar are dropped, while rowId and
     * photoId keep their earlier values.
     */
    private void clear() {
        name = null;
        status = null;
        avatar = null;
        // Apart from the Parcel constructor, this is the only place in the class that sets
        // blankId.
        blankId = ChatPreferences.isBlankId(contactId);
    }

    /**
     * Fetches the photo bytes by photoId; null data, or bytes BitmapFactory cannot decode, leave
     * avatar null.
     */
    public void loadAvatar() {
        byte[] data = ChatClientFactory.getClient().loadPhoto(photoId);

        if (data != null)
            avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
        else
            avatar = null;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getContactId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

    /**
     * The chat user id this entry was made for.
     */
    public String getUserId() {
        return contactId;
    }

    /**
     * Reads the contact data again, e.g. after the phone book changed.
     */
    public void refresh() {
        updateContact2();
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setAvatar(Bitmap bitmap) {
        avatar = bitmap;
    }

    public void setContactId(String id) {
        contactId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Looks the contact up by contactId after fixIntPrefix and copies the first row's columns 0 to
     * 3 in the layout listFromCursor reads. With no row, the display fields are cleared; if the
     * query throws, the fields keep their values and the error is only logged.
     */
    public void updateContact2() {
        ChatClient chatNexClient = ChatClientFactory.getClient();
        Cursor cursor = null;

        try {
            cursor = chatNexClient.queryContact(Utilities.fixIntPrefix(contactId));
            Utilities.logInfo(TAG, "updateContact(): cursor update contact");
            if (cursor != null && cursor.moveToFirst()) {
                Utilities.logInfo(TAG, "updateContact(): id: " + contactId);
                rowId = cursor.getLong(0);
                name = cursor.getString(1);
                status = cursor.getString(2);
                photoId = cursor.getLong(3);
            } else {
                Utilities.logInfo(TAG, "updateContact(): cursor update contact null");
                clear();
            }
        } catch (Exception e) {
            Utilities.logInfo(TAG, "[5406], " + ChatPreferences.getAppContext().getResources().getString(ChatStrings.anl_chat_error_5406));
            Utilities.logException(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Field order must stay in step with the Parcel constructor; booleans go out as one byte each,
     * and avatar is not written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(phone);
        parcel.writeByte((byte) (registered ? 1 : 0));
        parcel.writeLong(rowId);
        parcel.writeByte((byte) (blankId ? 1 : 0));
        parcel.writeString(contactId);
        parcel.writeString(status);
        parcel.writeLong(photoId);
    }
}
