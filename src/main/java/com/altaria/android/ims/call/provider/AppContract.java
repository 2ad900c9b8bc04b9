package com.altaria.android.ims.call.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import app.device.DeviceEnvironment;

/**
 * Constants shared by AppDataProvider and its clients. Every URI here uses AUTHORITY, the same
 * authority the provider's matcher is built with.
 */
public final class AppContract {

	// Provider authority
	public static final String AUTHORITY = DeviceEnvironment.providerAuthority;
	// Content URI (URI of representing root of this contents)
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	
	/**
	 * <b>CallLogs table </b> contains the call history
	 */	
	public static final class CallLogs implements BaseColumns {

		// Table name
		public static final String TABLE_NAME = "call_logs";

		// Column names
		public static final String COLUMN_NUMBER = "number";
		public static final String COLUMN_DATE = "date";
		/**
		 * The same name as CallValues.DURATION, each in its own table.
		 */
		public static final String COLUMN_DURATION = "duration";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_NEW = "new";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_NUMBER_TYPE = "numbertype";
		public static final String COLUMN_NUMBER_LABEL = "numberlabel";
		/**
		 * The same text as Favorites.COLUMN_PHONE_ID. The two live in separate tables, so they do
		 * not clash.
		 */
		public static final String COLUMN_DIAL_PHONE_ID = "phone_id";
		
		// Content URI, directory and single access
		public static final Uri CONTENT_URI = Uri.parse(AppContract.CONTENT_URI + "/" + TABLE_NAME);
		public static final Uri FILTER_URI = Uri.parse(CONTENT_URI + "/filter");
		/**
		 * Example: with authority A, this gives "vnd.android.cursor.dir/vnd.A/call_logs" for the
		 * directory and the item form below for one row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/" + TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/" + TABLE_NAME;

	}

	
	/**
	 * <b>CallValues table </b> contains extended data for 
	 * extended call-related information (e.g. tariff unit, call count, call duration, call charge)
	 */	
	public static final class CallValues implements BaseColumns {

		// Table name
		public static final String TABLE_NAME = "call_values";

		// tariff unit
		public static final String UNIT = "unit";
		// record number of call count (e.g. call times) 
		public static final String COUNT = "count";
		// record duration of call
		public static final String DURATION = "duration";
		// record charge of call (if any) 
		public static final String CHARGE = "charge";
		// others value (if need) 
		public static final String VALUE1 = "value1";
		public static final String VALUE2 = "value2";
		
		// Content URI, directory and single access
		public static final Uri CONTENT_URI = Uri.parse(AppContract.CONTENT_URI + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/" + TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/" + TABLE_NAME;

	}

	
	/**
	 * <b>Favorites table </b> contains list of all favorite phone number 
	 */	
	public static final class Favorites implements BaseColumns {

		// Table name
		public static final String TABLE_NAME = "favorites";

		// Column names
		public static final String COLUMN_PHONE_ID = "phone_id";
		public static final String COLUMN_PHONE_NUMBER = "phone_num";
		
		// Content URI, directory and single access
		public static final Uri CONTENT_URI = Uri.parse(AppContract.CONTENT_URI + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/" + TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/" + TABLE_NAME;

	}

	
	/**
	 * <b>ContactGroups table </b> contains the color of each contact group 
	 */	
	public static final class ContactGroups implements BaseColumns {

		// Table name
		public static final String TABLE_NAME = "contact_groups";

		// Column names
		public static final String COLUMN_GROUP_ID = "group_id";
		public static final String COLUMN_COLOR = "color";
		
		// Content URI, directory and single access
		public static final Uri CONTENT_URI = Uri.parse(AppContract.CONTENT_URI + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "/" + TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "/" + TABLE_NAME;

	}

	
}
