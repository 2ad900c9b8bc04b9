/*
 * Builds one call-history list from two sources, the app's own call log provider and the device's
 * system call log, and fills list items for both. queryCalls runs one query per enabled source,
 * chooses incoming or outgoing rows by callType, and passes both cursors to mergeCursors.
 * mergeCursors copies the rows into a single MatrixCursor with a fixed column layout, capped at
 * maxRows. Its data_base_type column tells MergedCallLogAdapter which rows are device rows. Those
 * rows are filled here, kept in cacheMap by call log id, and given contact photos by a background
 * queue. Provider rows go to the inherited adapter logic. clearCache raises clearing2 so that
 * binding and the photo task stop touching the cache while it is emptied.
 */
package com.garrebex.voip.android.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.call.CallLabelLookup;
import app.call.ContactHelper;
import telephony.DateJoiner;
import app.call.PhoneNumberFormat;
import app.call.SipUriParser;
import app.util.AsyncTaskRunner;
import app.util.Logger;
import carrier.AppPermissions;
import com.altaria.android.ims.call.client.CallLogBase;
import com.altaria.android.ims.call.provider.CallLogUris;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import ims.settings.SettingsDatabase;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class does following.
 * 1)mergeCursors(), DateJoinerを利用し、
 * 端末の通話履歴とプロバイダの通話履歴のカーソルを日付でソートしてマージする。
 * 2)startPhotoLoad2()でphotoを端末から取得する。
 */
public class MergedCallLogLoader extends CallLogBase {

    /**
     * use both resources
     */
    protected int sourceFlags = 0x03;

    /**
     * Cache for device-log rows only, keyed by the system call log _id. Every access is
     * synchronized on the map itself, because the photo task reads it off the UI thread.
     */
    private final HashMap<Long, CallLogCacheEntry> cacheMap = new HashMap<Long, CallLogCacheEntry>();
    /**
     * Pending contact-photo loads for device rows, guarded by its own monitor. A non-empty queue
     * means a PhotoLoadTaskForDeviceLog is running and will drain it, so startPhotoLoad2 starts a
     * new task only when the queue is empty.
     */
    private final ArrayList<PhotoRequest> photoQueue = new ArrayList<PhotoRequest>();
    /**
     * True only while clearCache is emptying cacheMap. While it is set, bindView skips device rows
     * and the photo task aborts or recycles the bitmaps it decoded.
     */
    private boolean clearing2 = false;
    /**
     * Upper bound on the number of rows in the merged cursor. It is compared with == against the
     * row count, so 0 yields an empty cursor and a negative value never stops the copy.
     */
    private int maxRows;

    /**
     * @param context : Context
     * @param type    : CallType
     * @param flags   : flags
     */
    public MergedCallLogLoader(Context context, int type, int flags) {
        // Without call log permission no observer is registered, so changes to the system log
        // produce no callback from this registration.
        super(context, type, flags);
        if (hasCallLogPermission()) {
            registerCallLogObserver();
        }

        String strMax = SettingsDatabase.decodeValue(context.getString(StringIds.maxCallLogCountKey()));
        // The setting must decode to a decimal integer, or parseInt throws NumberFormatException
        // and construction fails.
        maxRows = Integer.parseInt(strMax);
    }

    /**
     * MatrixCursorにカーソルからデータを取り出してセットする。
     *
     * @param matrixCursor : MatrixCursor
     * @param cursor       : Cursor
     * @param indexes      : Column Index
     * @param providerNo   : プロバイダの履歴かdeviceLogの履歴かを判別.
     *               1is provider log, 0 is device log
     */
    private void copyRow(MatrixCursor matrixCursor, Cursor cursor, int[] indexes, int providerNo) {
        // cursorの各カラム値を取得。
        final long id = cursor.getLong(indexes[0]);
        // indexes follows the order built by the two get*ColumnIndexes methods: id, type, number,
        // name, number type, label, date, duration, new, phone_id, presentation. This is not the
        // output column order.
        final int callType = cursor.getInt(indexes[1]);
        final String number = cursor.getString(indexes[2]);
        final String name = cursor.getString(indexes[3]);
        final int numberType = cursor.getInt(indexes[4]);
        final String numberLabel = cursor.getString(indexes[5]);
        final long date = cursor.getLong(indexes[6]);
        final long duration = cursor.getLong(indexes[7]);
        final int isNew = cursor.getInt(indexes[8]);
        // Only provider rows carry phone_id. Device rows get -1, and their index slot, which is a
        // -1 placeholder, is never read.
        final long phoneId = 1 == providerNo ? cursor.getLong(indexes[9]) : -1;
        // A -1 index marks a column this source does not have. Provider rows therefore always get
        // presentation 0.
        final int presentation = indexes[10] > -1 ? cursor.getInt(indexes[10]) : 0;

        // cursorからカラム値を取得して、MatrixCursorに同カラム値のデータをセットする。
        matrixCursor.addRow(new Object[]{
                id, callType, number, date, duration, isNew, name, numberLabel, numberType, phoneId,
                presentation, providerNo});
    }

