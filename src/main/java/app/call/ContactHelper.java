package app.call;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.altaria.android.ims.call.provider.AppContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the contacts provider that the call, call log, contact and group screens read, and the
 * contact queries they share. Member lists are built as cursors with the columns _id, name,
 * photoid, contact_id and starred; with headers, a row with _id -1 and the section name in "name"
 * goes before each section ("Number", "Other", "Unknown" or the first letter of the name).
 */
public class ContactHelper {

	// Intent actions and extras
	public static final String ADD_CONTACT_ACTION = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";
	public static final String CALL_CONTACT_ACTION = Intent.ACTION_CALL;
	public static final String LOOKUP_SHORTCUT_ACTION = "com.android.contacts.action.QUICK_CONTACT";
	public static final String CONTACT_MIME_TYPE = Contacts.CONTENT_ITEM_TYPE;
	public static final String MIME_TYPE = Contacts.CONTENT_ITEM_TYPE;
	public static final String EXTRA_PHONE = ContactsContract.Intents.Insert.PHONE;
	public static final String PHONE_EXTRA = ContactsContract.Intents.Insert.PHONE;

	// Contacts
	public static final Uri CONTACTS_URI = Contacts.CONTENT_URI;
	public static final Uri CONTENT_URI = Contacts.CONTENT_URI;
	public static final Uri contactsContentUri = Contacts.CONTENT_URI;
	public static final Uri LOOKUP_URI = Contacts.CONTENT_LOOKUP_URI;
	public static final Uri rawContactsContentUri = RawContacts.CONTENT_URI;
	public static final String COLUMN_ID = Contacts._ID;
	public static final String ID_COLUMN = Contacts._ID;
	public static final String COLUMN_DISPLAY_NAME = Contacts.DISPLAY_NAME;
	public static final String COLUMN_IN_VISIBLE_GROUP = Contacts.IN_VISIBLE_GROUP;
	public static final String COLUMN_LOOKUP_KEY = Contacts.LOOKUP_KEY;
	public static final String COLUMN_PHOTO_ID = Contacts.PHOTO_ID;
	public static final String COLUMN_SORT_KEY = Contacts.SORT_KEY_PRIMARY;
	// The contacts table has no deleted column (raw contacts have); the nearest it has is the time of
	// its last change, deletes of its data included.
	public static final String COLUMN_DELETED = Contacts.CONTACT_LAST_UPDATED_TIMESTAMP;
	public static final String STARRED_COLUMN = Contacts.STARRED;
	public static final String ringtoneColumn = Contacts.CUSTOM_RINGTONE;
	public static final String DEFAULT_SORT_ORDER = Contacts.SORT_KEY_PRIMARY + " ASC";
	public static final String SORT_ORDER = Contacts.SORT_KEY_PRIMARY + " ASC";

	// Data and phone rows
	public static final Uri DATA_URI = Data.CONTENT_URI;
	public static final Uri dataContentUri = Data.CONTENT_URI;
	public static final Uri PHONE_URI = Phone.CONTENT_URI;
	public static final Uri PHONE_LOOKUP_URI = Phone.CONTENT_URI;
	public static final Uri contactsUri = Phone.CONTENT_URI;
	public static final String COLUMN_CONTACT_ID = Data.CONTACT_ID;
	public static final String CONTACT_ID = Phone.CONTACT_ID;
	public static final String CONTACT_ID_COLUMN = Phone.CONTACT_ID;
	public static final String DATA_CONTACT_ID_COLUMN = Data.CONTACT_ID;
	public static final String dataContactIdColumn = Data.CONTACT_ID;
	public static final String contactIdColumn = Data.CONTACT_ID;
	public static final String FAVORITE_PROJECTION = Data.STARRED;
	public static final String favoriteColumn = "favorite";
	public static final String PHONE_ID = Phone._ID;
	public static final String PHONE_ID_COLUMN = Phone._ID;
	public static final String COLUMN_NUMBER = Phone.NUMBER;
	public static final String NUMBER = Phone.NUMBER;
	public static final String NUMBER_COLUMN = Phone.NUMBER;
	public static final String TYPE = Phone.TYPE;
	public static final String NUMBER_TYPE = Phone.TYPE;
	public static final String NUMBER_TYPE_COLUMN = Phone.TYPE;
	public static final String LABEL = Phone.LABEL;
	public static final String NUMBER_LABEL = Phone.LABEL;
	public static final String NUMBER_LABEL_COLUMN = Phone.LABEL;
	public static final String labelTextColumn = Phone.LABEL;
	public static final String DISPLAY_NAME = Phone.DISPLAY_NAME;
	public static final String NAME_COLUMN = Phone.DISPLAY_NAME;
	public static final String displayNameColumn = Phone.DISPLAY_NAME;
	public static final String lookupKeyColumn = Phone.NUMBER;
	public static final String valueColumn = Data.DATA1;
	public static final String unstructuredNameColumn = Data.DATA1;

