/*
 * Shows the detail screen for one call log record: a header with call type icons, date, duration,
 * caller name, number and photo, and below it a list of numbers the user can pick. The record is
 * read from the intent's data URI. A loader then builds, off the main thread, a cursor of the
 * matching contact's numbers, with the called number first. When that load yields null,
 * refreshAdapter puts in fallback rows, and bindView and handleItemClick switch on
 * usingDefaultRows to tell the two kinds of list apart. bindItemViews also writes fresher contact
 * name, type and label back into the call log. Clicking a number hands it to the call resolver and
 * finishes the activity.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallLogUris;

import app.call.CallLabelLookup;
import app.call.ContactHelper;
import app.call.ObservingCursorLoader;
import app.call.PhoneNumberFormat;
import app.call.SipUriParser;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.device.ObjectCache;
import app.util.AppUtils;
import app.util.CursorUtils;
import app.util.Logger;
import carrier.AppPermissions;

import java.text.MessageFormat;

public class CallLogItemActivity extends BaseListActivity implements ImsActions, LoaderManager.LoaderCallbacks
{
	private static final String TAG = "CallLogItemActivity";

	/**
	 * Static, so every instance shares it. onCreate sets it from the CURRENT_TAB extra (default
	 * -1), and bindView compares it with tabFirst to pick strings.
	 */
	private static int currentTab = -1;
	protected CallLogUris.CallLogRecord callItem;
	private CursorAdapter adapter;
	/**
	 * Rows shown in the list: either the loaded contact cursor or the fallback rows built by
	 * refreshAdapter when the load gave null. It is closed in onLoadFinished when replaced, and in
	 * onDestroy.
	 */
	private MatrixCursor defaultCursor;
	/**
	 * True while defaultCursor holds the fallback rows. bindView and handleItemClick then go by
	 * _id 1 or 2 instead of contact labels.
	 */
	private boolean usingDefaultRows;
	private ContactHelper numberTypes;
	private CallServiceResolver callManager = null;
	private final int tabFirst = 1;
	private final int tabSecond = 2;

	/**
	 * The handler posts to the main looper, so onChange runs on the UI thread, where reloading the
	 * record and restarting loader 0 is allowed. The observer is registered in onCreate and
	 * unregistered in onDestroy, both only when isVideoCall() is true.
	 */
	protected final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
	{
		@Override
		public void onChange(boolean selfChange)
		{
			Logger.debug(TAG, "onChange");
			restartItemLoader();
		}
	};

	/**
	 * Runs on the loader's background thread. It finds a phone row, under the record's phone id,
	 * whose number equals the formatted call number, or equals the raw number once '-', spaces and
	 * parentheses are stripped (stored "(555) 123-4567" becomes "5551234567"). It then lists every
	 * number of that row's contact. Returns null without the contacts permission or with no match,
	 * which makes refreshAdapter use fallback rows. Returns an empty cursor if the second query
	 * gives null.
	 */
	private MatrixCursor buildPhoneCursor(Context context)
	{
		Cursor cursor = null;
		if(hasContactsPermission())
		{
			cursor = context.getContentResolver().query(ContactHelper.PHONE_URI, null, ("(" + ContactHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?) AND " + ContactHelper.PHONE_ID + "='" + this.callItem.getPhoneId() + "'"), new String[] {PhoneNumberFormat.formatNumber(this, this.callItem.getNumber()), this.callItem.getNumber() }, null);
		}

		if(cursor == null)
		{
			return null;
		}

		if(!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}

		// Only the first matching row's contact id is used, even if several rows hold the number.
		MatrixCursor matrix = new MatrixCursor(ContactHelper.ROW_COLUMNS);
		//add number that called to top
		long personId = cursor.getLong(cursor.getColumnIndex(ContactHelper.CONTACT_ID));
		Cursor callerCursor = context.getContentResolver().query(ContactHelper.PHONE_URI, null, (ContactHelper.CONTACT_ID + "=?"), new String[] { String.valueOf(personId) }, null);
		if(callerCursor == null)
		{
			cursor.close();
			return matrix;
		}
		if(callerCursor.moveToFirst())
		{
			// First pass: add only the numbers equal to the called number, raw or formatted, so
			// they sit at the top of the list.
			do
			{
				String number = callerCursor.getString(callerCursor.getColumnIndex(ContactHelper.NUMBER));
				if(!number.equals(this.callItem.getNumber()) && !number.equals(PhoneNumberFormat.formatNumber(this, this.callItem.getNumber())))
				{
					continue;
				}

				// Dashes are removed before normalize, so the shown number can differ from the
				// stored one.
				number = number.replace("-", "");
				number = SipUriParser.normalize(number);
				int numberType = callerCursor.getInt(callerCursor.getColumnIndex(ContactHelper.TYPE));
				String label = callerCursor.getString(callerCursor.getColumnIndex(ContactHelper.LABEL));
				// A null or empty custom label falls back to the default label string.
				if(label == null || label.length() == 0)
				{
					label = getString(ResourceIds.StringIds.defaultLabel());
				}
				matrix.addRow(new Object[] { this.callItem.getPhoneId(), number, numberType, label });
				Logger.info(TAG, "id:" + this.callItem.getPhoneId() + " num:" + number + " typenum:" + numberType + " label:" + label);
			}
			while(callerCursor.moveToNext());

			//add other number from contact
			callerCursor.moveToFirst();
			// Second pass over the same rows, rewound above: add every other number of the contact
			// and skip the ones the first pass added.
			do
			{
				String number = callerCursor.getString(callerCursor.getColumnIndex(ContactHelper.NUMBER));
				if(number.equals(this.callItem.getNumber()) || number.equals(PhoneNumberFormat.formatNumber(this, this.callItem.getNumber())))
				{
					continue;
				}

				number = number.replace("-", "");
				number = SipUriParser.normalize(number);
				int numberType = callerCursor.getInt(callerCursor.getColumnIndex(ContactHelper.TYPE));
				String label = callerCursor.getString(callerCursor.getColumnIndex(ContactHelper.LABEL));
				if(label == null || label.length() == 0)
				{
					label = getString(ResourceIds.StringIds.defaultLabel());
				}
				matrix.addRow(new Object[] { this.callItem.getPhoneId(), number, numberType, label });
				Logger.info(TAG, "id:" + this.callItem.getPhoneId() + " num:" + number + " typenum:" + numberType + " label:" + label);
			}
			while(callerCursor.moveToNext());
		}
		// Both query cursors are closed here; the caller owns only the returned matrix.
		callerCursor.close();
		cursor.close();
		return matrix;
	}

	/**
	 * Overridable factory. onViewInflated calls it with a null cursor, and the loader result fills
	 * it later.
	 */
	protected CursorAdapter createAdapter(Cursor cursor)
	{
		return new CallLogAdapter(cursor);
	}

	/**
	 * Uses the same number match as buildPhoneCursor, but binds the phone id as an argument and
	 * asks for a fixed column set. Returns null without the contacts permission; the caller closes
	 * the cursor.
	 */
	private Cursor queryContactByItem(long phoneId, String callNumber)
	{
		Cursor cursor = null;
		if(hasContactsPermission())
		{
			String selection;

			selection = "(" + ContactHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?) AND " + ContactHelper.PHONE_ID + "=?";
			cursor = getContentResolver().query(ContactHelper.PHONE_URI, new String[]{
					ContactHelper.NUMBER,
					ContactHelper.TYPE,
					ContactHelper.LABEL,
					ContactHelper.DISPLAY_NAME,
					ContactHelper.PHOTO_ID,
					ContactHelper.PHONE_ID}, selection,
					new String[]{PhoneNumberFormat.formatNumber(this, callNumber), String.valueOf(callNumber), String.valueOf(phoneId)}, null);
		}
		return cursor;
	}

	private boolean hasContactsPermission()
	{
		// Checks only the first entry of READ_CONTACTS_PERMISSIONS. Every contacts query here is
		// skipped when it is not granted.
		boolean hasPermission = ContextCompat.checkSelfPermission(this, AppPermissions.READ_CONTACTS_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
		Logger.debug(TAG, "hasPermissionReadContacts: granted=[" + hasPermission + "]");
		return hasPermission;
	}

	/**
	 * The record is reloaded first, so that bindItemViews, called from onLoadFinished, shows the
	 * changed row.
	 */
	private void restartItemLoader()
	{
		loadItem();
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	private void loadItem()
	{
		Uri uri = null;
		Intent intent = getIntent();
		if(intent != null)
		{
			uri = intent.getData();
		}
		Logger.info(TAG, "uri=[" + uri + "]");
		// callItem becomes null when the intent or its data URI is missing.
		this.callItem = (uri != null) ? ((CallLogStore) ObjectCache.get(9)).getRecordByUri(this, uri) : null;
		Logger.info(TAG, "item=[" + this.callItem + "]");
	}

	/**
	 * A null loader result leaves defaultCursor null. Fallback rows are then built: _id 1, plus
	 * _id 2 unless SpitzApplication.getObject(3) is true. usingDefaultRows is set, and bindView and
	 * handleItemClick key on those ids. Otherwise the loaded contact rows are shown as they are.
	 */
	private void refreshAdapter()
	{
		if(this.defaultCursor == null)
		{
			this.defaultCursor = new MatrixCursor(ContactHelper.ROW_COLUMNS);
			this.defaultCursor.addRow(new Object[]{
					1,
					SipUriParser.normalize(this.callItem.getNumber()),
					this.callItem.getCachedNumberType(),
					this.callItem.getCachedNumberLabel()});
			if(!(boolean) SpitzApplication.getObject(3))
			{
				this.defaultCursor.addRow(new Object[]{
						2,
						SipUriParser.normalize(this.callItem.getNumber()),
						this.callItem.getCachedNumberType(),
						this.callItem.getCachedNumberLabel()});
			}
			this.usingDefaultRows = true;
		}
		else
		{
			this.usingDefaultRows = false;
		}
		// CursorAdapter.changeCursor closes the cursor it replaces. The branch above guarantees a
		// non-null cursor is passed.
		this.adapter.changeCursor(this.defaultCursor);
	}

	/**
	 * Overridable so subclasses can supply their own holder; newView fills its four views.
	 */
	protected ViewHolder createViewHolder()
	{
		return new ViewHolder();
	}
	
	/**
	 * Reads the resolver from SpitzApplication on each call, unlike callManager, which is cached
	 * in onCreate.
	 */
	protected CallServiceResolver getCallManager()
	{
		return (CallServiceResolver) SpitzApplication.getObject(2);
	}

	/**
	 * Reads the current row, so the cursor must already be positioned. A null cursor gives empty
	 * info: null name and label, type 0 and phone id -1.
	 */
	protected CallInfo readCallInfo(Cursor contactCursor)
	{
		CallInfo info = new CallInfo();
		if(contactCursor != null)
		{
			info.name = contactCursor.getString(contactCursor.getColumnIndex(ContactHelper.DISPLAY_NAME));
			info.numberType = contactCursor.getInt(contactCursor.getColumnIndex(ContactHelper.TYPE));
			info.numberLabel = contactCursor.getString(contactCursor.getColumnIndex(ContactHelper.LABEL));
			info.phoneId = contactCursor.getLong(contactCursor.getColumnIndex(ContactHelper.PHONE_ID));
		}
		else
		{
			info.name = null;
			info.numberType = 0;
			info.numberLabel = null;
			info.phoneId = -1;
		}
		return info;
	}

	/**
	 * Returns the call duration. bindItemViews treats -1000 as no duration and shows the
	 * noDuration string.
	 */
	protected long getItemId()
	{
		return this.callItem.getDuration();
	}

	/**
	 * Fallback for bindItemViews: the same number match without the phone id filter, so any
	 * contact holding the number can match. Returns null without the contacts permission.
	 */
	protected Cursor queryContactByNumber(String contactNumber)
	{
		Cursor cursor = null;
		if(hasContactsPermission())
		{
			String selection = ContactHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?";
			cursor = getContentResolver().query(ContactHelper.PHONE_URI, new String[]{
					ContactHelper.NUMBER,
					ContactHelper.TYPE,
					ContactHelper.LABEL,
					ContactHelper.DISPLAY_NAME,
					ContactHelper.PHOTO_ID,
					ContactHelper.PHONE_ID}, selection, new String[]{PhoneNumberFormat.formatNumber(this, contactNumber), String.valueOf(contactNumber)}, null);
		}
		return cursor;
	}

	/**
	 * Null by default. bindItemViews puts this into the subtitle view when the layout has one.
	 */
	protected String getSubtitleText()
	{
		return null;
	}

	/**
	 * Row 2 of the fallback list opens the contacts insert-or-edit screen for the number and keeps
	 * this activity open. Any other row hands the number to the call resolver and finishes.
	 */
	protected void handleItemClick(Cursor item, long id)
	{
		if(this.usingDefaultRows && id == 2L)
		{
			Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
			intent.setType(ContactHelper.CONTACT_MIME_TYPE);
			intent.putExtra(ContactHelper.EXTRA_PHONE, this.callItem.getNumber());
			AppUtils.startActivitySafely(this, intent);
			return;
		}
		String number = item.getString(item.getColumnIndex("number"));
		int numberType = item.getInt(item.getColumnIndex("type"));
		// Fallback rows pass an empty label. Contact rows use the custom label for type 0 and the
		// type's label otherwise.
		String numberLabel = "";
		if(!this.usingDefaultRows)
		{
			numberLabel = (numberType == 0) ? item.getString(item.getColumnIndex("label")) : this.numberTypes.getTypeLabel(numberType);
		}

		String name = (this.callItem.getCachedName() != null) ? this.callItem.getCachedName() : "";
		long phoneId = (this.callItem.getPhoneId() == -1) ? -1 : this.callItem.getPhoneId();

		// Type 3 is the type updateTypeIcons draws with the missed icon. Clicking the called
		// number itself rewrites the row to type 4, the called-back icon, before handing off.
		if(this.callItem.getType() == 3)
		{
			if(PhoneNumberFormat.samePhoneNumber(this.callItem.getNumber(), number))
			{
				ContentValues values = new ContentValues(1);
				values.put("type", 4);
				getContentResolver().update(CallLogUris.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(this.callItem.getId())});
			}
		}

		this.callManager.onCallEnded(this, number, name, numberLabel, phoneId);
		finish();
	}

	protected void updateTypeIcons()
	{
		ImageView typeIndicator = (ImageView) findViewById(ResourceIds.ViewIds.callTypeIcon());
		ImageView typeBadge = (ImageView) findViewById(ResourceIds.ViewIds.callTypeBadge());
		LinearLayout indicatorLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.callTypeLayout());

		// Each case sets its own icons. Type 4 hides the layout, and any other type leaves the
		// views as they were.
		int callType = this.callItem.getType();
		switch(callType)
		{
			case 1:
				typeIndicator.setImageResource(ResourceIds.DrawableIds.incomingIcon());
				typeBadge.setImageResource(ResourceIds.DrawableIds.callBadge());
				indicatorLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				typeIndicator.setImageResource(ResourceIds.DrawableIds.outgoingIcon());
				typeBadge.setImageResource(ResourceIds.DrawableIds.callBadge());
				indicatorLayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				typeIndicator.setImageResource(ResourceIds.DrawableIds.missedIcon());
				typeBadge.setImageResource(ResourceIds.DrawableIds.missedCallBadge());
				indicatorLayout.setVisibility(View.VISIBLE);
				break;
			case 4:
				typeIndicator.setImageResource(ResourceIds.DrawableIds.missedCalledBackIcon());
				indicatorLayout.setVisibility(View.GONE);
				break;
		}

	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id)
	{
		super.onListItemClick(parent, view, position, id);
		// getItemAtPosition returns the adapter's cursor moved to that row, which handleItemClick
		// then reads.
		handleItemClick((Cursor) parent.getItemAtPosition(position), id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");

		// super.onCreate may already have finished the activity. Returning here leaves callManager
		// null, which onDestroy checks for.
		if(isFinishing())
		{
			return;
		}
		this.callManager = (CallServiceResolver) SpitzApplication.getObject(2);

		this.numberTypes = new ContactHelper(this);
		PhoneNumberFormat.init(this);

		setListContentWithTitle(ResourceIds.LayoutIds.activityLayout(), ResourceIds.ViewIds.listContainer(), ResourceIds.DrawableIds.titleIcon(), 0, 0);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		Logger.info(TAG, "onCreate: uri=[" + uri + "]");

		// Requires the intent to carry the record URI as its data.
		this.callItem = ((CallLogStore) ObjectCache.get(9)).getRecordByUri(this, uri);
		Logger.info(TAG, "onCreate: item=[" + this.callItem + "]");

		// tabFirst (1) selects the first-tab title and row strings; any other value selects the
		// others.
		currentTab = intent.getIntExtra("CURRENT_TAB", -1);
		if(currentTab == this.tabFirst)
		{
			setTitle(ResourceIds.StringIds.titleFirstTab());
		}
		else
		{
			setTitle(ResourceIds.StringIds.titleOtherTab());
		}

		if(this.callManager.isVideoCall())
		{
			getContentResolver().registerContentObserver(uri, true, this.contentObserver);
		}
	}

	@Override
	protected void onDestroy()
	{
		Logger.info(TAG, "onDestroy");
		// The null check covers an onCreate that returned early. The condition matches the one
		// used for registration.
		if(this.callManager != null && this.callManager.isVideoCall())
		{
			getContentResolver().unregisterContentObserver(this.contentObserver);
		}
		CursorUtils.closeQuietly(defaultCursor);
		defaultCursor = null;
		// Destroying loader 0 stops further results from reaching onLoadFinished.
		LoaderManager.getInstance(this).destroyLoader(0);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the search UI does not open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true; //consume the search key
		}
		return super.onKeyDown(keyCode, event);
	}

	@NonNull
	@Override
	public Loader onCreateLoader(int i, @Nullable Bundle bundle) {
		Logger.info(TAG, "onCreateLoader");
		// Runs buildPhoneCursor off the main thread. LoaderManager delivers the result to
		// onLoadFinished.
		return new ObservingCursorLoader(this) {
			@Override
			public Cursor loadInBackground() {
				Logger.info(TAG, "loadInBackground");
				return buildPhoneCursor(CallLogItemActivity.this);
			}
		};
	}

	@Override
	public void onLoadFinished(@NonNull Loader loader, Object o) {
		Logger.info(TAG, "onLoadFinished");
		// The old cursor is closed because it is about to be replaced, unless the same object is
		// delivered again.
		if(o == null || !o.equals(this.defaultCursor))
		{
			CursorUtils.closeQuietly(this.defaultCursor);
		}
		// A null result stays null here, and refreshAdapter turns it into fallback rows. The
		// header is bound before the list.
		this.defaultCursor = (MatrixCursor) o;
		bindItemViews();
		refreshAdapter();
	}

	@Override
	public void onLoaderReset(@NonNull Loader loader) {
		Logger.info(TAG, "onLoaderReset");
	}

	@Override
	protected void onPause()
	{
		Logger.info(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Logger.info(TAG, "onResume");
		// Passes the resolver's display string back to it on each resume.
		getCallManager().onNumberDialed(this, getCallManager().toDisplayString(this));
		super.onResume();
	}

	@Override
	public void onViewInflated(View root) {
		// The adapter starts empty. initLoader then runs buildPhoneCursor, and onLoadFinished and
		// refreshAdapter fill the adapter.
		this.adapter = createAdapter(null);
		this.setListAdapter(this.adapter);
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	/**
	 * Fills the header from callItem, then refreshes the record's cached contact fields. A match
	 * by phone id and number updates every call log row with that phone id. Otherwise a match by
	 * number alone, or empty info, updates only this row, phone id included. In both cases the
	 * in-memory record is updated too, so the text below uses the fresh values.
	 */
	protected void bindItemViews()
	{
		updateTypeIcons();

		TextView view = (TextView) findViewById(ResourceIds.ViewIds.callDate());
		// The record's date is formatted by CallLabelLookup.getCallerName.
		view.setText(CallLabelLookup.getCallerName(this, this.callItem.getDate()));

		view = (TextView) findViewById(ResourceIds.ViewIds.callDuration());
		long itemId = getItemId();
		view.setText(-1000L == itemId ? getString(ResourceIds.StringIds.noDuration()) : CallLabelLookup.getLocalizedCallLabel(this, itemId));

		view = (TextView) findViewById(ResourceIds.ViewIds.subtitle());
		if(view != null)
		{
			view.setText(getSubtitleText());
		}

		Cursor cursor = queryContactByItem(this.callItem.getPhoneId(), this.callItem.getNumber());
		CallInfo info;
		if(cursor != null && cursor.moveToFirst())
		{
			info = readCallInfo(cursor);
			if(!TextUtils.equals(info.name, this.callItem.getCachedName()) || info.numberType != this.callItem.getCachedNumberType() || !TextUtils.equals(info.numberLabel, this.callItem.getCachedNumberLabel()))
			{
				// Writes to every call log row sharing info.phoneId, not just this record.
				updateContactByPhoneId(info);
				this.callItem.setCachedName(info.name);
				this.callItem.setCachedNumberType(info.numberType);
				this.callItem.setCachedNumberLabel(info.numberLabel);
			}
			CursorUtils.closeQuietly(cursor);
		}
		else
		{
			CursorUtils.closeQuietly(cursor);
			cursor = queryContactByNumber(this.callItem.getNumber());
			if(cursor != null && cursor.moveToFirst())
			{
				info = readCallInfo(cursor);
			}
			else
			{
				info = readCallInfo(null);
			}
			CursorUtils.closeQuietly(cursor);
			// phoneId is compared here too, because this match may come from another contact or
			// from no contact at all (-1).
			if(!TextUtils.equals(info.name, this.callItem.getCachedName()) || info.numberType != this.callItem.getCachedNumberType() || !TextUtils.equals(info.numberLabel, this.callItem.getCachedNumberLabel()) || info.phoneId != this.callItem.getPhoneId())
			{
				saveItemInfo(this.callItem, info);
				this.callItem.setCachedName(info.name);
				this.callItem.setCachedNumberType(info.numberType);
				this.callItem.setCachedNumberLabel(info.numberLabel);
				this.callItem.setPhoneId(info.phoneId);
			}
		}

		view = (TextView) findViewById(ResourceIds.ViewIds.callerName());
		String name = "";
		// A non-blank cached name is shown, and a null name falls back to the normalized number. A
		// blank name shows nothing after the prefix.
		if(this.callItem.getCachedName() != null && this.callItem.getCachedName().trim().length() > 0)
		{
			name = this.callItem.getCachedName();
		}
		else if(this.callItem.getCachedName() == null)
		{
			name = SipUriParser.normalize(this.callItem.getNumber());
		}
		// The resolver supplies a prefix chosen by the incoming call type.
		view.setText(getCallManager().getCallerName(this, this.callItem.getIncomingCallType()) + name);

		TextView numberType = (TextView) findViewById(ResourceIds.ViewIds.numberType());
		TextView numberView = (TextView) findViewById(ResourceIds.ViewIds.number());
		LinearLayout numberLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.numberLayout());
		// The separate number line appears only when a non-blank name is shown.
		if(this.callItem.getCachedName() != null && this.callItem.getCachedName().trim().length() > 0)
		{
			int type = this.callItem.getCachedNumberType();
			String label = this.callItem.getCachedNumberLabel();
			if(label == null || label.length() == 0)
			{
				label = getString(ResourceIds.StringIds.defaultLabel());
			}
			// Type 0 uses the stored label, or the default label when that is empty. Other types
			// use ContactHelper's label for the type.
			numberType.setText(type == 0 ? label : this.numberTypes.getTypeLabel(type));
			numberView.setText(SipUriParser.normalize(this.callItem.getNumber()));
			numberLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			numberLayout.setVisibility(View.GONE);
		}


		ImageView callerPhoto = (ImageView) findViewById(ResourceIds.ViewIds.callerPhoto());

		byte[] photoData = null;
		Cursor photoIds = null;
		if(hasContactsPermission())
		{
			// Looks up the photo id by phone id alone and uses only the first row.
			photoIds = this.getContentResolver().query(ContactHelper.PHONE_URI, new String[]{
					ContactHelper.PHOTO_ID}, ContactHelper.PHONE_ID + "=" + this.callItem
					.getPhoneId(), null, null);
		}
		if(photoIds != null)
		{
			if(photoIds.moveToFirst())
			{
				long photoId = photoIds.getLong(photoIds.getColumnIndex(ContactHelper.PHOTO_ID));
				Logger.info(TAG, "photoid:" + photoId);
				// A photo id of 0 is treated as no photo, so the default image is shown.
				if(photoId != 0)
				{
					Cursor photo = null;
					Uri photoUri = ContentUris.withAppendedId(ContactHelper.DATA_URI, photoId);
					// A failed query or blob read leaves photoData null, which falls through to
					// the default image.
					try
					{
						photo = getContentResolver().query(photoUri,
								new String[]{ContactHelper.PHOTO}, null, null, null);
					}
					catch(Exception e)
					{
						Logger.warn(TAG, "getPhotoDataQuery:" + "Exception = " + e);
					}
					if(photo != null)
					{
						photo.moveToFirst();
						try
						{
							photoData = photo.getBlob(0);
						}
						catch(Exception e)
						{
						}
						photo.close();
					}

					if(photoData != null)
					{
						Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
						callerPhoto.setImageBitmap(bmp);
					}
					else
					{
						callerPhoto.setImageResource(ResourceIds.DrawableIds.defaultPhoto());
					}
				}
				else
				{
					callerPhoto.setImageResource(ResourceIds.DrawableIds.defaultPhoto());
				}
			} else{
				callerPhoto.setImageResource(ResourceIds.DrawableIds.defaultPhoto());
			}
			photoIds.close();
		} else{
			callerPhoto.setImageResource(ResourceIds.DrawableIds.defaultPhoto());
		}

	}

	/**
	 * Overridable hook. By default it writes the contact fields into this record's row, found by
	 * its _id.
	 */
	protected void saveItemInfo(CallLogUris.CallLogRecord item, CallInfo info)
	{
		updateCallLogRow(item.getId(), info);
	}

	/**
	 * Writes name, type, label and phone id. Disk I/O, full and corrupt database errors are logged
	 * and dropped, so the in-memory record may then differ from the stored row.
	 */
	private void updateCallLogRow(long databaseRowId, CallInfo info) {
		ContentValues values = new ContentValues(4);
		values.put("name", info.name);
		values.put("numbertype", info.numberType);
		values.put("numberlabel", info.numberLabel);
		values.put("phone_id", info.phoneId);
		try
		{
			getContentResolver().update(CallLogUris.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(databaseRowId)});
		}
		catch(SQLiteDiskIOException | SQLiteFullException | SQLiteDatabaseCorruptException e)
		{
			Logger.error(TAG, "Exception while updating call info", e);
		}
	}

	/**
	 * Updates every call log row whose phone_id equals info.phoneId; the phone id itself is not
	 * written. The same storage errors are logged and dropped.
	 */
	protected void updateContactByPhoneId(CallInfo info)
	{
		ContentValues values = new ContentValues(3);
		values.put("name", info.name);
		values.put("numbertype", info.numberType);
		values.put("numberlabel", info.numberLabel);
		try
		{
			getContentResolver().update(CallLogUris.CONTENT_URI, values, "phone_id=?", new String[]{
					String.valueOf(info.phoneId)});
		}
		catch(SQLiteDiskIOException | SQLiteFullException | SQLiteDatabaseCorruptException e)
		{
			Logger.error(TAG, "Exception while updating call info", e);
		}
	}

	/**
	 * Contact fields read by readCallInfo and compared with the record's cached columns.
	 */
	protected class CallInfo
	{
		public String name;
		public int numberType;
		public String numberLabel;
		public long phoneId;
	}

	protected class ViewHolder
	{
		TextView numberView;
		TextView labelView;
		ImageView photoView;
		ImageView iconView;

		protected ViewHolder()
		{
		}
	}

	/**
	 * FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
	 */
	protected class CallLogAdapter extends CursorAdapter
	{
		public CallLogAdapter(Cursor cursor)
		{
			super(CallLogItemActivity.this, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder holder = (ViewHolder) view.getTag();
			String number = cursor.getString(cursor.getColumnIndex("number"));
			holder.numberView.setText(number);
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			Logger.info(TAG, "type:" + type);

			// Contact rows get their label formatted into one of three templates: same number on
			// the first tab, same number elsewhere, or another number.
			if(!CallLogItemActivity.this.usingDefaultRows)
			{
				String label = (type == 0) ? cursor.getString(cursor.getColumnIndex("label")) : CallLogItemActivity.this.numberTypes.getTypeLabel(type);
				String template = PhoneNumberFormat.samePhoneNumber(CallLogItemActivity.this.callItem.getNumber(), number) ? (currentTab == tabFirst ? getString(ResourceIds.StringIds.sameNumberFormatFirstTab()) : getString(ResourceIds.StringIds.sameNumberFormat())) : getString(ResourceIds.StringIds.otherNumberFormat());
				// MessageFormat substitutes the label for {0} in the chosen template.
				holder.labelView.setText(MessageFormat.format(template, label));
			}
			else
			{
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				// Fallback row 1 is the call row. Any other id is treated as the add-contact row,
				// which shows the add icon and returns before the photo is made visible.
				if(id == 1L)
				{
					if(currentTab == tabFirst)
					{
						holder.labelView.setText(ResourceIds.StringIds.voiceRowFirstTab());
					}
					else
					{
						holder.labelView.setText(ResourceIds.StringIds.voiceRow());
					}
				}
				else
				{
					holder.labelView.setText(ResourceIds.StringIds.addContactRow());
					holder.photoView.setVisibility(View.GONE);
					holder.iconView.setVisibility(View.VISIBLE);
					return;
				}
			}
			// Views are recycled, so visibility is reset for every row that is not the add-contact
			// row.
			holder.photoView.setVisibility(View.VISIBLE);
			holder.iconView.setVisibility(View.GONE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Each row is the inflated layout inside a new LinearLayout, with a ViewHolder in its
			// tag so that bindView needs no view lookups.
			LinearLayout container = new LinearLayout(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(ResourceIds.LayoutIds.rowLayout(), container, true);
			ViewHolder holder = CallLogItemActivity.this.createViewHolder();
			holder.numberView = (TextView) container.findViewById(ResourceIds.ViewIds.rowNumber());
			holder.labelView = (TextView) container.findViewById(ResourceIds.ViewIds.rowLabel());
			holder.photoView = (ImageView) container.findViewById(ResourceIds.ViewIds.rowCallIcon());
			holder.iconView = (ImageView) container.findViewById(ResourceIds.ViewIds.rowAddIcon());
			container.setTag(holder);
			return container;
		}
	}
}
