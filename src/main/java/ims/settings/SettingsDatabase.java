/*
 * Reads and writes IMS setting rows through the settings content provider; each row is identified
 * by an enabler id and a key id, and readItem turns it into an ImsSettingsItem. getItem first
 * looks in an in-memory cache guarded by the readonlyFlags lock. On a miss it queries either this
 * thread's provider client opened by openClient or the plain content resolver, then stores the
 * result back in the cache; updateItem and saveItem drop the cached entry after writing. Only keys
 * registered through cacheItemWithFlag ever enter the cache, and clearNonReadonlyCache evicts
 * those whose flag is false. Values and default values pass through encodeValue and decodeValue,
 * which encrypt and decrypt only after setSecretKey has produced a key.
 */
package ims.settings;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import app.util.Logger;

import crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

public class SettingsDatabase {
  /**
   * Key names whose items count as sensitive under any enabler; isSensitiveItem checks this set
   * first.
   */
  private static Set<String> sensitiveKeys =
      new HashSet<>(
          Arrays.asList(
              "S_APP_DIGEST_PASSWD",
              "S_APP_MILENAGE_K",
              "S_APP_MILENAGE_OP"));

  /**
   * Enabler ids whose items are treated as non-sensitive unless their key name is in
   * sensitiveKeys; matching is exact string equality through the HashSet.
   */
  private static Set<String> trustedEnablers =
      new HashSet<>(
          Arrays.asList(
              "beagle",
              "framework",
              "framwwork.core"));

   /**
    * Set by setSecretKey; while it stays null, encodeValue and decodeValue return their input
    * unchanged, so stored values are plaintext.
    */
   private static SecretKey secretKey = null;

  // One provider client and one reusable item per thread.
  private static Map<Long, ContentProviderClient> clientsByThread = new HashMap<>(3);
  private static Map<Long, ImsSettingsItem> itemsByThread = new HashMap<>(3);

  /**
   * Example: key S_APP_MILENAGE_K is sensitive under any enabler, while another key is
   * non-sensitive under enabler "beagle" but sensitive under any enabler not in trustedEnablers.
   * The result is passed to describe and decides whether saveItem logs old and new values.
   */
  private static boolean isSensitiveItem(final ImsSettingsItem item) {
    if (sensitiveKeys.contains(item.getKeyName())) return true;
    // Items of enablers outside the trusted set are treated as sensitive.
    if (!trustedEnablers.contains(item.getEnablerId())) return true;
    return false;
  }

  //------------------------------------------
  // Settings Caching
  //------------------------------------------

  private static HashMap<String, SparseArray<Boolean>> readonlyFlags =
                        new HashMap<String, SparseArray<Boolean>>(); // to set and clear cache
  /**
   * cachedItems is keyed by enabler id and then key id. readonlyFlags has the same layout and
   * records which keys may be cached and whether they survive clearNonReadonlyCache. Both maps are
   * only touched while holding the readonlyFlags monitor.
   */
  private static HashMap<String, SparseArray<ImsSettingsItem>> cachedItems =
                        new HashMap<String, SparseArray<ImsSettingsItem>>();

  /**
   * Checked by the read, store, clear and remove paths but not by cacheItemWithFlag, which
   * registers keys and stores items even while caching is off.
   */
  private static boolean isCacheEnabled() {
    return ConfigUtils.isCaching();
  }

  /*
   * Caches a copy of a non-null item, only for keys already registered
   * through cacheItemWithFlag(). An existing cached value is overwritten.
   */
  public static void cacheItem(final String enablerId, final int keyId,
                                        final ImsSettingsItem item) {
    // Null results, such as a row getItem didn't find, are never cached, so a missing key is
    // queried again on every call.
    if (item == null) return;
    synchronized(readonlyFlags) {
      if (!isCacheEnabled()) return;
      // An unregistered key is ignored; registration with either flag value is what makes a key
      // cacheable.
      if (!hasCacheKey(enablerId, keyId)) return;
      SparseArray<ImsSettingsItem> entry = cachedItems.get(enablerId);
      if (entry == null) {
        entry = new SparseArray<ImsSettingsItem>();
        cachedItems.put(enablerId, entry);
      }
      // Stores a new instance built from item rather than item itself, since the item passed in
      // may be a thread's reusable instance from readItem.
      entry.put(keyId, new ImsSettingsItem(item));

      if (Logger.isDebugEnabled()) {
        Logger.debug("ImsSettingsUtils", "item cached,enablerId=" +
                                               "[" + enablerId + "]," +
                                               "key=" +
                                               "[" + keyId + "]," +
                             "item=" +
                             "[" + item.describe(isSensitiveItem(item)) + "]");
      }
    }
  }