	// Names and addresses
	public static final String subtitleColumn = StructuredName.PHONETIC_GIVEN_NAME;
	public static final String givenNameColumn = StructuredName.GIVEN_NAME;
	public static final String middleNameColumn = StructuredName.MIDDLE_NAME;
	public static final String familyNameColumn = StructuredName.FAMILY_NAME;
	public static final String prefixColumn = StructuredName.PREFIX;
	public static final String addressStreetColumn = StructuredPostal.STREET;
	public static final String addressCityColumn = StructuredPostal.CITY;
	public static final String addressExtraColumn = StructuredPostal.NEIGHBORHOOD;

	// Photos
	public static final Uri PHOTO_URI = Data.CONTENT_URI;
	public static final Uri PHOTO_DATA_URI = Data.CONTENT_URI;
	public static final Uri photoUri = Data.CONTENT_URI;
	public static final Uri photoContentUri = Data.CONTENT_URI;
	public static final String PHOTO = Photo.PHOTO;
	public static final String PHOTO_DATA = Photo.PHOTO;
	public static final String PHOTO_DATA_COLUMN = Photo.PHOTO;
	public static final String PHOTO_COLUMN = Photo.PHOTO;
	public static final String photoColumn = Photo.PHOTO;
	public static final String photoDataColumn = Photo.PHOTO;
	public static final String PHOTO_ID = Phone.PHOTO_ID;
	public static final String PHOTO_ID_COLUMN = Phone.PHOTO_ID;
	public static final String photoIdColumn = Phone.PHOTO_ID;

	// Favorites and history of the app's own provider
	public static final String TIME_COLUMN = AppContract.CallLogs.COLUMN_DATE;
	public static final String DURATION_COLUMN = AppContract.CallLogs.COLUMN_DURATION;
	public static final String LABEL_COLUMN = AppContract.CallLogs.COLUMN_NUMBER_LABEL;
	public static final Uri HISTORY_URI = Uri.parse(AppContract.CONTENT_URI + "/history");
	// The phone numbers of the contacts, by contact id: the free-call checks read each contact's
	// numbers (PhoneNumberTariff.hasFreeCall, getFreeCallNumbers).
	public static final Uri FREECALL_URI = Phone.CONTENT_URI;
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_FREECALL = Phone.NUMBER;

	/** Rows of a number list: id, number, number type, number label. */
	public static final String[] ROW_COLUMNS = { "_id", "number", "type", "label" };

	private static final String[] LIST_COLUMNS = { "_id", "name", "photoid", Data.CONTACT_ID, Contacts.STARRED };

	private final Context context;

	public ContactHelper(Context context) {
		this.context = context;
	}

	// ---- static lookups ----