    /**
     * CallItemインスタンスに要素が渡されていなかったケース用カラムリスト取得(API指定があるため使えないカラムはダミーを入れる)
     *
     * @param cursor : Cursor
     * @return : カラムリストを返す。
     */
    private int[] getCallLogColumnIndexes(Cursor cursor) {
        // Device rows have no phone_id column, so slot 9 is a fixed -1 that copyRow never reads
        // when providerNo is 0. Slot 10 still comes from getColumnIndex and is -1 if the cursor
        // has no presentation column.
        return new int[]{
                cursor.getColumnIndex(CallLog.Calls._ID),
                cursor.getColumnIndex(CallLog.Calls.TYPE),
                cursor.getColumnIndex(CallLog.Calls.NUMBER),
                cursor.getColumnIndex(CallLog.Calls.CACHED_NAME),
                cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE),
                cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL),
                cursor.getColumnIndex(CallLog.Calls.DATE),
                cursor.getColumnIndex(CallLog.Calls.DURATION),
                cursor.getColumnIndex(CallLog.Calls.NEW),
                -1, // phone_id は端末のログに存在しないので利用できない）
                cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION)
        };
    }

    /**
     * CallItemインスタンスに要素が渡されていなかったケース用カラムリスト取得(API指定があるため使えないカラムはダミーを入れる)
     *
     * @param cursor : Cursor
     * @return : カラムリストを返す。
     */
    private int[] getProviderColumnIndexes(Cursor cursor) {
        // Same slot layout as the device list so that copyRow can treat both sources alike. Slot
        // 10 is the -1 placeholder that makes copyRow write presentation 0.
        return new int[]{
                cursor.getColumnIndex(CallLog.Calls._ID),
                cursor.getColumnIndex(CallLog.Calls.TYPE),
                cursor.getColumnIndex(CallLog.Calls.NUMBER),
                cursor.getColumnIndex(CallLog.Calls.CACHED_NAME),
                cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE),
                cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL),
                cursor.getColumnIndex(CallLog.Calls.DATE),
                cursor.getColumnIndex(CallLog.Calls.DURATION),
                cursor.getColumnIndex(CallLog.Calls.NEW),
                cursor.getColumnIndex("phone_id"),
                -1 // presentationはプロバイダのログでは使わない
        };
    }

    /**
     * プロバイダと端末のカーソルをマージする。
     *
     * @param providerCursor : プロバイダのカーソル。
     * @param callLogCursor  : 端末のカーソル。
     * @return : MatrixCursor
     */
    private MatrixCursor mergeCursors(Cursor providerCursor, Cursor callLogCursor) {
        // providerCursor and callLogCursorが両方nullの場合は、nullを返す。
        if (providerCursor == null && callLogCursor == null) {
            // Happens when neither source was queried, or both queries returned null. Callers of
            // queryCalls must handle a null cursor.
            return null;
        }

        // The object array in copyRow must match this order one for one. data_base_type is the
        // last column: 1 for a provider row, 0 for a device row, and isDeviceLogRow reads it.
        final String[] columnNames = new String[]{"_id", "type", "number", "date",     // 0,1,2,3
                "duration", "new", "name", "numberlabel",     // 4,5,6,7
                "numbertype", "phone_id", "presentation", "data_base_type"};    // 8,9,10,11
        final MatrixCursor matrixCursor = new MatrixCursor(columnNames);

        // providerCursor and callLogCursor 両方とも取得できてる場合。
        if (providerCursor != null && callLogCursor != null) {

            // providerCursorとcallLogCursorの"date"カラムを基にマージソート的にカーソルを一列に並べる。
            final DateJoiner dateJoiner = new DateJoiner(providerCursor, new String[]{"date"},
                    callLogCursor, new String[]{"date"});
            // The joiner is started before iteration. Each JoinResult it yields names the cursor
            // or cursors whose current row is copied next.
            dateJoiner.start();

            // 各カーソルから取得するカラム。
            final int[] providerIndexes = getProviderColumnIndexes(providerCursor);
            final int[] deviceIndexes = getCallLogColumnIndexes(callLogCursor);

            // The cap is checked before each row is added. For example, with maxRows 100 and 99
            // rows copied, a BOTH result adds the provider row and then stops before the device
            // row.
            for (DateJoiner.JoinResult joinResult : dateJoiner) {

                // 最大サイズを超えていないかを判定。
                if (matrixCursor.getCount() == maxRows) {
                    break;
                }

                // LEFT is the provider cursor, the first one given to DateJoiner. RIGHT is the
                // device cursor.
                if (DateJoiner.JoinResult.LEFT == joinResult) {
                    // providerのcursorの取り出し＆set.
                    copyRow(matrixCursor, providerCursor, providerIndexes, 1);
                } else if (DateJoiner.JoinResult.RIGHT == joinResult) {
                    // callLogのcursorの取り出し＆set.
                    copyRow(matrixCursor, callLogCursor, deviceIndexes, 0);
                } else if (DateJoiner.JoinResult.BOTH == joinResult) {
                    // providerのcursorの取り出し＆set.
                    copyRow(matrixCursor, providerCursor, providerIndexes, 1);
                    // 最大サイズを超えていないかを判定。
                    if (matrixCursor.getCount() == maxRows) {
                        // The second check stops a BOTH result from pushing the count one past
                        // maxRows.
                        break;
                    }
                    // callLogのcursorの取り出し＆set.
                    copyRow(matrixCursor, callLogCursor, deviceIndexes, 0);
                }
            }
            // Both source cursors are closed here, so the caller gets only the MatrixCursor and
            // must not reuse the inputs.
            providerCursor.close();
            callLogCursor.close();
        }
        // providerCursor or callLogCursorの片方が取得できていない場合。
        else {
            // provider or deviceCursorのインデックス値。
            final int[] indexes;
            // どちらのcursorが取得できているかのフラグ。
            final int providerNo;
            // これから利用するcursor。
            final Cursor cursor;
            // どちらのcursorが取得できているかを判定。
            if (providerCursor == null) {
                // At least one cursor is non-null here, because the both-null case returned
                // earlier.
                cursor = callLogCursor;
                indexes = getCallLogColumnIndexes(callLogCursor);
                providerNo = 0;
            } else {
                cursor = providerCursor;
                indexes = getProviderColumnIndexes(providerCursor);
                providerNo = 1;
            }
            // cursorの取得可否を判定。
            if (cursor.moveToFirst()) {
                // The cap check comes before copying. With maxRows 0 the loop exits on its first
                // pass and adds nothing.
                do {
                    // 最大サイズを超えていないかを判定。
                    if (matrixCursor.getCount() == maxRows) {
                        break;
                    }
                    // indexesとcursorを利用してcursorから値を取得して、matrixCursorに順番にaddRowする。
                    copyRow(matrixCursor, cursor, indexes, providerNo);
                } while (cursor.moveToNext());
            }
            // The single source cursor is closed even when it had no rows.
            cursor.close();
        }

        // マージされたmatrixCursorの要素数を出力。
        Logger.info("CommonCallLogBase", "cursor count: " + matrixCursor.getCount());
        // Returns a cursor with at most maxRows rows. With two sources, the order follows the
        // DateJoiner sequence.
        return matrixCursor;
    }

    /**
     * 通話履歴の読み取り権限があるかを判定する。
     *
     * @return : boolean
     */
    private boolean hasCallLogPermission() {
        // Both entries of the permission array must be granted. The code reads only indexes 0 and
        // 1, so the array needs at least two entries.
        final String[] permissions = AppPermissions.READ_CALL_LOG_PERMISSIONS;
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        Logger.debug("CommonCallLogBase", "hasPermissionReadCallLog: granted=[" + granted + "]");
        // The same check gates both observer registration and the device query.
        return granted;
    }

    /**
     * 端末の通話履歴かを判定する。
     *
     * @param cursor : Cursor
     * @return : boolean
     */
    public static boolean isDeviceLogRow(Cursor cursor) {
        // Works only on cursors that have the data_base_type column, which is the merged cursor
        // from mergeCursors. On a raw source cursor getColumnIndex returns -1.
        return cursor.getLong(cursor.getColumnIndex("data_base_type")) == 0;
    }

    protected void useAllSources() {
        // Bit 0x1 enables the provider query and bit 0x2 the device query. queryCalls tests each
        // bit.
        sourceFlags = 0x03;
    }

    protected void useProviderOnly() {
        // The device log is not queried, so mergeCursors receives only the provider cursor.
        sourceFlags = 0x01;
    }

    protected void useDeviceOnly() {
        // The provider is not queried. The device query still also needs call log permission, so
        // without it queryCalls gets two nulls and returns null.
        sourceFlags = 0x02;
    }

    /**
     * deviceCallLog picks the store. Provider rows are deleted through the inherited deleteCall,
     * and device rows through the system call log URI by _id.
     */
    public void deleteCallLog(long id, boolean deviceCallLog) {
        if (!deviceCallLog) {
            super.deleteCall(id);
        } else {
            // The delete targets one row selected by its _id.
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API level R and above the shared observer is notified directly after a device
                // delete, instead of relying only on the registered observer.
                contentObserver.dispatchChange(true, null);
            }
        }
    }

    public CallLogCacheEntry getCachedEntry(long id) {
        synchronized (cacheMap) {
            // Returns null when the id has not been bound yet or after clearCache has emptied the
            // map.
            return cacheMap.get(id);
        }
    }

    public Cursor getCallLogs() {
        // Runs the full two-source query and merge each time it is called.
        return queryCalls();
    }

    public void putCachedEntry(long id, CallLogCacheEntry entry) {
        synchronized (cacheMap) {
            // A second put for the same id replaces the earlier entry.
            cacheMap.put(id, entry);
        }
    }

    public void registerCallLogObserver() {
        // Passing true also reports changes to URIs below the call log URI, so row-level changes
        // reach contentObserver.
        context.getContentResolver().registerContentObserver(
                android.provider.CallLog.Calls.CONTENT_URI, true,
                contentObserver);
    }

    @Override
    protected void clearCache() {
        super.clearCache();
        synchronized (cacheMap) {
            // The flag is set and cleared inside the cacheMap lock, so getCachedEntry and
            // putCachedEntry cannot run while entries are being released.
            clearing2 = true;
            for (CallLogCacheEntry entry : cacheMap.values()) {
                // Each cached device entry has its photo reset and its bitmap recycled before the
                // map is emptied.
                resetPhoto(entry);
                recycleBitmap(entry.photo);
            }
            cacheMap.clear();
            clearing2 = false;
        }

    }

    protected void setSourceFlags(int flags) {
        // Accepts any bit mask; only bits 0x1 and 0x2 are tested in queryCalls.
        sourceFlags = flags;
    }

    @Override
    protected CallLogBase.CallLogAdapter createAdapter(Context context, int type) {
        // The merged adapter is needed so that device rows, marked by data_base_type, get their
        // own fill logic.
        return new MergedCallLogAdapter(context, type);
    }

    /**
     * queryCallsをOverrideする(providerCursorとcallLogCursorを取得して、mergeCursorを呼び出す)。
     *
     * @return : Cursor
     */
    @Override
    protected Cursor queryCalls() {
        // In the Android call log, type 2 is OUTGOING_TYPE. callType 1 therefore selects every
        // non-outgoing row, and any other value selects outgoing rows only.
        final String selection2;

        // The same filter is used for both sources, so provider rows must use the same type codes
        // as the system log.
        if (callType == 1) {
            // 着信履歴
            selection2 = "type!=2";
        } else {
            // 発信履歴
            selection2 = "type=2";
        }

        // providerの履歴のクエリ。
        Cursor providerCursor =
                ((sourceFlags & 0x1) > 0) ?
                        context.getContentResolver().query(
                                CallLogUris.CONTENT_URI,
                                null,
                                selection2,
                                null,
                                CallLog.Calls.DEFAULT_SORT_ORDER)
                        : null;

        // caLlLogの履歴のクエリ。
        Cursor callLogCursor =
                (((sourceFlags & 0x2) > 0) && hasCallLogPermission()) ?
                        context.getContentResolver().query(
                                CallLog.Calls.CONTENT_URI,
                                null,
                                selection2,
                                null,
                                CallLog.Calls.DEFAULT_SORT_ORDER)
                        : null;

        // 両方のカーソルをマージする
        return mergeCursors(providerCursor, callLogCursor);
    }

    /**
     * 連絡先の読み取り権限があるかを判定する。
     *
     * @param context
     * @return
     */
    @Override
    public boolean isContactsEnabled(Context context) {

        // Both of the first two contact permissions must be granted. This is a separate check from
        // the call log permissions.
        final String[] PERMISSION_READ_CONTACTS = AppPermissions.READ_CONTACTS_PERMISSIONS;

        boolean w1 = ContextCompat.checkSelfPermission(context, PERMISSION_READ_CONTACTS[0]) == PackageManager.PERMISSION_GRANTED;
        boolean w2 = ContextCompat.checkSelfPermission(context, PERMISSION_READ_CONTACTS[1]) == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissionReadContacts = w1 && w2;

        Logger.debug("CommonCallLogBase", "hasPermissionReadContacts: granted=[" + hasPermissionReadContacts + "]");

        // Returns false if either permission is missing.
        return hasPermissionReadContacts;
    }

    /**
     * CallLogCacheEntry classクラスに、端末ログかどうかのboolean値を追加。
     */
    public class CallLogCacheEntry extends CallItem {
        /**
         * Set by fillItem from data_base_type. The fill steps read it to choose between device
         * handling and the inherited provider handling.
         */
        public boolean fromDeviceLog;
    }

    /**
     * CallLogAdapterを継承し、端末の通話履歴の表示項目をここでセットする。
     */
    protected class MergedCallLogAdapter extends CallLogBase.CallLogAdapter {

        /**
         * コンストラクタ。
         *
         * @param context : Context
         * @param type    : CallType
         */
        public MergedCallLogAdapter(Context context, int type) {
            // Passes the type straight to the base adapter. The query filter uses the loader's
            // callType field, not this argument.
            super(context, type);
        }

        @Override
        protected CallItem newItem() {
            // Every item this adapter creates is a CallLogCacheEntry, so the casts in the fill
            // methods hold.
            return new CallLogCacheEntry();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            if (isDeviceLogRow(cursor)) {
                // Skipping the bind while the cache is being cleared stops a new entry from being
                // added to a map that is being emptied.
                if (clearing2) {
                    return;
                }
                // The system call log _id is the cache key. An entry is filled once, on its first
                // bind, and reused on later binds until clearCache runs.
                final long callLogId = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls._ID));
                CallLogCacheEntry callItem = getCachedEntry(callLogId);
                if (callItem == null) {
                    callItem = ((CallLogCacheEntry) newItem());
                    fillItem(callItem, cursor, callLogId);
                    putCachedEntry(callLogId, callItem);
                    // 端末ログの場合、写真を端末から取得。
                    startPhotoLoad2(callLogId, callItem.photoId);
                }
                if (itemListener != null) {
                    itemListener.onItemBound(view, callItem);
                }
            } else {
                // Provider rows use the inherited bind path and are not stored in cacheMap.
                super.bindView(view, context, cursor);
            }
        }

        /**
         * 通話履歴の表示カラムをセット。
         *
         * @param item     : CallLogCacheEntry
         * @param cursor   : Cursor
         * @param callLogId : callLogId
         */
        @Override
        protected void fillItem(CallItem item, Cursor cursor, long callLogId) {

            final CallLogCacheEntry cacheItem = (CallLogCacheEntry) item;
            // This flag must be set before fillTypeIcon, fillDate and fillDuration run, because
            // each of them branches on it.
            cacheItem.fromDeviceLog = isDeviceLogRow(cursor);

            if (!cacheItem.fromDeviceLog) {
                super.fillItem(item, cursor, callLogId);
                return;
            }

            Logger.debug("CommonCallLogBase", "setCacheParams: id=[" + callLogId + "]");

            // Only device rows reach the code below. Their display fields are reset to defaults
            // and then filled from the system log and the contacts lookup.
            fillIds(item, cursor, callLogId);
            fillTypeIcon(item, cursor);

            // デフォルトの写真をセット。
            item.photo = defaultPhoto;
            // 電話番号をセットしない。
            item.subtitle = "";
            item.hasContact = false;
            item.photoId = 0;

            String displayName = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
            final String phoneNumber = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
            int typeInt = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE));
            String typeStr = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL));
            int presentation = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER_PRESENTATION));

            final int callType = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));

            item.nameVisibility = View.GONE;
            item.canCall = false;
            item.callType = callType;

            // A row counts as unknown, restricted or payphone by either its presentation value or
            // a placeholder number string of "-1", "-2" or "-3". These rows get no contact lookup
            // and cannot be called.
            if (android.provider.CallLog.Calls.PRESENTATION_UNKNOWN == presentation || "-1".equals(phoneNumber)) {
                item.displayName = MergedCallLogLoader.this.context.getString(StringIds.unknownNumber());
            } else if (android.provider.CallLog.Calls.PRESENTATION_RESTRICTED == presentation || "-2".equals(phoneNumber)) {
                item.displayName = MergedCallLogLoader.this.context.getString(StringIds.restrictedNumber());
            } else if (android.provider.CallLog.Calls.PRESENTATION_PAYPHONE == presentation || "-3".equals(phoneNumber)) {
                item.displayName = MergedCallLogLoader.this.context.getString(StringIds.payphoneNumber());
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                item.canCall = true;

                // Non-dial characters are removed before the contact lookup so that formatted
                // numbers still match.
                final String matchNumber = PhoneNumberFormat.stripNonDialChars(phoneNumber);

                // 電話帳に情報がある場合はそれを表示する。
                final Cursor phoneCursor = queryContactByNumber(matchNumber);
                // A matching contact replaces the cached name, number type and label from the call
                // log row, and supplies the photo id used by startPhotoLoad2.
                if (phoneCursor != null && phoneCursor.moveToFirst()) {
                    final NumberInfo numberInfo = readNumberInfo(phoneCursor);
                    item.photoId = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactHelper.PHOTO_ID_COLUMN));
                    item.hasContact = true;
                    item.phoneId = numberInfo.phoneId;
                    displayName = numberInfo.name;
                    typeInt = numberInfo.numberType;
                    typeStr = numberInfo.numberLabel;
                }
                // The contact cursor is closed whether or not it had a row. closeCursor is given
                // the cursor even when the query returned null.
                closeCursor(phoneCursor);

                // The name line is shown only for a non-blank name, and then the normalized number
                // moves to the subtitle. A blank name leaves nameVisibility GONE, which later
                // gives the hidden type label.
                if (displayName != null && displayName.trim().length() > 0) {
                    item.displayName = displayName;
                    item.subtitle = SipUriParser.normalize(phoneNumber);
                    item.nameVisibility = View.VISIBLE;
                } else {
                    item.displayName = SipUriParser.normalize(phoneNumber);
                }
            } else {
                item.displayName = MergedCallLogLoader.this.context.getString(StringIds.unknownNumber());
                // Reached when the number is null or empty and no presentation value matched.
                Logger.info("CommonCallLogBase", "Unknown call log. name: " + displayName + " number: " + phoneNumber + " presentation: " + presentation + " numberType: " + typeInt + " numberLabel: " + typeStr + " type:" + callType);
            }

            if (item.nameVisibility == View.VISIBLE) {
                // A non-zero number type is turned into a label by labelHelper. Type 0 falls back
                // to the custom label text, or to the default label if that is empty.
                if (typeInt != 0) {
                    item.typeLabel = labelHelper.getTypeLabel(typeInt);
                } else {
                    item.typeLabel = typeStr;
                    if (typeStr == null || typeStr.length() == 0) {
                        item.typeLabel =
                                MergedCallLogLoader.this.context.getString(StringIds.defaultNumberTypeLabel());
                    }
                }
            } else {
                item.typeLabel = MergedCallLogLoader.this.context.getString(StringIds.hiddenTypeLabel());
            }

            // The date and duration are filled last, after fromDeviceLog is set, so both read the
            // right branch.
            fillDate(item, cursor);
            fillDuration(item, cursor);
        }

        /**
         * 通話履歴の表示カラムをセット。
         *
         * @param item   : CallLogCacheEntry
         * @param cursor : Cursor
         */
        @Override
        protected void fillTypeIcon(CallItem item, Cursor cursor) {
            // Only device rows are handled here. Provider rows keep the inherited icon logic.
            final CallLogCacheEntry entry = (CallLogCacheEntry) item;
            if (!entry.fromDeviceLog) {
                super.fillTypeIcon(item, cursor);
                return;
            }
            final int callType = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
            final int typeIcon;
            switch (callType) {
                case android.provider.CallLog.Calls.OUTGOING_TYPE:
                    typeIcon = DrawableIds.outgoingCall();
                    break;
                case android.provider.CallLog.Calls.MISSED_TYPE:
                    typeIcon = DrawableIds.missedCall();
                    // A missed call returns early so that it gets a red tint. The icon stays
                    // hidden, as it does for every other device call type.
                    item.typeIconRes = typeIcon;
                    item.typeIconVisibility = View.GONE;
                    item.typeIconTint = Color.RED;
                    return;
                case android.provider.CallLog.Calls.INCOMING_TYPE:
                case android.provider.CallLog.Calls.REJECTED_TYPE:
                default:
                    // Rejected and any unknown type codes share the incoming icon.
                    typeIcon = DrawableIds.incomingCall();
                    break;
            }
            item.typeIconRes = typeIcon;
            item.typeIconVisibility = View.GONE;
            // Every device type except missed ends with a white tint.
            item.typeIconTint = Color.WHITE;
        }

        /**
         * 通話履歴の表示カラムをセット。
         *
         * @param item   : CallLogCacheEntry
         * @param cursor : Cursor
         */
        @Override
        protected void fillDate(CallItem item, Cursor cursor) {
            final CallLogCacheEntry entry = (CallLogCacheEntry) item;
            final boolean fromDeviceLog = entry.fromDeviceLog;
            final long date = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));

            // "HH:mm"形式で日付をセット。
            final Format dateFormat = new SimpleDateFormat("HH:mm");
            try {
                // The date is in epoch milliseconds. Format.format accepts the boxed Long as a
                // date value. Any formatting failure leaves an empty time text.
                item.dateText = dateFormat.format(date);
            } catch (Exception e) {
                item.dateText = "";
            }

            // 日付の見出しをセット。
            final String dateStr = formatDateLabel(date);
            item.dateHeader = dateStr;
            // The header is hidden by default and shown only on the row recorded as the first one
            // for its date label.
            item.dateHeaderVisibility = View.GONE;
            // cacheDateIds stores device ids negated to keep them apart from provider ids. For
            // example, device id 42 is stored as -42, so a device item with callId 42 matches -42
            // × -1 = 42. A provider row with id 42 stores 42, and for a device item 42 × -1 = -42
            // does not match.
            final Long idOfDate = firstIdByDate.get(dateStr);
            if (dateStr != null && idOfDate != null) {
                if ((fromDeviceLog ? (idOfDate * -1) : idOfDate) == item.callId) {
                    item.dateHeaderVisibility = View.VISIBLE;
                }
            }
        }

        @Override
        protected void fillDuration(CallItem item, Cursor cursor) {
            final CallLogCacheEntry entry = (CallLogCacheEntry) item;
            final boolean fromDeviceLog = entry.fromDeviceLog;
            // The source stores duration in seconds, and it is scaled to milliseconds. A provider
            // value of -1 becomes -1000 and is shown as the unknown-duration text.
            long duration = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));
            duration *= 1000;

            if (!entry.fromDeviceLog && (-1000 == duration)) {
                item.durationText = MergedCallLogLoader.this.context.getString(StringIds.unknownDurationText());
            } else {
                // Device rows, and provider rows with any other duration, pass the millisecond
                // value to CallLabelLookup.getCallerNumber.
                item.durationText = CallLabelLookup.getCallerNumber(MergedCallLogLoader.this.context, duration);
            }
        }

        /**
         * 各カラムの値を取得して、cacheDateIdsに追加する。
         *
         * @param cursor : Cursor
         */
        @Override
        protected void cacheDateIds(Cursor cursor) {

            // Reads the whole merged cursor and leaves it positioned after the last row. Callers
            // must reposition it before reading rows again.
            if (cursor != null && cursor.moveToFirst()) {
                do {

                    final long date = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
                    final boolean fromDeviceLog = isDeviceLogRow(cursor);
                    final String dateStr = formatDateLabel(date);

                    // Only the first row seen for each date label is recorded, and labels already
                    // in firstIdByDate are kept.
                    if (dateStr != null && firstIdByDate.get(dateStr) == null) {
                        long id = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls._ID));
                        // Device ids are negated so that a provider row and a device row with the
                        // same _id never look like the same header row in fillDate.
                        id = fromDeviceLog ? (-1 * id) : id;
                        firstIdByDate.put(dateStr, id);
                    }
                } while (cursor.moveToNext());
            }
        }

        /**
         * 端末からロードする場合。
         *
         * @param id      : cursorから取得できるid
         * @param photoId : contactsId
         */
        protected void startPhotoLoad2(long id, long photoId) {
            Logger.debug("CommonCallLogBase", "startPhotoLoadForDeviceLog: photoId=[" + photoId + "], id=[" + id + "]");
            // Photo id 0 means no contact photo, which is the default fillItem sets when no
            // contact matches. Nothing is queued.
            if (photoId == 0) {
                return;
            }

            synchronized (photoQueue) {
                // 同じidとphotoIdの情報は取り込まない。
                for (PhotoRequest req : photoQueue) {
                    // A request with the same call id and photo id as one already queued is
                    // dropped. This includes the request at the head that the task is decoding
                    // now.
                    if (req.callId == id && req.photoId == photoId) {
                        return;
                    }
                }

                final PhotoRequest req = new PhotoRequest();
                req.callId = id;
                req.photoId = photoId;

                // photoQueueのサイズが0の時は、PhotoLoadTaskForDeviceLogを生成してphotoデータを取得しにいく。
                if (photoQueue.size() == 0) {
                    photoQueue.add(req);
                    AsyncTaskRunner.execute(new PhotoLoadTaskForDeviceLog());
                } else {
                    photoQueue.add(req);
                }
            }
        }
    }

    /**
     * PhotoLoadTask classクラスをOverride。
     */
    protected class PhotoLoadTaskForDeviceLog extends CallLogBase.PhotoLoadTask {

        @Override
        public void run() {
            // photoQueueがある間、ロードするphotoのデータを一つずつ見ていく。
            while (photoQueue.size() > 0) {
                PhotoRequest entry;
                synchronized (photoQueue) {
                    // released, or a cache clear in progress, drops every pending request and
                    // notifies with false instead of decoding.
                    if (released || clearing2) {
                        // 初期化された場合。
                        Logger.debug("CommonCallLogBase", "Photo load abort.");
                        photoQueue.clear();
                        postNotify(false);
                        return;
                    }
                    // The head is read but left in the queue until its decode finishes, so
                    // startPhotoLoad2 sees a non-empty queue and does not start a second task.
                    entry = photoQueue.get(0);
                }
                try {
                    final Bitmap photo = decodePhoto(entry.callId, entry.photoId);
                    Logger.debug("CommonCallLogBase", "PhotoLoadTaskForDeviceLog: id=[" + entry.callId + "] Photo=[" + photo + "]");
                    if (photo != null) {
                        // The entry is looked up again after decoding because clearCache may have
                        // removed it in the meantime. A bitmap with no entry to receive it is
                        // recycled.
                        final CallItem item = getCachedEntry(entry.callId);
                        if (!clearing2 && item != null) {
                            item.photo = photo;
                        } else {
                            photo.recycle();
                        }
                    }
                } catch (Exception e) {
                    // A failed decode is only logged. The request is still removed below, so one
                    // bad photo does not stop the queue.
                    Logger.warn("CommonCallLogBase", "Photo load failed.", e);
                }

                synchronized (photoQueue) {
                    // Removing the head and testing for empty inside one lock means a request
                    // added by startPhotoLoad2 is either seen here or starts a new task.
                    photoQueue.remove(0);
                    if (photoQueue.isEmpty()) {
                        break;
                    }
                }
            }
            // Sent once after the queue drains so the list can redraw with the loaded photos.
            postNotify(true);
        }
    }
}