  /*
   * Registers the key for caching. A non-null item marks the key as
   * "readonly" and a copy of it is cached; a null item marks it as not readonly.
   */
  public static void cacheItemWithFlag(final String enablerId, final int keyId,
                                                  final ImsSettingsItem item) {
    // A null item registers the key as non-readonly, so later getItem results for it are cached
    // and then dropped by clearNonReadonlyCache; a non-null item is readonly and stays cached
    // across clears.
    final boolean readonly = (item != null) ? true : false;
    synchronized(readonlyFlags) {
      SparseArray<Boolean> item_flags = readonlyFlags.get(enablerId);
      if (item_flags == null) {
        item_flags = new SparseArray<Boolean>();
        readonlyFlags.put(enablerId, item_flags);
      }
      // Re-registering a key overwrites its flag; switching from readonly to non-readonly leaves
      // the earlier cached item in place until a clear or removal.
      item_flags.put(keyId, readonly);
      if (readonly) {
        SparseArray<ImsSettingsItem> entry = cachedItems.get(enablerId);
        if (entry == null) {
          entry = new SparseArray<ImsSettingsItem>();
          cachedItems.put(enablerId, entry);
        }
        entry.put(keyId, new ImsSettingsItem(item));
      }
      if (Logger.isDebugEnabled()) {
        if (readonly) {
          Logger.debug("ImsSettingsUtils", "added cache item key," +
                                           "enablerId=" +
                                           "[" + enablerId + "]," +
                                           "key=" +
                                           "[" + keyId + "]," +
                                           "readonly=" +
                                           "[" + readonly + "]," +
                                           "item=" +
                                           "[" + item.describe(isSensitiveItem(item)) + "]");
        }
        else {
          Logger.debug("ImsSettingsUtils", "added cache item key," +
                                           "enablerId=" +
                                           "[" + enablerId + "]," +
                                           "key=" +
                                           "[" + keyId + "]," +
                                           "readonly=" +
                                           "[" + readonly + "]");
        }
      }
    }
  }

  /*
   * Removes the cached items whose keys haven't been flagged as "readonly".
   * The flags are kept intact.
   */
  public static void clearNonReadonlyCache() {
    // Example: enabler "e" has flags {1:true, 2:false} and cached items for keys 1 and 2;
    // afterwards only key 1 is cached and both flags remain, so key 2 is cached again on its next
    // getItem.
    synchronized(readonlyFlags) {
       if (!isCacheEnabled()) return;
       Set<Map.Entry<String, SparseArray<Boolean>>> flags =
                                                   readonlyFlags.entrySet();
       for (Map.Entry<String, SparseArray<Boolean>> flag : flags) {
         SparseArray<ImsSettingsItem> entry = cachedItems.get(flag.getKey());
         // Enablers that have flags but no cached items yet are skipped.
         if (entry == null) continue; // null cache

         for (int i = 0; i < flag.getValue().size(); ++i) {
           int keyId = flag.getValue().keyAt(i);

           // Removing from the separate item array while iterating the flag array keeps the index
           // i valid.
           boolean readonly = flag.getValue().get(keyId);
           if (!readonly) {
             ImsSettingsItem item = entry.get(keyId);
             if (item != null) {
               if (Logger.isDebugEnabled()) {
                 Logger.debug("ImsSettingsUtils", "cached item cleared," +
                     "enablerId=" +
                     "[" + flag.getKey() + "]," +
                     "key=" +
                     "[" + keyId + "]," +
                     "item=" +
                     "[" + item.describe(isSensitiveItem(item)) + "]");
               }
               entry.remove(keyId);
             }
           }
         }
       }
    }
  }

