package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ResourceCursorAdapter;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.provider.AppContract;

import java.io.InputStream;

/**
 * The favorites list: each favorite's phone joined with its contact (name, number type, number,
 * photo). Row ids are the phone ids, the key the favorites table is deleted by. While inactive,
 * changes are only noted, and the next activation's refresh picks them up.
 */
public class FavoriteListController {

    /** Fills one row's views from its entry. */
    public interface ItemViewBinder {
        void bind(View view, FavoriteItem entry);
    }

    public static class FavoriteItem {
        public long id;
        public String name;
        public String type;
        public String number;
        public int numberVisibility;
        public Bitmap photo;
    }

    private static final String[] COLUMNS = {"_id", "name", "type", "number", "contact_id"};

    private final Context context;
    private final CursorAdapter adapter;
    private final Bitmap defaultPhoto;
    private ItemViewBinder binder;
    private boolean active;

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (active) {
                refresh();
            }
        }
    };

    public FavoriteListController(Context context, int layoutId) {
        this.context = context;
        this.defaultPhoto = BitmapFactory.decodeResource(context.getResources(), ResourceIds.DrawableIds.defaultPhoto());
        this.adapter = new ResourceCursorAdapter(context, layoutId, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                if (binder != null) {
                    binder.bind(view, toItem(cursor));
                }
            }
        };
        context.getContentResolver().registerContentObserver(AppContract.Favorites.CONTENT_URI, true, observer);
    }

    public void setItemViewBinder(ItemViewBinder binder) {
        this.binder = binder;
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Reads the favorites again, oldest first, leaving out phones no longer in the contacts. */
    public void refresh() {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        Cursor favorites = context.getContentResolver().query(AppContract.Favorites.CONTENT_URI,
                new String[]{AppContract.Favorites.COLUMN_PHONE_ID}, null, null, "_id ASC");
        if (favorites != null) {
            while (favorites.moveToNext()) {
                addPhone(rows, favorites.getLong(0));
            }
            favorites.close();
        }
        adapter.changeCursor(rows);
    }

    private void addPhone(MatrixCursor rows, long phoneId) {
        Cursor phone = context.getContentResolver().query(
                ContentUris.withAppendedId(Phone.CONTENT_URI, phoneId),
                new String[]{Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL, Phone.NUMBER, Phone.CONTACT_ID},
                null, null, null);
        if (phone == null) {
            return;
        }
        if (phone.moveToFirst()) {
            CharSequence type = Phone.getTypeLabel(context.getResources(), phone.getInt(1), phone.getString(2));
            rows.addRow(new Object[]{phoneId, phone.getString(0), String.valueOf(type), phone.getString(3), phone.getLong(4)});
        }
        phone.close();
    }

    private FavoriteItem toItem(Cursor cursor) {
        FavoriteItem item = new FavoriteItem();
        item.id = cursor.getLong(0);
        item.name = cursor.getString(1);
        item.type = cursor.getString(2);
        item.number = cursor.getString(3);
        item.numberVisibility = TextUtils.isEmpty(item.number) ? View.GONE : View.VISIBLE;
        item.photo = loadPhoto(cursor.getLong(4));
        return item;
    }

    private Bitmap loadPhoto(long contactId) {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
        if (in == null) {
            return defaultPhoto;
        }
        Bitmap photo = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (Exception e) {
            // ignore
        }
        return photo != null ? photo : defaultPhoto;
    }

    /** Stops watching the favorites and closes the list's cursor. */
    public void release() {
        context.getContentResolver().unregisterContentObserver(observer);
        adapter.changeCursor(null);
    }
}