	/**
	 * Looks a number up among the contacts' phone numbers, formatted or raw. Returns the display
	 * name at index 0 and the phone row id at index 1, or an empty list when nothing matches.
	 */
	public static List<Object> lookupContact(Context context, String number) {
		List<Object> result = new ArrayList<Object>();
		Cursor c = queryPhone(context, number);
		if (c == null) {
			return result;
		}
		try {
			if (c.moveToFirst()) {
				result.add(c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)));
				result.add(c.getLong(c.getColumnIndex(Phone._ID)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * The contact rows holding the number: display name, phone type and label of the first, and
	 * the count of matching rows; the name is null when nothing matches.
	 */
	public static Object[] lookupPhoneRows(Context context, String number) {
		Object[] result = new Object[4];
		Cursor c = queryPhone(context, number);
		if (c == null) {
			return result;
		}
		try {
			if (c.moveToFirst()) {
				result[0] = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
				result[1] = c.getInt(c.getColumnIndex(Phone.TYPE));
				result[2] = c.getString(c.getColumnIndex(Phone.LABEL));
				result[3] = c.getCount();
			}
		} finally {
			c.close();
		}
		return result;
	}

	/** The display name of the contact holding the number, or null. */
	public static String findDisplayName(Context context, String number) {
		List<Object> found = lookupContact(context, number);
		return found.isEmpty() ? null : (String) found.get(0);
	}

	public static String resolveDisplayName(Context context, String number) {
		return findDisplayName(context, number);
	}

	private static Cursor queryPhone(Context context, String number) {
		if (context == null || number == null || number.length() == 0) {
			return null;
		}
		try {
			return context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
					Phone.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + Phone.NUMBER
							+ ",'-',''),' ',''),'(',''),')','')=?",
					new String[] { PhoneNumberFormat.formatNumber(context, number), number }, null);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The _id of every contact row of the cursor, in order; the cursor is left open. */
	public static ArrayList<Long> extractIds(Cursor cursor) {
		ArrayList<Long> ids = new ArrayList<Long>();
		if (cursor == null || !cursor.moveToFirst()) {
			return ids;
		}
		int idx = cursor.getColumnIndex("_id");
		do {
			long id = cursor.getLong(idx);
			if (id != -1) {
				ids.add(id);
			}
		} while (cursor.moveToNext());
		return ids;
	}

	public static ArrayList<Long> collectIds(Cursor cursor) {
		return extractIds(cursor);
	}

	public static ArrayList<Long> getIds(Cursor cursor) {
		return extractIds(cursor);
	}

	/** Each contact row of the cursor as { id, name, photo id, id, starred }; the cursor is left open. */
	public static ArrayList<Object[]> toEntries(Cursor cursor) {
		ArrayList<Object[]> entries = new ArrayList<Object[]>();
		if (cursor == null || !cursor.moveToFirst()) {
			return entries;
		}
		int idxId = cursor.getColumnIndex("_id");
		int idxName = cursor.getColumnIndex("name");
		if (idxName < 0) {
			idxName = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
		}
		int idxPhoto = cursor.getColumnIndex("photoid");
		if (idxPhoto < 0) {
			idxPhoto = cursor.getColumnIndex(Contacts.PHOTO_ID);
		}
		int idxStarred = cursor.getColumnIndex(Contacts.STARRED);
		do {
			long id = cursor.getLong(idxId);
			if (id == -1) {
				continue;
			}
			long photo = (idxPhoto < 0 || cursor.isNull(idxPhoto)) ? -1 : cursor.getLong(idxPhoto);
			entries.add(new Object[] { id, idxName < 0 ? null : cursor.getString(idxName), photo, id,
					idxStarred < 0 ? 0 : cursor.getInt(idxStarred) });
		} while (cursor.moveToNext());
		return entries;
	}

	public static ArrayList<Object[]> extractContacts(Cursor cursor) {
		return toEntries(cursor);
	}

	// ---- contact cursors ----

	/**
	 * Contacts that have a phone number, sorted by name, with the columns _id, name, photoid and
	 * contact_id (the _id again, for callers that read it under that name) and starred;
	 * only the given contacts unless ids is null. Null without permission.
	 */
	public Cursor queryContacts(ArrayList<Long> ids) {
		String selection = Contacts.HAS_PHONE_NUMBER + "=1";
		String[] args = null;
		if (ids != null) {
			StringBuilder in = new StringBuilder();
			args = new String[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				in.append(i == 0 ? "?" : ",?");
				args[i] = String.valueOf(ids.get(i));
			}
			selection += " AND " + Contacts._ID + " IN (" + in + ")";
		}
		try {
			return context.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID, Contacts.DISPLAY_NAME + " AS name", Contacts.PHOTO_ID + " AS photoid",
							Contacts._ID + " AS " + Data.CONTACT_ID, Contacts.STARRED },
					selection, args, DEFAULT_SORT_ORDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** As queryContacts(ids), narrowed to names containing the filter when it is not empty. */
	public Cursor queryContacts(ArrayList<Long> ids, String filter) {
		if (filter == null || filter.length() == 0) {
			return queryContacts(ids);
		}
		Cursor all = queryContacts(ids);
		if (all == null) {
			return null;
		}
		MatrixCursor m = new MatrixCursor(LIST_COLUMNS);
		try {
			for (Object[] e : toEntries(all)) {
				if (e[1] != null && ((String) e[1]).toLowerCase().contains(filter.toLowerCase())) {
					m.addRow(e);
				}
			}
		} finally {
			all.close();
		}
		return m;
	}

	/** The phone numbers of a contact as rows of _id, number and typestring (the type's label). */
	// Call history of the numbers in the app's favorites, read by CallDataHelper.getFavoriteList
	public Cursor getFavoriteCursor() {
		return context.getContentResolver().query(AppContract.CallLogs.CONTENT_URI, null,
				AppContract.CallLogs.COLUMN_NUMBER + " IN (SELECT " + AppContract.Favorites.COLUMN_PHONE_NUMBER
						+ " FROM " + AppContract.Favorites.TABLE_NAME + ")", null, TIME_COLUMN + " DESC");
	}

	public Cursor queryNumbers(String contactId) {
		Cursor c;
		try {
			c = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
					Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
		} catch (SecurityException e) {
			return null;
		}
		if (c == null) {
			return null;
		}
		MatrixCursor m = new MatrixCursor(new String[] { "_id", "number", "typestring" });
		try {
			while (c.moveToNext()) {
				String label = Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString();
				m.addRow(new Object[] { c.getLong(0), c.getString(1), label });
			}
		} finally {
			c.close();
		}
		return m;
	}

	public Cursor queryByIds(ArrayList<Long> ids) {
		return queryContacts(ids);
	}

	public Cursor queryContactsByIds(ArrayList<Long> ids) {
		return queryContacts(ids);
	}

	/** The given contacts as a member list; an empty id list gives null. */
	public Cursor queryContacts(ArrayList<Long> ids, boolean withHeaders) {
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		Cursor c = queryContacts(ids);
		try {
			return buildIndexedCursor(toEntries(c), withHeaders);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Cursor queryMembers(ArrayList<Long> ids, boolean withHeaders) {
		return queryContacts(ids, withHeaders);
	}

	public Cursor buildCursor(ArrayList<Long> ids, boolean withHeaders) {
		return queryContacts(ids, withHeaders);
	}

	/**
	 * A member list of the entries, in their order; with headers, a header row opens each
	 * section. Null when there is no entry.
	 */
	public Cursor buildIndexedCursor(ArrayList<Object[]> entries, boolean withHeaders) {
		if (entries == null || entries.isEmpty()) {
			return null;
		}
		MatrixCursor m = new MatrixCursor(LIST_COLUMNS);
		String section = null;
		for (Object[] e : entries) {
			if (withHeaders) {
				String s = sectionOf((String) e[1]);
				if (!s.equals(section)) {
					m.addRow(new Object[] { -1L, s, -1L, -1L, 0 });
					section = s;
				}
			}
			m.addRow(e);
		}
		return m;
	}

	public Cursor createListCursor(ArrayList<Object[]> entries, boolean withHeaders) {
		return buildIndexedCursor(entries, withHeaders);
	}

	static String sectionOf(String name) {
		if (name == null || name.length() == 0) {
			return "Unknown";
		}
		char c = name.charAt(0);
		if (Character.isDigit(c)) {
			return "Number";
		}
		if (Character.isLetter(c)) {
			return String.valueOf(Character.toUpperCase(c));
		}
		return "Other";
	}

	/** The contact row of the uri (a contact or lookup uri), with its contact id and photo id. */
	public Cursor queryContact(Uri contactUri) {
		try {
			Uri uri = Contacts.lookupContact(context.getContentResolver(), contactUri);
			if (uri == null) {
				return null;
			}
			return context.getContentResolver().query(uri,
					new String[] { Contacts._ID + " AS " + Data.CONTACT_ID, Contacts.PHOTO_ID, Contacts.DISPLAY_NAME },
					null, null, null);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The numbers, mail addresses and postal addresses of a contact, in that order, as the contact
	 * screen lists them: item_type 1, 2 or 3, phone_id (the data row's id, the key of the app's
	 * favorites), the data columns, and favorite 1 for a number in the app's favorites.
	 */
	public Cursor queryItems(long contactId) {
		Cursor c = queryData(contactId, null);
		if (c == null) {
			return null;
		}
		String[] columns = { Data._ID, Data.DATA1, Data.DATA3, Data.DATA4, Data.DATA6, Data.DATA7 };
		MatrixCursor m = new MatrixCursor(new String[] { "_id", Data.DATA1, Data.DATA3, Data.DATA4, Data.DATA6,
				Data.DATA7, "item_type", "phone_id", favoriteColumn });
		String[] types = { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE };
		try {
			for (int type = 1; type <= types.length; type++) {
				for (c.moveToPosition(-1); c.moveToNext();) {
					if (!types[type - 1].equals(c.getString(c.getColumnIndex(Data.MIMETYPE)))) {
						continue;
					}
					MatrixCursor.RowBuilder row = m.newRow();
					for (String column : columns) {
						row.add(c.getString(c.getColumnIndex(column)));
					}
					long id = c.getLong(c.getColumnIndex(Data._ID));
					Cursor favorite = context.getContentResolver().query(AppContract.Favorites.CONTENT_URI, null,
							AppContract.Favorites.COLUMN_PHONE_ID + "=?", new String[] { String.valueOf(id) }, null);
					row.add(type).add(id).add(favorite != null && favorite.getCount() > 0 ? 1 : 0);
					if (favorite != null) {
						favorite.close();
					}
				}
			}
		} finally {
			c.close();
		}
		return m;
	}

	public Cursor queryStructuredName(long contactId) {
		return queryData(contactId, StructuredName.CONTENT_ITEM_TYPE);
	}

	public Cursor queryNameParts(long contactId) {
		return queryData(contactId, StructuredName.CONTENT_ITEM_TYPE);
	}

	/** The raw contacts of a contact, with account_type and account_name. */
	public Cursor queryAccount(long contactId) {
		try {
			return context.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },
					RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
		} catch (SecurityException e) {
			return null;
		}
	}

	private Cursor queryData(long contactId, String mimeType) {
		String selection = Data.CONTACT_ID + "=?";
		String[] args = { String.valueOf(contactId) };
		if (mimeType != null) {
			selection += " AND " + Data.MIMETYPE + "=?";
			args = new String[] { String.valueOf(contactId), mimeType };
		}
		try {
			return context.getContentResolver().query(Data.CONTENT_URI, null, selection, args, null);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The first phone number of a contact, or null. */
	public String getPhoneNumber(long contactId) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
					Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
			return (c != null && c.moveToFirst()) ? c.getString(0) : null;
		} catch (SecurityException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public String getNumber(long contactId) {
		return getPhoneNumber(contactId);
	}

	/** The second line of a contact row: its first phone number, as the contact list shows it, or null. */
	public String getCaption(long contactId) {
		return getPhoneNumber(contactId);
	}

	/** The system's label for a phone number type (mobile, home, work...). */
	public String getTypeLabel(int type) {
		return Phone.getTypeLabel(context.getResources(), type, "").toString();
	}

	public String getNumberLabel(int type) {
		return getTypeLabel(type);
	}
}