  /**
   * Returns the cached instance itself, so a change made to an item that getItem served from the
   * cache is seen by later cached reads.
   */
  private static ImsSettingsItem getCachedItem(final String enablerId, final int keyId) {
    synchronized(readonlyFlags) {
      if (!isCacheEnabled()) return null;
      if (Logger.isDebugEnabled()) {
        Logger.debug("ImsSettingsUtils", "getting cached item,enablerId=" +
            "[" + enablerId + "],key=" +
            "[" + keyId + "]");
      }
      // Keys never registered through cacheItemWithFlag always fall through to a provider query.
      if (!hasCacheKey(enablerId, keyId)) {
        if (Logger.isDebugEnabled()) {
          Logger.debug("ImsSettingsUtils", "not cache key,enablerId=" +
              "[" + enablerId + "],key=" +
              "[" + keyId + "]");
        }
        return null; // key hasn't been cached
      }
      SparseArray<ImsSettingsItem> entry = cachedItems.get(enablerId);
      if (entry == null) {
        if (Logger.isDebugEnabled()) {
          Logger.debug("ImsSettingsUtils", "not cached1,enablerId=" +
              "[" + enablerId + "],key=" +
              "[" + keyId + "]");
        }
        return null;
      }
      if (Logger.isDebugEnabled()) {
        ImsSettingsItem item = entry.get(keyId);
        if (item == null) {
          Logger.debug("ImsSettingsUtils", "not cached2,enablerId=" +
              "[" + enablerId + "],key=" +
              "[" + keyId + "]");
        }
        else {
          Logger.debug("ImsSettingsUtils", "got cached item,enablerId=" +
              "[" + enablerId + "]," +
              "key=" +
              "[" + keyId + "]," +
              "item=" +
              "[" + item.describe(isSensitiveItem(item)) + "]");
        }
      }
      // A registered key whose item was removed or never stored yields null, which getItem treats
      // as a cache miss.
      return entry.get(keyId); // could be a null item
    }
  }

  /**
   * True once the key has a flag of either value; the flag's value isn't consulted here.
   */
  private static boolean hasCacheKey(final String enablerId, final int keyId) {
    synchronized(readonlyFlags) {
      SparseArray<Boolean> entry = readonlyFlags.get(enablerId);
      if (entry == null) {
        return false;
      }
      if (entry.get(keyId) == null) {
        return false;
      }
      return true;
    }
  }

  /**
   * Columns are looked up by name on each call, so the cursor may use any column order, but it
   * must already be positioned on a row. When the calling thread has opened a client, that
   * thread's single reusable item is filled and returned, so a second call on the same thread
   * overwrites the first result; callers that keep several items, like getRestartItems, copy each
   * one. Without an open client a new item is returned.
   */
  public static final ImsSettingsItem readItem(final Cursor cursor) {
    final int indexId          = cursor.getColumnIndex("_id");
    final int indexEnablerId   = cursor.getColumnIndex("enablerId");
    final int indexKeyType     = cursor.getColumnIndex("keyType");
    final int indexKeyId       = cursor.getColumnIndex("keyId");
    final int indexKeyName     = cursor.getColumnIndex("keyName");
    final int indexDataType    = cursor.getColumnIndex("dataType");
    final int indexRestart     = cursor.getColumnIndex("restart");
    final int indexDefault     = cursor.getColumnIndex("isDefault");
    final int indexValue       = cursor.getColumnIndex("value");
    final int indexDefaultVal  = cursor.getColumnIndex("defval");

    final long id = cursor.getLong(indexId);
    final String enablerId = cursor.getString(indexEnablerId);
    final int keyType = cursor.getInt(indexKeyType);
    final int keyId = cursor.getInt(indexKeyId);
    final String keyName = cursor.getString(indexKeyName);
    final int dataType = cursor.getInt(indexDataType);
    // restart and isDefault are stored as integers, and any non-zero value reads as true.
    final boolean restart = cursor.getInt(indexRestart) != 0 ? true : false;
    final boolean globalDefault = cursor.getInt(indexDefault) != 0 ? true : false;
    // Both the value and the default value are decrypted through decodeValue before being
    // assigned.
    final String value = decodeValue(cursor.getString(indexValue));
    final String defaultValue = decodeValue(cursor.getString(indexDefaultVal));

    ImsSettingsItem item = itemsByThread.get(Thread.currentThread().getId());
    if (item == null) {
      item = new ImsSettingsItem();
    }

    item.assign(id, enablerId, keyType, keyId, keyName, dataType,
                restart, globalDefault, value, defaultValue);
    return item;
  }

  /**
   * Does nothing unless debug logging is on, and then logs every row of the table with one
   * describe line each. It shares the class lock with getItem, saveItem and the other synchronized
   * methods, so they wait until the dump ends.
   */
  public static synchronized void dumpItems(final Context context) {
    if (!Logger.isDebugEnabled()) return;

    final ContentResolver resolver = context.getContentResolver();
    final Uri uri = SettingsContract.CONTENT_URI;
    final Cursor cursor = resolver.query(uri, null, null, null, null);
    if (cursor == null) {
      Logger.info("ImsSettingsUtils", "No database found. uri=[" + uri + "]");
      return;
    }

    Logger.debug("ImsSettingsUtils", "uri=[" + uri + "]");

    // moveToFirst returns false on an empty table, so nothing is logged beyond the uri.
    if (cursor.moveToFirst()) {
      do {
        final ImsSettingsItem item = readItem(cursor);
        Logger.debug("ImsSettingsUtils", item.describe(isSensitiveItem(item)));
      } while (cursor.moveToNext());
    }
    cursor.close();
  }

  //------------------------------------------
  // Observer Handling
  //------------------------------------------
  public static void registerObserver(final Context context,
                                      final Uri uri,
                                      ContentObserver observer) {
    final ContentResolver resolver = context.getContentResolver();
    // The true argument also delivers changes to descendant uris, such as a single row's uri built
    // by appending its id.
    resolver.registerContentObserver(uri, true, observer);
  }

  public static void unregisterObserver(final Context context,
                                        ContentObserver observer) {
    final ContentResolver resolver = context.getContentResolver();
    resolver.unregisterContentObserver(observer);
  }

  private static void closeProviderClient(final ContentProviderClient client) {
    client.close();
  }

  /**
   * Closes and forgets the calling thread's client and drops its reusable item. After that,
   * readItem on this thread returns fresh instances and getItem falls back to the content
   * resolver. A thread without a client returns at once.
   */
  public static synchronized void closeThreadClient(final Context context) {
    ContentProviderClient client = clientsByThread.get(
        Thread.currentThread().getId());
    if (client == null) return;

    closeProviderClient(client);

    clientsByThread.remove(Thread.currentThread().getId());
    itemsByThread.remove(Thread.currentThread().getId());
  }

  /**
   * Any client this thread already holds is closed first, so each thread owns at most one. If the
   * provider can't be acquired, the thread has no client and no reusable item, and getItem uses
   * the content resolver instead. Entries are keyed by thread id, so closeThreadClient must run on
   * the same thread.
   */
  public static synchronized void openClient(final Context context) {
    final ContentResolver resolver = context.getContentResolver();
    final ContentProviderClient client =
        clientsByThread.get(Thread.currentThread().getId());

    if (client != null) {
      closeThreadClient(context);
    }

    ContentProviderClient newClient = resolver.acquireContentProviderClient(SettingsContract.CONTENT_URI);
    if (newClient != null) {
      clientsByThread.put(Thread.currentThread().getId(), newClient);

      final ImsSettingsItem newItem = new ImsSettingsItem();
      itemsByThread.put(Thread.currentThread().getId(), newItem);
    }
  }

  /**
   * Lookup order is the cache, then this thread's client if openClient succeeded here, otherwise
   * the content resolver. The row must be unique per enabler id and key id; zero rows or several
   * rows give null. A found item is cached only when its key is registered.
   */
  public static synchronized ImsSettingsItem getItem(final Context context,
                                      final String enablerId, final int keyId) {
    Cursor cursor = null;

    try {
      ImsSettingsItem retval = getCachedItem(enablerId, keyId);
      if (retval != null) {
        if (Logger.isDebugEnabled()) {
          Logger.debug("ImsSettingsUtils", "getItem,item=" +
              "[" + retval.describe(isSensitiveItem(retval)) + "]," +
              "cached=[true]");
        }
        return retval; // cached already!
      }

      if (clientsByThread.containsKey(Thread.currentThread().getId())) {
        final ContentProviderClient client =
            clientsByThread.get(Thread.currentThread().getId());
        try {
          cursor = client.query(
              SettingsContract.CONTENT_URI, null,
              "enablerId = ? AND keyId = ?",
              new String[] {enablerId, Integer.toString(keyId)},
              null);
        } catch (RemoteException e) {
          // A provider failure on the client path is logged and reported as not found, the same as
          // a missing row.
          Logger.warn("ImsSettingsUtils", "failed to get setting," +
                   "enablerId=" + "[" + enablerId + "," +
                   "keyId=" + "[" + keyId + "]", e);
          cursor = null;
        }
      }
      else {
        final ContentResolver resolver = context.getContentResolver();
        // Exceptions from this resolver query aren't caught here, so they propagate to the caller.
        cursor = resolver.query(
            SettingsContract.CONTENT_URI, null,
            "enablerId = ? AND keyId = ?",
                new String[] { enablerId, Integer.toString(keyId) },
            null);
      }
      if (cursor == null) return null;

      final int count = cursor.getCount();
      switch (count) {
      case 0:
        Logger.debug("ImsSettingsUtils", "item not found." +
                 " enablerId=[" + enablerId + "]," +
                 " keyId=[" + keyId + "]");
        retval = null;
        break;
      case 1:
        cursor.moveToFirst();
        retval = readItem(cursor);
        break;
      default:
        Logger.error("ImsSettingsUtils", "illegal count. count=[" + count + "]." +
                 " enablerId=[" + enablerId + "]," +
                 " keyId=[" + keyId + "]");
        retval = null;
        break;
      }
      if (Logger.isDebugEnabled()) {
        if (retval == null) {
          Logger.debug("ImsSettingsUtils", "getItem,item=[null]");
        }
        else {
          Logger.debug("ImsSettingsUtils", "getItem,item=" +
              "[" + retval.describe(isSensitiveItem(retval)) + "]");
        }
      }
      // cacheItem stores its own instance, so the item returned here may still be the thread's
      // reusable one from readItem.
      cacheItem(enablerId, keyId, retval);
      return retval;
    } finally {
      // Closing in finally also covers the early returns and the cache hit, where cursor is still
      // null.
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns every row whose restart column is 1, each copied out of readItem's reusable instance.
   * A null cursor gives null, and no matching rows give an empty list. The cache isn't consulted.
   */
  public static synchronized List<ImsSettingsItem> getRestartItems(final Context context) {
    final ContentResolver resolver = context.getContentResolver();

    Cursor cursor = null;
    try {
      cursor = resolver.query(SettingsContract.CONTENT_URI, null,
                              "restart = 1", null, null);
      if (cursor == null) return null;

      final int count = cursor.getCount();
      final List<ImsSettingsItem> items = new ArrayList<ImsSettingsItem>(count);

      // On an empty cursor moveToFirst fails harmlessly, because count is 0 and the loop body
      // never runs.
      cursor.moveToFirst();
      for (int i = 0; i < count; ++i) {
        items.add(new ImsSettingsItem(readItem(cursor)));
        cursor.moveToNext();
      }

      return items;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Marks every row as default and clears its stored value in one update, returning the provider's
   * count of changed rows; default values and the in-memory cache are left as they are.
   */
  public static synchronized int resetAllItems (final Context context) {
    final ContentResolver resolver = context.getContentResolver();
    final ContentValues values = new ContentValues();

    values.put("isDefault", 1);
    values.put("value", (String)null);

    return resolver.update(SettingsContract.CONTENT_URI, values, null, null);
  }

  public static void clearDefaultPreferences(final Context context) {
    final SharedPreferences pref =
        PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = pref.edit();
    // commit writes synchronously, so the default preferences are empty when the method returns.
    editor.clear();
    editor.commit();
  }

  /**
   * Applies the same reset as resetAllItems, but only to the row whose _id is appended to the
   * content uri, and returns the provider's count of changed rows.
   */
  public static synchronized int resetItem(final Context context, final long id) {
    final ContentResolver resolver = context.getContentResolver();
    final ContentValues values = new ContentValues();

    values.put("isDefault", 1);
    values.put("value", (String)null);

    final Uri uri = ContentUris.withAppendedId(SettingsContract.CONTENT_URI, id);
    return resolver.update(uri, values, null, null);
  }

  public static void clearPreferences(final Context context, final String preferences) {
    final SharedPreferences prefs = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();
  }

  /**
   * Writes only isDefault and the encrypted value to the row with item's id. The cached entry is
   * dropped in finally, so it is removed even if the update throws, and the next getItem reads the
   * stored row.
   */
  public static synchronized int updateItem(final Context context, final ImsSettingsItem item) {
    try {
      final ContentResolver resolver = context.getContentResolver();

      final ContentValues values = new ContentValues();
      values.put("isDefault", item.isDefault() ? 1 : 0);
      values.put("value", encodeValue(item.getValue()));

      if (Logger.isDebugEnabled()) {
        Logger.debug("ImsSettingsUtils", "updateItem; " + item.describe(isSensitiveItem(item)));
      }
      final Uri uri = ContentUris.withAppendedId(SettingsContract.CONTENT_URI, item.getId());
      return resolver.update(uri, values, null, null);
    } finally {
      removeFromCache(item.getEnablerId(), item.getKeyId());
    }
  }

  public static void removeFromCache(final String enablerId, final int keyId) {
    synchronized(readonlyFlags) {
      if (!isCacheEnabled()) return;
      if (!hasCacheKey(enablerId, keyId)) return;
      SparseArray<ImsSettingsItem> entry = cachedItems.get(enablerId);
      if (entry == null) return; // already not cached
      if (entry.get(keyId) != null) {
        entry.delete(keyId);

        if (Logger.isDebugEnabled()) {
          Logger.debug("ImsSettingsUtils", "cached item removed," +
                                       "enablerId=" +
                                       "[" + enablerId + "]," +
                                       "key=" +
                                       "[" + keyId + "]");
        }
      }
    }
  }

  /**
   * Inserts or updates by enabler id and key id. An existing row keeps its user value and
   * isDefault flag; only a changed default value or restart flag is written, and the row id is
   * returned. An unchanged row returns -1, as do duplicate rows and a failed insert. A missing row
   * is inserted with every column, and item receives the new id.
   */
  public static synchronized long saveItem(final Context context, final ImsSettingsItem item) {
    final ContentResolver resolver = context.getContentResolver();
    final Uri uri = SettingsContract.CONTENT_URI;
    final Cursor cursor = resolver.query(
        uri,  null,
        "enablerId = ? AND keyId = ?",
        new String[] { item.getEnablerId(), Integer.toString(item.getKeyId()) },
        null);

    Uri result = null;
    ImsSettingsItem _item = null;
    int count = 0;

    // A null cursor leaves count at 0, so the item is inserted as new.
    if (cursor != null) {
      count = cursor.getCount();
      if (count == 1) {
        cursor.moveToFirst();
        _item = readItem(cursor);
      }
      cursor.close();
    }

    if (count > 1) {
      Logger.error("ImsSettingsUtils", "illegal count. count=[" + count + "]." +
               " enablerId=[" + item.getEnablerId() + "]," +
               " keyId=[" + item.getKeyId()  + "]");
      return -1;
    }

    // The stored row's values in _item were decoded by readItem, so they compare directly with
    // item's plain values.
    if (count == 1) {
      long id = _item.getId();

      // We should check if default value is updated before updating
      final String dval1 = _item.getDefaultValue();
      final String dval2 = item.getDefaultValue();

      boolean updated = false;
      ContentValues values = new ContentValues();

      // TextUtils.equals treats two nulls as equal. Example: stored default "5" and new default
      // "7" put the encoded "7" into defval; the row is then updated, its cached entry removed and
      // its id returned.
      if (!TextUtils.equals(dval1, dval2)) {
        values.put("defval", encodeValue(dval2));
        // For sensitive items, the old and new values are kept out of the log line.
        if (isSensitiveItem(item)) {
          Logger.notice("ImsSettingsUtils", "updating default value. id=[" + id + "]");
        }
        else {
          Logger.notice("ImsSettingsUtils", "updating default value. " +
                                           "id=[" + id + "], " +
                                           "prev=[" + dval1 + "]" + "->new=[" + dval2 + "]");
        }
        updated = true;
      }

      // Also update restart column if needed
      final boolean r1 = _item.isRestart();
      final boolean r2 = item.isRestart();
      if (r1 != r2) {
        values.put("restart", r2);
        if (isSensitiveItem(item)) {
          Logger.notice("ImsSettingsUtils", "updating restart value. id=[" + id + "]");
        }
        else {
          Logger.notice("ImsSettingsUtils", "updating restart value. " +
                                           "id=[" + id + "], " +
                                           "prev=[" + r1 + "]" + "->new=[" + r2 + "]");
        }
        updated = true;
      }

      // Let's update after checking if the default value has been updated here.
      if (updated) {
        final Uri uri1 = ContentUris.withAppendedId(uri, id);
        resolver.update(uri1, values, null, null);
        // Drops the cached item so the next getItem sees the new default or restart flag.
        removeFromCache(item.getEnablerId(), item.getKeyId());
        return id;
      }
      else {
        if (isSensitiveItem(item)) {
          Logger.info("ImsSettingsUtils", "skip updating default value. id=[" + id + "]");
        }
        else {
          Logger.info("ImsSettingsUtils", "skip updating default value. " +
                                           "id=[" + id + "], " +
                                           "defval=[" + dval1 + "]");
        }
      }
      // Reached only when neither the default value nor the restart flag changed, so nothing is
      // written.
      return -1;
    }
    else {
      if (Logger.isDebugEnabled()) {
        Logger.debug("ImsSettingsUtils", "adding new item. item=[" + item.describe(isSensitiveItem(item)) + "]");
      }

      final ContentValues values = new ContentValues();

      values.put("enablerId",
                 item.getEnablerId());
      values.put("keyType",
                 item.getKeyType());
      values.put("keyId",
                 item.getKeyId());
      values.put("keyName",
                 item.getKeyName());
      values.put("dataType",
                 item.getDataType());
      values.put("restart",
                 item.isRestart() ? 1 : 0);
      values.put("isDefault",
                 item.isDefault() ? 1 : 0);
      values.put("value",
                 encodeValue(item.getValue()));
      values.put("defval",
                 encodeValue(item.getDefaultValue()));

      // ContentUris.parseId reads the last path segment of the returned uri as the row id.
      result = resolver.insert(uri, values);
      if (result != null) {
        long id = ContentUris.parseId(result);
        item.setId(id);
        return id;
      }
      return -1;
    }
  }

  /**
   * Derives the key used by encodeValue and decodeValue from the password's bytes in the platform
   * default charset. On any failure, including a null password, the error is logged and the
   * previous key stays in effect.
   */
  public static void setSecretKey(String password) {
        try {
          SettingsDatabase.secretKey = CryptoUtils.generateKey(password.getBytes());
        } catch (Exception e) {
          Logger.exception("ImsSettingsUtils", "failed to generate secret key.", e);
        }
  }

  /**
   * Null and empty strings are stored as given. If encryption fails with a key set, the failure is
   * logged and the plaintext is returned, so a row can hold an unencrypted value even when a key
   * is set.
   */
  public static String encodeValue(final String str) {
        if (TextUtils.isEmpty(str)) return str;
        if (secretKey != null) {
          try {
            return CryptoUtils.encrypt(str, secretKey);
          } catch (Exception e) {
            // At verbose log level the failure goes to the verbose log; otherwise it is logged as
            // an exception.
            if (Logger.getLogLevel() <= Log.VERBOSE) {
              Logger.verbose("ImsSettingsUtils", "failed to encode string.", e);
            }
            else {
              Logger.exception("ImsSettingsUtils", "failed to encode string.", e);
            }
          }
        }
        return str;
  }

  /**
   * Mirrors encodeValue: a value that fails to decrypt is logged and returned as stored, so
   * readItem still gets a string.
   */
  public static String decodeValue(final String str) {
        if (TextUtils.isEmpty(str)) return str;
        if (secretKey != null) {
          try {
            return CryptoUtils.decrypt(str, secretKey);
          } catch (Exception e) {
            if (Logger.getLogLevel() <= Log.VERBOSE) {
              Logger.verbose("ImsSettingsUtils", "failed to decode string.", e);
            }
            else {
              Logger.exception("ImsSettingsUtils", "failed to decode string.", e);
            }
          }
        }
        return str;
  }
}
