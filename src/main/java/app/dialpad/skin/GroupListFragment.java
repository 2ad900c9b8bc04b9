/*
 * Shows the device's contact groups as a column of colored buttons and, beside them, the contacts
 * of the selected group. Three synthetic entries are added to the provider's groups: all contacts
 * (-1), free call (-3) and unregistered (-2). A loader over the groups summary feeds
 * onLoadFinished, which keeps the cursor in the static loaderCursor and calls resetListAdapter.
 * That method rebuilds the button rows with buildGroupCursor and resolves the stored selection
 * into memberCursor, which loadContactCursor turns into the contact list. Button clicks and menu
 * actions rewrite the static selection fields. onPause saves the selected id to preferences, and
 * restoreLastGroup reads it back before the loader starts.
 */
package app.dialpad.skin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.AddUnRegGroupActivity;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.EditGroupActivity;
import com.altaria.android.ims.call.client.GroupButtonColorActivity;
import com.altaria.android.ims.call.provider.AppContract;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

import app.util.AppUtils;
import app.util.AsyncTaskRunner;
import app.util.CursorUtils;
import app.util.DialogHelper;
import app.util.Logger;

import app.call.ContactHelper;
import app.call.ColorPalette;
import android.database.CursorJoiner;
import call.DialogUtils;
import app.call.ObservingCursorLoader;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.contacts.ui.CommonContactFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the contact list's item-click listener, as the callbacks for the progress dialog (id 1)
 * and for loader 0, and as the menu provider through onCreateMenu, onPrepareMenu and
 * onMenuItemSelected.
 */
public class GroupListFragment extends Fragment implements ImsActions, AdapterView.OnItemClickListener, DialogHelper.DialogCallbacks, LoaderManager.LoaderCallbacks, MenuProvider {

	private static final String TAG = "GroupListFragment";

	// selection state shared between instances
	private static Cursor loaderCursor;
	/**
	 * Result of contactHelper.queryByIds for the current selection; loadContactCursor reads its
	 * ids. It is set to null when a real group has no membership rows.
	 */
	private static Cursor memberCursor;
	/**
	 * -1 is all contacts, -2 unregistered, -3 free call, and any other value is the first provider
	 * id of a merged group row. It is loaded from preferences by restoreLastGroup and written back
	 * in onPause.
	 */
	private static long selectedGroupId = -1; // default
	/**
	 * Row index in the group cursor that bindView paints with the selected background. It follows
	 * the row order buildGroupCursor produces: all contacts is 0, free call is 1 and unregistered
	 * is the last row.
	 */
	private static int selectedPosition = -1; // default
	/**
	 * When true the delete item is hidden. Every synthetic entry sets it, and so does any group
	 * with a system_id or the starred title.
	 */
	private static boolean selectedIsSystem = true; // default
	/**
	 * Raw provider title. It is the selection value for the delete and the extra handed to the
	 * edit activity.
	 */
	private static String selectedTitle = ""; // default
	/**
	 * Localized label shown in the delete prompt and passed to the edit and color activities.
	 */
	private static String selectedDisplay = ""; // default

	// columns of the group button cursor
	public static final String[] GROUP_COLUMNS = { "_id", "title", "display", "count", "more_id", "system_id", "button_color" };

	/**
	 * Projection used by ContactCountTask to count every contact when no membership row exists.
	 */
	public static final String[] CONTACT_COUNT_COLUMNS = { ContactHelper.COLUMN_ID, ContactHelper.COLUMN_DISPLAY_NAME, ContactHelper.COLUMN_IN_VISIBLE_GROUP, ContactHelper.COLUMN_LOOKUP_KEY, ContactHelper.COLUMN_DELETED };

	private ContactCursorAdapter contactAdapter;
	private ContactHelper contactHelper;
	/**
	 * Ids of contacts with no group membership, filled on the UI thread when the unregistered
	 * entry is bound or selected.
	 */
	private ArrayList<Long> selectedContactIds;
	/**
	 * Set in onViewCreated; buildGroupCursor takes its content resolver from it.
	 */
	private Context context;

	private GroupCursorAdapter groupAdapter;

	/**
	 * Palette index handed to ColorPalette whenever no stored color row exists. buildGroupCursor
	 * also writes it as the first stored color for a new entry.
	 */
	private final int DEFAULT_COLOR = 8;

	// number of contacts in the unregistered group
	private int memberCount = -1;
	/**
	 * Cache of finished counts, keyed by a row's _id (the first id for merged rows). bindView
	 * shows a cached value instead of starting a new ContactCountTask. The cache is cleared in
	 * resetListAdapter and onDestroyView so counts are recomputed after each reload.
	 */
	private final HashMap<Long, Integer> contactCounts = new HashMap<>();

	/**
	 * Item ids passed to menu.add and switched on in onMenuItemSelected; they must stay distinct.
	 */
	private static final int MENU_ADD_UNREG = 1;
	private static final int MENU_ADDGROUP = 2;
	private static final int MENU_EDITGROUP = 3;
	private static final int MENU_DELETEGROUP = 4;
	private static final int MENU_GROUP_COLOR = 5;
	private static final int MENU_ADD_CONTACT = 6;

	/**
	 * Working record for buildGroupCursor. It keeps one entry per distinct title and system flag,
	 * and merged provider ids are collected in memberIds. Every default is overwritten before a
	 * row is written, except memberIds, which stays null for an unmerged group.
	 */
	static class GroupEntry {
		long id = -3;
		String memberIds = null;
		long count = -1;
		String title = null;
		String label = null;
		boolean isSystem = false;
		int color = -1;
	}

	/**
	 * Counts the members of one group on a background thread, then posts the total to the UI
	 * thread. The button, its label and its text at launch are captured so that a recycled button
	 * bound to another group is not overwritten.
	 */
	private class ContactCountTask implements AsyncTaskRunner.Task {
		TextView view;
		String title;
		CharSequence currentText;
		long groupId;
		String moreIds;
		// The unregistered count is worked out here and handed to memberCount on the UI thread.
		int unregisteredCount = memberCount;

		private ContactCountTask(TextView view, String title, CharSequence currentText, long groupId, String moreIds) {
			this.view = view;
			this.title = title;
			this.currentText = currentText;
			this.groupId = groupId;
			this.moreIds = moreIds;
		}

		/**
		 * Chooses the counting query by group id: every contact for -1, contacts without any
		 * membership for -2, the ids returned by loadCallLogs for -3, and membership rows of the
		 * listed provider ids for any other value.
		 */
		@Override
		public void doInBackground() {
			// Stays 0 whenever a query throws or returns nothing, so the button then shows "(0)".
			int contactCount = 0;

			// Specifies the ALLCONTACT_ID group
			if (groupId == -1) {

				try {

					// To select All items, here, the selection is null.
					Cursor cursor = getActivity().getContentResolver().query(ContactHelper.CONTENT_URI, null, null, null, null);

					// A null cursor throws here and is caught below, which leaves the count at 0.
					contactCount = cursor.getCount();

					cursor.close();
				} catch (Exception ex) {

					Logger.warn(TAG, "getContactCountTask:Exception ALLCONTACT_ID " + ex);

				}

				// Specifies the UNREGISTERED_ID group
			} else if (groupId == -2) {

				Cursor resultCursor = null;
				Cursor selectedCursor = null;
				ArrayList<Long> unregisteredIds = new ArrayList<>();

				try {
					// Reads the contact_id of every group membership row, sorted as text to match
					// the joiner's string comparison.
					selectedCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "CAST(contact_id AS TEXT) ASC");

				} catch (Exception ex) {
					Logger.warn(TAG, "getContactCountTask:Exception UNREGISTERED_ID " + ex);

				}

				// If the membership query fails, contactCount stays 0 and memberCount keeps its
				// previous value. The ids go into this task's own list, not into selectedContactIds,
				// which the UI thread fills at the same time.
				if (selectedCursor != null) {

					// With at least one membership row the two id lists are joined. With none, no
					// contact is in any group, so the else branch counts every contact as
					// unregistered.
					if (selectedCursor.moveToFirst()) {

						try {

							// Right side of the join: the id of every contact, sorted the same way
							// as the membership cursor.
							resultCursor = getActivity().getContentResolver().query(ContactHelper.CONTENT_URI, new String[] { ContactHelper.COLUMN_ID }, null, null, "CAST(" + ContactHelper.COLUMN_ID + " AS TEXT) ASC");

						} catch (Exception ex) {

							Logger.warn(TAG, "getContactCountTask:Exception UNREGISTERED_ID " + ex);

						}

						if (resultCursor != null) {

							// Both queries are sorted ascending on the joined id as text, as the
							// joiner compares; keep the sort orders matched. Contact ids reported as
							// RIGHT are collected as the unregistered members.
							CursorJoiner joiner = new CursorJoiner(selectedCursor, new String[] { "contact_id" }, resultCursor, new String[] { ContactHelper.COLUMN_ID });

							for (CursorJoiner.Result joinResult : joiner) {

								try {

									// RIGHT marks an id found only in the contact cursor. Example:
									// memberships "3","3","7" against contacts "3","5","7" yield
									// BOTH, LEFT, RIGHT, BOTH, so only contact 5 is collected and
									// the count is 1.
									if (joinResult == CursorJoiner.Result.RIGHT) {

										long id = resultCursor.getLong(resultCursor.getColumnIndex(ContactHelper.COLUMN_ID));

										// add to contact list
										unregisteredIds.add(id);

									}

								} catch (Exception ex) {

								}
							}

							resultCursor.close();
						}

						// Kept apart from contactCount so the posted runnable can also hand it to
						// memberCount.
						unregisteredCount = unregisteredIds.size();

						contactCount = unregisteredCount;

					} else {

						try {

							// No membership rows exist, so the total contact count is the
							// unregistered count.
							Cursor originalCursor = getActivity().getContentResolver().query(ContactHelper.CONTENT_URI, CONTACT_COUNT_COLUMNS, null, null, ContactHelper.DEFAULT_SORT_ORDER);

							unregisteredCount = originalCursor.getCount();

							originalCursor.close();

						} catch (Exception ex) {
							Logger.warn(TAG, "getContactCountTask:Exception UNREGISTERED_ID " + ex);
						}

						contactCount = unregisteredCount;

					}

					selectedCursor.close();
				}

				// Specifies the FREECALL_ID group
			} else if (groupId == -3) {

				try {

					// loadCallLogs receives a cursor over the free-call table sorted by contact id
					// and returns the matching contact ids; the count is that list's size.
					ArrayList<Long> freeCallContactIds = getContactService().loadCallLogs(getActivity(), getActivity().getContentResolver().query(ContactHelper.FREECALL_URI, null, null, null, ContactHelper.COLUMN_CONTACT_ID + " ASC"));

					contactCount = freeCallContactIds.size();

				} catch (Exception ex) {

					Logger.warn(TAG, "getContactCountTask:Exception FREECALL_ID " + ex);

				}

			} else {

				// A merged row passes its comma list in moreIds; a single group falls back to its
				// own id.
				String ids = moreIds;

				if (moreIds == null) {
					ids = String.valueOf(groupId);
				}

				// Builds one OR term per id. Example: "4,9" becomes "data1=4 OR data1=9", and the
				// query wraps it in parentheses so the mimetype test applies to both.
				StringBuilder selection = new StringBuilder();
				String[] splitedIds = ids.split(",");

				Cursor groupCursor = null;

				for (int i = 0; i < splitedIds.length; i++) {

					selection.append("data1=" + splitedIds[i]);

					if (i != splitedIds.length - 1) {
						selection.append(" OR ");
					}
				}

				try {

					groupCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "(" + selection.toString() + ") AND mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "contact_id ASC");

				} catch (Exception ex) {

					Logger.warn(TAG, "getContactCountTask:Exception ORIGINAL_GROUP" + ex);

				}

				if (groupCursor != null) {

					if (groupCursor.moveToFirst()) {

						ArrayList<Long> contactIds = new ArrayList<>();

						do {

							long contactId = groupCursor.getLong(groupCursor.getColumnIndex(ContactHelper.COLUMN_CONTACT_ID));

							contactIds.add(contactId);

						} while (groupCursor.moveToNext());

						// The count is the number of membership rows matched for the listed group
						// ids.
						contactCount = contactIds.size();

					}

					groupCursor.close();
				}
			}

			// The result is only posted while the fragment is visible; getView() is used for post
			// so the view changes run on the main thread.
			if (isVisible()) {

				final int total = contactCount;

				getView().post(new Runnable() {
					public void run() {
						if (groupId == -2) {
							// onPrepareMenu reads memberCount to decide whether the
							// add-unregistered item is shown.
							memberCount = unregisteredCount;
						}
						// The count is cached and shown only if the button still holds the
						// placeholder text it had at launch; otherwise the row was rebound and a
						// later bind starts a new count.
						if (currentText.equals(view.getText())) {
							contactCounts.put(groupId, total);
							// Example: label "Friends" and total 12 give "Friends\n(12)".
							StringBuilder builder = new StringBuilder().append(title).append("\n").append("(" + total + ")");
							view.setText(builder);
						}
					}
				});
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without contact permission a different layout is inflated, and onViewCreated then
		// returns before any setup.
		return inflater.inflate(CommonContactFragment.hasContactPermission(getActivity()) ? LayoutIds.groupListFragment() : LayoutIds.permissionDeniedFragment(), container, false);

	}

	/**
	 * Order matters: contactHelper and context must exist before the loader delivers, and
	 * restoreLastGroup must run before initLoader so resetListAdapter sees the restored id.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		Logger.debug(TAG, "onViewCreated");

		if (!CommonContactFragment.hasContactPermission(getActivity())) return;

		contactHelper = new ContactHelper(getActivity());

		context = getActivity();

		// progress dialog until the groups are loaded
		DialogHelper.show(this, 1, null);

		// Both adapters start without a cursor; resetListAdapter supplies them once the groups
		// have loaded.
		groupAdapter = new GroupCursorAdapter(null);
		contactAdapter = new ContactCursorAdapter(null);

		ListView groupList = (ListView) findViewByResId(ViewIds.groupList());

		groupList.setAdapter(groupAdapter);

		ListView contactList = (ListView) findViewByResId(ViewIds.contactList());
		// Clicks arrive in onItemClick; header rows are disabled by
		// ContactCursorAdapter.isEnabled.
		contactList.setOnCreateContextMenuListener(this);
		contactList.setOnItemClickListener(this);
		contactList.setAdapter(contactAdapter);

		// restore last selected group
		restoreLastGroup();

		// create/start Loaders
		LoaderManager.getInstance(this).initLoader(0, null, this);

	}

	/**
	 * Returns the application object stored under 2, cast to CallServiceResolver. It supplies
	 * loadCallLogs and isCursorValid.
	 */
	protected CallServiceResolver getContactService() {

		return (CallServiceResolver) SpitzApplication.getObject(2);

	}

	/**
	 * Loads every column of the groups summary for rows not marked deleted. buildGroupCursor reads
	 * _id, title, summ_count and system_id from the result.
	 */
	@NonNull
	@Override
	public Loader onCreateLoader(int id, @Nullable Bundle args) {
		Logger.verbose(TAG, "onCreateLoader");

		return new ObservingCursorLoader(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				Logger.verbose(TAG, "loadInBackground");
				// Query contacts database.
				return GroupListFragment.this.getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, "deleted = 0", null, null);
			}
		};
	}

	/**
	 * Closes the previous cursor unless the loader delivered that same object again, stores the
	 * new one in loaderCursor for buildGroupCursor, rebuilds both lists and dismisses the progress
	 * dialog shown in onViewCreated.
	 */
	@Override
	public void onLoadFinished(@NonNull Loader loader, Object data) {
		Logger.verbose(TAG, "onLoadFinished");

		// clear the old cursor
		if (data == null || !(data.equals(loaderCursor))) CursorUtils.closeQuietly(loaderCursor);

		// keep a reference for this cursor
		loaderCursor = (Cursor) data;

		// reset the adapters
		resetListAdapter();

		// hide it, close it
		DialogHelper.dismiss(this, 1);

	}

	/**
	 * Only logs; loaderCursor is closed in onDestroyView instead.
	 */
	@Override
	public void onLoaderReset(@NonNull Loader loader) {
		Logger.verbose(TAG, "onLoaderReset");
	}

	/**
	 * Builds only dialog id 1, the progress dialog, and makes it non-cancelable so it stays up
	 * until onLoadFinished dismisses it.
	 */
	@Override
	public Dialog createDialog(int id, Bundle args, DialogHelper dialog) {

		if (id != 1) {
			return null;
		}
		dialog.setCancelable(false);
		return createProgressDialog();
	}

	@Override
	public void prepareDialog(int id, Dialog dialog, Bundle args, DialogHelper helper) {
	}

	/**
	 * Adds all six items in group 0 with order 1; onPrepareMenu then hides the ones that do not
	 * fit the current selection.
	 */
	@Override
	public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

		Logger.debug(TAG, "onCreateMenu");

		String addUnregTxt = getString(StringIds.menuAddUnregistered());
		int addUnregImageResource = DrawableIds.icAddUnregistered();

		String addGroupTxt = getString(StringIds.menuAddGroup());
		int addGroupImageResource = DrawableIds.icAddGroup();

		String editGroupTxt = getString(StringIds.menuEditGroup());
		int editGroupImageResource = DrawableIds.icEditGroup();

		String deleteGroupTxt = getString(StringIds.menuDeleteGroup());
		int deleteGroupImageResource = DrawableIds.icDeleteGroup();

		String groupColorTxt = getString(StringIds.menuGroupColor());
		int groupColorImageResource = DrawableIds.icGroupColor();

		String addContactTxt = getString(StringIds.menuAddContact());
		int addContactImageResource = android.R.drawable.ic_menu_add;

		menu.add(0, MENU_ADD_UNREG, 1, addUnregTxt).setIcon(addUnregImageResource);

		menu.add(0, MENU_ADDGROUP, 1, addGroupTxt).setIcon(addGroupImageResource);

		menu.add(0, MENU_EDITGROUP, 1, editGroupTxt).setIcon(editGroupImageResource);

		menu.add(0, MENU_DELETEGROUP, 1, deleteGroupTxt).setIcon(deleteGroupImageResource);

		menu.add(0, MENU_GROUP_COLOR, 1, groupColorTxt).setIcon(groupColorImageResource);

		menu.add(0, MENU_ADD_CONTACT, 1, addContactTxt).setIcon(addContactImageResource);

	}

	/**
	 * Add-unregistered needs the unregistered entry selected and a known positive memberCount (it
	 * starts at -1). Delete needs a non-system group, and edit needs a real provider group. The
	 * other items keep their default visibility.
	 */
	@Override
	public void onPrepareMenu(@NonNull Menu menu) {

		if (selectedGroupId == -2 && memberCount > 0) {

			setMenuItemVisible(menu, MENU_ADD_UNREG, true);

		} else {

			setMenuItemVisible(menu, MENU_ADD_UNREG, false);

		}

		if (selectedIsSystem == false) {
			setMenuItemVisible(menu, MENU_DELETEGROUP, true);
		} else {
			setMenuItemVisible(menu, MENU_DELETEGROUP, false);
		}

		if (selectedGroupId != -1 && selectedGroupId != -2 && selectedGroupId != -3) {
			setMenuItemVisible(menu, MENU_EDITGROUP, true);
		} else {
			setMenuItemVisible(menu, MENU_EDITGROUP, false);
		}

	}

	/**
	 * Returns false when the group list has not loaded yet, or when a case breaks out of the
	 * switch, as it does when no matching account exists.
	 */
	@Override
	public boolean onMenuItemSelected(@NonNull MenuItem item) {

		Logger.debug(TAG, "onMenuItemSelected");

		Cursor cursor = groupAdapter.getCursor();

		if (cursor == null) return false;

		Intent intent = null;
		int position = 0;

		switch (item.getItemId()) {

		// Offers to add unregistered contacts to a group. Only accounts of this app's account type
		// count, and the chooser is narrowed to those owning such a contact.
		case MENU_ADD_UNREG: {

			ArrayList<String> accountNames = new ArrayList<>();

			AccountManager accountManager = AccountManager.get(getActivity());

			Account[] accounts = accountManager.getAccounts();

			if (accounts.length > 0) {

				for (Account account : accounts) {

					// Compares each account's type with the app's account type string; other
					// accounts are ignored.
					if (account.type.equals(getString(StringIds.accountType()))) {

						accountNames.add(account.name);

					}
				}

			} else {

				break;

			}

			if (accountNames.size() == 0) {

				break;

			}

			final String[] items;

			// accounts that own contacts outside of any group
			ArrayList<String> addUnRegGroupAccountName = new ArrayList<>();

			// The memberships and the raw contacts of this app's account type are joined on
			// contact_id, both sorted ascending as text (the joiner compares strings), to find
			// the accounts to offer.
			Cursor contactCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "CAST(contact_id AS TEXT) ASC");

			if (contactCursor != null) {

				if (contactCursor.moveToFirst()) {

					// Raw contacts of this app's account type with their account name, sorted as
					// text by contact_id for the join. A contact with several raw contacts appears
					// once per raw contact.
					Cursor rawCursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "account_name", "contact_id" }, "account_type = '" + getString(StringIds.accountType()) + "'", null, "CAST(contact_id AS TEXT) ASC");

					if (rawCursor != null) {

						CursorJoiner joiner = new CursorJoiner(contactCursor, new String[] { "contact_id" }, rawCursor, new String[] { "contact_id" });

						for (CursorJoiner.Result joinResult : joiner) {

							try {

								// RIGHT marks a raw contact whose contact_id has no membership
								// row, so its account owns an unregistered contact.
								if (joinResult == CursorJoiner.Result.RIGHT) {

									String accountName = rawCursor.getString(rawCursor.getColumnIndex("account_name"));

									// Adds the name only if it is not yet listed. count tallies
									// the entries that differ, so for ["a","b"] and "b" it reaches
									// 1, not 2, and the loop continues.
									if (addUnRegGroupAccountName.size() != 0) {

										int count = 0;

										for (int i = 0; i < addUnRegGroupAccountName.size(); i++) {

											if (!accountName.equals(addUnRegGroupAccountName.get(i))) {
												count++;

											}

										}

										if (count != addUnRegGroupAccountName.size()) {

											continue;

										}

									}

									addUnRegGroupAccountName.add(accountName);

								}

							} catch (Exception ex) {

							}
						}

						rawCursor.close();
					}

				} else {

					// With no membership row at all, every raw contact of this app's account type
					// is unregistered, so each of their accounts is offered.
					Cursor rawCursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "account_name" }, "account_type=?", new String[] { getString(StringIds.accountType()) }, null);

					if (rawCursor != null) {

						while (rawCursor.moveToNext()) {

							if (!addUnRegGroupAccountName.contains(rawCursor.getString(0))) {
								addUnRegGroupAccountName.add(rawCursor.getString(0));
							}
						}

						rawCursor.close();
					}
				}

				contactCursor.close();
			}

			// Zero accounts does nothing, one account opens the add activity directly, and several
			// accounts show a chooser first.
			if (addUnRegGroupAccountName.size() == 0) {

				Logger.debug(TAG, "no account");

				break;

			} else if (addUnRegGroupAccountName.size() == 1) {

				intent = new Intent(getActivity(), AddUnRegGroupActivity.class);

				intent.putExtra("account_name", addUnRegGroupAccountName.get(0));

				startActivity(intent);

				Logger.debug(TAG, "only account");

			} else {

				// Copied into a final array so the chooser's click listener can read the picked
				// name by index.
				items = new String[addUnRegGroupAccountName.size()];

				for (int i = 0; i < addUnRegGroupAccountName.size(); i++) {

					items[i] = addUnRegGroupAccountName.get(i);

				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(StringIds.selectAccount());

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {

						Intent intent = new Intent(getActivity(), AddUnRegGroupActivity.class);

						intent.putExtra("account_name", items[which]);

						startActivity(intent);

					}
				});

				builder.show();

			}

			return true;
		}

		// Same account selection as above, but every account of this app's type qualifies because
		// any account may own a new group.
		case MENU_ADDGROUP: {

			ArrayList<String> addGroupAccountName = new ArrayList<>();

			AccountManager accountManager = AccountManager.get(getActivity());

			Account[] accounts = accountManager.getAccounts();

			if (accounts.length > 0) {

				for (Account account : accounts) {

					if (account.type.equals(getString(StringIds.accountType()))) {

						addGroupAccountName.add(account.name);

					}
				}

			} else {

				break;

			}

			if (addGroupAccountName.size() == 0) {

				break;

			} else {

				final String[] items;

				if (addGroupAccountName.size() == 1) {

					intent = new Intent(getActivity(), AddGroupActivity.class);

					intent.putExtra("account_name", addGroupAccountName.get(0));

					startActivity(intent);

				} else {

					items = new String[addGroupAccountName.size()];

					for (int i = 0; i < addGroupAccountName.size(); i++) {

						items[i] = addGroupAccountName.get(i);

					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setTitle(StringIds.selectAccount());

					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {

							Intent intent = new Intent(getActivity(), AddGroupActivity.class);

							intent.putExtra("account_name", items[which]);

							startActivity(intent);

						}
					});

					builder.show();

				}

			}

			return true;
		}

		// Opens the editor with the selected group's title, system flag and label.
		case MENU_EDITGROUP: {

			// filter selection
			if (selectedGroupId == -1 || selectedGroupId == -2) return true;

			intent = new Intent(getActivity(), EditGroupActivity.class);

			intent.putExtra("group_title", selectedTitle);

			intent.putExtra("group_system", selectedIsSystem);

			intent.putExtra("group_display", selectedDisplay);

			startActivity(intent);

			return true;
		}

		// Asks for confirmation, then deletes the selected group and falls back to the
		// all-contacts selection.
		case MENU_DELETEGROUP: {

			// filter selection
			if (selectedIsSystem) return true;

			if (!selectedIsSystem) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(StringIds.deleteGroupTitle());

				// selectedDisplay fills the {0} placeholder of the message string.
				builder.setMessage(MessageFormat.format(getString(StringIds.deleteGroupMessage()), selectedDisplay));

				builder.setPositiveButton(StringIds.ok(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// delete group

						try {

							// Deletes by title, so every provider group with that title goes,
							// including all ids merged into one button. The catch covers a
							// detached fragment, in which case the selection is left unchanged.
							getActivity().getContentResolver().delete(ContactsContract.Groups.CONTENT_URI, "title = ?", new String[] { selectedTitle });

						} catch (NullPointerException ex) {

							Logger.error(TAG, "MENU_DELETEGROUP :: NullPointerException -> " + ex.toString());

							return;

						}

						selectedGroupId = -1;

						// Same member query that the all-contacts selection uses in
						// resetListAdapter.
						memberCursor = contactHelper.queryByIds(null);

						contactAdapter.changeCursor(loadContactCursor());

						selectedIsSystem = true;

						selectedTitle = getString(StringIds.allContacts());

						selectedDisplay = selectedTitle;

					}
				});

				builder.setNegativeButton(StringIds.cancel(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel
					}
				});

				AlertDialog alert = builder.show();

				DialogUtils.decorate(getActivity(), alert);

			}

			return true;
		}

		// Opens the color picker for the selected group, passing the number of contacts shown.
		case MENU_GROUP_COLOR: {

			Intent colorIntent = new Intent(getActivity(), GroupButtonColorActivity.class);

			int count = 0;

			Cursor colorCursor = contactAdapter.getCursor();

			if (colorCursor != null) {

				// The adapter's cursor position is saved and restored around the scan so the list
				// binding is not disturbed.
				position = colorCursor.getPosition();

				if (colorCursor.moveToFirst()) {

					do {

						long contactId = colorCursor.getLong(colorCursor.getColumnIndex("_id"));

						// Section-header rows carry _id -1 and are not counted; for example, 2
						// headers and 5 contacts give a count of 5.
						if (contactId != -1) {

							count++;

						}

					} while (colorCursor.moveToNext());
				}

				colorCursor.moveToPosition(position);
			}

			colorIntent.putExtra("group_id", selectedGroupId);
			colorIntent.putExtra("group_display", selectedDisplay);
			colorIntent.putExtra("group_count", count);

			startActivity(colorIntent);

			return true;
		}

		case MENU_ADD_CONTACT: {

			// Asks the system contacts app to insert a new contact; startActivitySafely is given
			// the intent instead of startActivity.
			Intent addContactintent = new Intent(Intent.ACTION_INSERT, ContactHelper.CONTENT_URI);
			AppUtils.startActivitySafely(getContext(), addContactintent);

			return true;
		}

		default:
			break;
		}

		return false;

	}

	@Override
	public void onResume() {

		Logger.debug(TAG, "onResume");

		super.onResume();

	}

	/**
	 * Saves the selection under the key that restoreLastGroup reads. commit writes synchronously
	 * before the fragment leaves the screen.
	 */
	@Override
	public void onPause() {

		Logger.debug(TAG, "onPause");

		super.onPause();

		// save the group to retrieve later
		SharedPreferences prefs = getActivity().getSharedPreferences("com0402", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("last_selected_group", selectedGroupId);
		editor.commit();

	}

	/**
	 * Destroys the loader and clears the count cache. It also closes and nulls the static
	 * loaderCursor so a later view never builds rows from a closed cursor.
	 */
	@Override
	public void onDestroyView() {

		Logger.debug(TAG, "onDestroyView");

		// destroy the Loaders
		LoaderManager.getInstance(this).destroyLoader(0);

		contactCounts.clear();

		CursorUtils.closeQuietly(loaderCursor);

		loaderCursor = null;

		super.onDestroyView();

	}

	@Override
	public void onDestroy() {

		Logger.debug(TAG, "onDestroy");

		super.onDestroy();

	}

	/**
	 * DialogHelper fragments re-created by the child fragment manager, such as the progress dialog
	 * after a configuration change, are pointed back at this instance's callbacks.
	 */
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {

			@Override
			public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
				// reconnect attached dialogs to this fragment

				if (fragment instanceof DialogHelper) {
					((DialogHelper) fragment).setCallbacks(GroupListFragment.this);
				}
			}

		});
	}

	/**
	 * Needs the fragment's view; it must only be called after onCreateView has returned one.
	 */
	private View findViewByResId(int resId) {
		return getView().findViewById(resId);
	}

	/**
	 * Contact rows open ContactItemActivity for the clicked contact's URI. Header rows (id -1)
	 * only move the selection one row down. The host activity is finished afterwards when the
	 * application object stored under 3 is TRUE.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.debug(TAG, "onListItemClick id:" + id);

		Uri uri = null;

		if (id == -1) {
			uri = null;
		} else {
			uri = ContentUris.withAppendedId(ContactHelper.CONTENT_URI, id);
		}

		if (uri == null) {
			// skip the section header row
			parent.setSelection(position + 1);
			return;
		}

		Intent intent = new Intent(null, uri, getActivity(), ContactItemActivity.class);
		startActivity(intent);

		Boolean finishActivity = (Boolean) SpitzApplication.getObject(3);

		if (finishActivity) {
			getActivity().finish();
		}

	}

	/**
	 * One button per row of the group MatrixCursor. Each bind sets the label with a cached or
	 * pending count and installs a click listener that changes the selection. It also tints the
	 * icon with the stored color and marks the selected row.
	 */
	private class GroupCursorAdapter extends CursorAdapter {
		public GroupCursorAdapter(Cursor cursor) {
			super(GroupListFragment.this.getActivity(), cursor, FLAG_REGISTER_CONTENT_OBSERVER);

		}

		private void setViewBackground(ImageView iconView, Drawable iconDrawable) {

			iconView.setBackground(iconDrawable);
		}

		/**
		 * Tints the icon drawable with SRC_IN so only its opaque pixels take the color. API 29 and
		 * later use BlendModeColorFilter; older releases use the PorterDuff mode.
		 */
		private void applyColorFilter(Drawable iconDrawable, int color) {

			if (Build.VERSION.SDK_INT >= 29) {
				iconDrawable.setColorFilter(new android.graphics.BlendModeColorFilter(color, BlendMode.SRC_IN));
			} else {
				iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// no need to update while the fragment is not resumed
			if (!isResumed()) return;

			Button groupButton = (Button) view.findViewById(ViewIds.groupButton());
			groupButton.setContentDescription(cursor.getString(cursor.getColumnIndex("display")));

			// The label is the display name, a line break, then the count in parentheses.
			StringBuilder name = new StringBuilder();
			name.append(cursor.getString(cursor.getColumnIndex("display")));
			name.append("\n");
			final long groupId = cursor.getLong(cursor.getColumnIndex("_id"));

			if (groupId == -1) {

				// A cached count is shown at once; otherwise the "()" placeholder is set and a
				// ContactCountTask is started to fill it in.
				Integer count = contactCounts.get(groupId);

				if (count == null) {

					groupButton.setText(name.append("()"));

					try {

						// getText() is read after the placeholder is set, so the task compares
						// against exactly that placeholder.
						AsyncTaskRunner.execute(new ContactCountTask(groupButton, cursor.getString(cursor.getColumnIndex("display")), groupButton.getText(), groupId, null));

					} catch (Exception ex) {

						Logger.exception("GroupListFragment", "getContactCount: ALLCONTACT_ID failed.", ex);

					}

				} else {

					groupButton.setText(name.append("(" + contactCounts.get(groupId) + ")"));

				}

				// Selects all contacts only if it is not already selected, reloads the member
				// list, and moves the highlight to row 0.
				groupButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (selectedGroupId != -1) {

							selectedGroupId = -1;

							memberCursor = contactHelper.queryByIds(null);

							contactAdapter.changeCursor(loadContactCursor());

							selectedIsSystem = true;

							selectedDisplay = getString(StringIds.allContacts());

							selectedPosition = 0;

							// Rebinds the visible buttons so the selected background moves to the
							// new row.
							groupAdapter.notifyDataSetChanged();

						}

					}

				});

			} else if (groupId == -2) {

				// This membership query serves only as a null check: if the provider returns no
				// cursor, the row gets no text and no listener.
				Cursor groupCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "contact_id ASC");

				selectedContactIds = new ArrayList<>();

				if (groupCursor != null) {

					Integer count = contactCounts.get(groupId);

					if (count == null) {

						groupButton.setText(name.append("()"));

						try {

							AsyncTaskRunner.execute(new ContactCountTask(groupButton, cursor.getString(cursor.getColumnIndex("display")), groupButton.getText(), groupId, null));

						} catch (Exception ex) {

							Logger.exception("GroupListFragment", "getContactCount: UNREGISTERED_ID failed.", ex);

						}

					} else {

						groupButton.setText(name.append("(" + contactCounts.get(groupId) + ")"));

					}

					// Selecting the unregistered entry repeats the join from ContactCountTask on
					// the UI thread, keeping the RIGHT ids, the contacts with no membership, in
					// selectedContactIds.
					groupButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (selectedGroupId != -2) {

								selectedGroupId = -2;

								Cursor membershipCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "CAST(contact_id AS TEXT) ASC");

								selectedContactIds = new ArrayList<Long>();

								if (membershipCursor != null) {

									// With no membership row at all, every contact is
									// unregistered, so the all-contacts member query is used.
									if (membershipCursor.moveToFirst()) {

										Cursor resultCursor = getActivity().getContentResolver().query(ContactHelper.CONTENT_URI, new String[] { ContactHelper.COLUMN_ID }, null, null, "CAST(" + ContactHelper.COLUMN_ID + " AS TEXT) ASC");

										if (resultCursor != null) {

											CursorJoiner joiner = new CursorJoiner(membershipCursor, new String[] { "contact_id" }, resultCursor, new String[] { ContactHelper.COLUMN_ID });

											for (CursorJoiner.Result joinResult : joiner) {

												try {

													if (joinResult == CursorJoiner.Result.RIGHT) {

														long id = resultCursor.getLong(resultCursor.getColumnIndex(ContactHelper.COLUMN_ID));

														// add to contact list
														selectedContactIds.add(id);

													}

												} catch (Exception ex) {

												}
											}

											resultCursor.close();
										}

										memberCursor = contactHelper.queryByIds(selectedContactIds);

									} else {

										memberCursor = contactHelper.queryByIds(null);

									}

									membershipCursor.close();

								} else {

									memberCursor = contactHelper.queryByIds(null);

								}

								contactAdapter.changeCursor(loadContactCursor());

								selectedIsSystem = true;

								selectedDisplay = getString(StringIds.unregistered());

								// set selected position
								selectedPosition = groupAdapter.getCursor().getCount() - 1;

								groupAdapter.notifyDataSetChanged();

							}

						}

					});

					groupCursor.close();

				}

			} else if (groupId == -3) {

				Integer count = contactCounts.get(groupId);

				if (count == null) {

					groupButton.setText(name.append("()"));

					try {

						AsyncTaskRunner.execute(new ContactCountTask(groupButton, cursor.getString(cursor.getColumnIndex("display")), groupButton.getText(), groupId, null));

					} catch (Exception ex) {

						Logger.exception("GroupListFragment", "getContactCount: FREECALL_ID failed.", ex);

					}

				} else {

					groupButton.setText(name.append("(" + contactCounts.get(groupId) + ")"));

				}

				// Selecting free call loads the contact ids from loadCallLogs and highlights row
				// 1, where buildGroupCursor places it.
				groupButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (selectedGroupId != -3) {

							selectedGroupId = -3;

							ArrayList<Long> freeCallContactIds = getContactService().loadCallLogs(getActivity(), getActivity().getContentResolver().query(ContactHelper.FREECALL_URI, null, null, null, ContactHelper.COLUMN_CONTACT_ID + " ASC"));

							memberCursor = contactHelper.queryByIds(freeCallContactIds);

							contactAdapter.changeCursor(loadContactCursor());

							selectedIsSystem = true;

							selectedDisplay = getString(StringIds.freeCall());

							// set selected position
							selectedPosition = 1;

							groupAdapter.notifyDataSetChanged();

						}

					}

				});

			} else {

				// Real provider groups, whose row may stand for several merged ids.
				Integer count = contactCounts.get(groupId);

				if (count == null) {

					groupButton.setText(name.append("()"));

					try {

						String moreIds = null;

						// more_id is set only for merged rows; for a single group the task counts
						// by groupId alone.
						if (!cursor.isNull(cursor.getColumnIndex("more_id"))) {

							moreIds = cursor.getString(cursor.getColumnIndex("more_id"));

						}

						AsyncTaskRunner.execute(new ContactCountTask(groupButton, cursor.getString(cursor.getColumnIndex("display")), groupButton.getText(), groupId, moreIds));

					} catch (Exception ex) {

						Logger.exception("GroupListFragment", "getContactCount: " + cursor.getString(cursor.getColumnIndex("display")) + " failed.", ex);

					}

				} else {

					groupButton.setText(name.append("(" + contactCounts.get(groupId) + ")"));
				}

				// The tag holds every provider id behind the button: more_id for a merged row,
				// otherwise _id as text. For example, merged groups 4 and 9 give "4,9", and a
				// single group 12 gives "12".
				String idParms = cursor.getString(cursor.isNull(cursor.getColumnIndex("more_id")) ? cursor.getColumnIndex("_id") : cursor.getColumnIndex("more_id"));

				groupButton.setTag(idParms);

				groupButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// The first id identifies the row and becomes selectedGroupId, widened
						// from int to long.
						String[] splitedIds = v.getTag().toString().split(",");

						if (selectedGroupId != Integer.parseInt(splitedIds[0])) {

							selectedGroupId = Integer.parseInt(splitedIds[0]);

							StringBuilder selection = new StringBuilder();

							for (int i = 0; i < splitedIds.length; i++) {

								selection.append("data1=" + splitedIds[i]);
								if (i != splitedIds.length - 1) {
									selection.append(" OR ");
								}
							}

							// Collects members of every listed id, using the same OR selection as
							// ContactCountTask.
							Cursor contactCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "(" + selection.toString() + ") AND mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "contact_id ASC");

							// valid group
							if (contactCursor != null) {

								if (contactCursor.moveToFirst()) {

									ArrayList<Long> contactsIds = new ArrayList<>();

									do {

										long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactHelper.COLUMN_CONTACT_ID));

										contactsIds.add(contactId);

									} while (contactCursor.moveToNext());

									memberCursor = contactHelper.queryByIds(contactsIds);

								} else {

									// A group without members leaves memberCursor null, and
									// loadContactCursor is still called with it.
									memberCursor = null;
								}

								contactAdapter.changeCursor(loadContactCursor());

								contactCursor.close();

							} else { // invalid group

								// Without a membership cursor the list is emptied directly.
								contactAdapter.changeCursor(null);
							}

							// Looks up the first id again to derive the system flag, raw title and
							// label for the menu actions.
							Cursor summaryCursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[] { "system_id", "title" }, "_id = '" + splitedIds[0] + "'", null, null);

							if (summaryCursor != null) {

								if (summaryCursor.moveToFirst()) {

									// Starred counts as a system group even without a system_id,
									// which keeps it out of delete.
									selectedIsSystem = (!summaryCursor.isNull(summaryCursor.getColumnIndex("system_id"))) || summaryCursor.getString(summaryCursor.getColumnIndex("title")).equals(getString(StringIds.titleStarred()));

									selectedTitle = summaryCursor.getString(summaryCursor.getColumnIndex("title"));

									if (selectedIsSystem) {

										// Known system titles map to localized labels; any other
										// title is shown as it is.
										if (selectedTitle.equals(getString(StringIds.titleMyContacts()))) {

											selectedDisplay = getString(StringIds.displayMyContacts());

										} else if (selectedTitle.equals(getString(StringIds.titleFriends()))) {

											selectedDisplay = getString(StringIds.displayFriends());

										} else if (selectedTitle.equals(getString(StringIds.titleFamily()))) {

											selectedDisplay = getString(StringIds.displayFamily());

										} else if (selectedTitle.equals(getString(StringIds.titleCoworkers()))) {

											selectedDisplay = getString(StringIds.displayCoworkers());

										} else if (selectedTitle.equals(getString(StringIds.titleStarred()))) {

											selectedDisplay = getString(StringIds.displayStarred());

										} else {

											selectedDisplay = selectedTitle;

										}

									} else {

										selectedDisplay = selectedTitle;

									}

									// Finds the row whose _id equals the selected id to set
									// selectedPosition. For a merged row that _id is the first id
									// of its tag, so the match holds. The cursor position is
									// restored afterwards.
									Cursor groupCursor = groupAdapter.getCursor();
									int position = groupCursor.getPosition();

									if (groupCursor.moveToFirst()) {

										do {

											long id = groupCursor.getLong(groupCursor.getColumnIndex("_id"));

											if (id == selectedGroupId) {

												// set selected position
												selectedPosition = groupCursor.getPosition();

											}

										} while (groupCursor.moveToNext());

									}

									groupCursor.moveToPosition(position);

									groupAdapter.notifyDataSetChanged();

								}

								summaryCursor.close();

							}

						}

					}

				});

			}

			// Reads this group's stored palette index from the app's own group-color table. A
			// missing row or a null cursor falls back to DEFAULT_COLOR.
			Cursor colorCursor = getActivity().getContentResolver().query(AppContract.ContactGroups.CONTENT_URI, null, "group_id = " + groupId, null, null);

			ImageView iconView = (ImageView) view.findViewById(ViewIds.groupIcon());
			Drawable iconDrawable = iconView.getBackground();

			if (colorCursor != null) {

				int color = DEFAULT_COLOR;

				if (colorCursor.moveToFirst()) {

					color = colorCursor.getInt(colorCursor.getColumnIndex("color"));

				}

				// The text gets a color that contrasts with the palette entry. The icon color is
				// read from the string resource ColorPalette maps the index to and parsed with
				// Color.parseColor.
				groupButton.setTextColor(ColorPalette.getContrastColor(color, getActivity()));

				int colorId = ColorPalette.getColorResId(color);
				String colorString = getString(colorId);

				applyColorFilter(iconDrawable, Color.parseColor(colorString));
				setViewBackground(iconView, iconDrawable);

				colorCursor.close();

			} else {

				groupButton.setTextColor(ColorPalette.getContrastColor(DEFAULT_COLOR, getActivity()));

				int colorId = ColorPalette.getColorResId(DEFAULT_COLOR);
				String colorString = getString(colorId);

				applyColorFilter(iconDrawable, Color.parseColor(colorString));
				setViewBackground(iconView, iconDrawable);

			}

			// Both branches set a background, because a recycled button may carry the other state
			// from a previous bind.
			if (selectedPosition == cursor.getPosition()) {

				groupButton.setBackgroundResource(DrawableIds.groupButtonSelected());

			} else {

				groupButton.setBackgroundResource(DrawableIds.groupButtonNormal());

			}

		}

		/**
		 * Wraps the inflated button layout in a new LinearLayout. If inflation throws, the failure
		 * is logged and the empty wrapper is returned.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout groupView = new LinearLayout(context);

			try {

				View.inflate(getActivity(), LayoutIds.groupButtonItem(), groupView);

			} catch (Exception ex) {

				Logger.exception("GroupListFragment", "GroupList inflate failed.", ex);

			}

			return groupView;
		}
	}

	/**
	 * Rows are either contacts or section headers, which carry _id -1 and the section's name in
	 * the name column.
	 */
	private class ContactCursorAdapter extends CursorAdapter {
		public ContactCursorAdapter(Cursor cursor) {
			super(GroupListFragment.this.getActivity(), cursor, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// no need to update while the fragment is not resumed
			if (!isResumed()) return;

			final long contactId = cursor.getLong(cursor.getColumnIndex("_id"));

			if (contactId != -1) {

				TextView name = (TextView) view.findViewById(ViewIds.contactName());
				String group_name = cursor.getString(cursor.getColumnIndex("name"));

				// An empty or null name is shown with the unknown-name string.
				if (group_name == null || group_name.length() == 0) {
					name.setText(StringIds.unknownName());
				} else {
					name.setText(group_name);
				}

				TextView extra = (TextView) view.findViewById(ViewIds.contactExtra());
				// Hidden with INVISIBLE rather than GONE, so rows keep the same height whether or
				// not they have a caption.
				String caption = contactHelper.getCaption(contactId);

				if (caption == null || caption.length() == 0) {
					extra.setVisibility(View.INVISIBLE);
				} else {
					extra.setText(caption);
					extra.setVisibility(View.VISIBLE);
				}

				ImageView iconView = (ImageView) view.findViewById(ViewIds.contactIcon());

				// The free-call icon is shown when isCursorValid accepts the free-call rows found
				// for this contact id.
				Cursor resultCursor = getActivity().getContentResolver().query(ContactHelper.FREECALL_URI, new String[] { ContactHelper.COLUMN_FREECALL }, ContactHelper.COLUMN_CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);

				if (getContactService().isCursorValid(context, resultCursor) == true) {

					iconView.setVisibility(View.VISIBLE);

				} else {

					iconView.setVisibility(View.INVISIBLE);

				}

				// Both header and contact parts are set explicitly, because a recycled view may
				// last have been bound as a header.
				TextView header = (TextView) view.findViewById(ViewIds.sectionHeader());

				header.setVisibility(View.GONE);

				LinearLayout contactLayout = (LinearLayout) view.findViewById(ViewIds.contactLayout());

				contactLayout.setVisibility(View.VISIBLE);

			} else {

				TextView name = (TextView) view.findViewById(ViewIds.sectionHeader());

				String group_name = cursor.getString(cursor.getColumnIndex("name"));

				// The section names "Number", "Other" and "Unknown" are replaced by localized
				// strings; any other name is shown as it is.
				if (group_name.equals("Number")) {

					group_name = getString(StringIds.sectionNumber());

				} else if (group_name.equals("Other")) {

					group_name = getString(StringIds.sectionOther());

				} else if (group_name.equals("Unknown")) {

					group_name = getString(StringIds.unknownName());

				}

				name.setText(group_name);

				// The header background uses the selected group's stored palette index, or
				// DEFAULT_COLOR when none is stored.
				Cursor groupCursor = getActivity().getContentResolver().query(AppContract.ContactGroups.CONTENT_URI, null, "group_id = " + selectedGroupId, null, null);

				if (groupCursor != null) {

					int colorId;

					if (groupCursor.moveToFirst()) {

						int color = groupCursor.getInt(groupCursor.getColumnIndex("color"));

						name.setTextColor(ColorPalette.getContrastColor(color, getActivity()));

						colorId = ColorPalette.getColorResId(color);

					} else {

						name.setTextColor(ColorPalette.getContrastColor(DEFAULT_COLOR, getActivity()));

						colorId = ColorPalette.getColorResId(DEFAULT_COLOR);

					}

					name.setBackgroundResource(colorId);

					groupCursor.close();

				} else {

					name.setTextColor(ColorPalette.getContrastColor(DEFAULT_COLOR, getActivity()));
					name.setBackgroundResource(ColorPalette.getColorResId(DEFAULT_COLOR));

				}

				TextView header = (TextView) view.findViewById(ViewIds.sectionHeader());
				header.setVisibility(View.VISIBLE);

				LinearLayout contactLayout = (LinearLayout) view.findViewById(ViewIds.contactLayout());
				contactLayout.setVisibility(View.GONE);

				ImageView iconView = (ImageView) view.findViewById(ViewIds.contactIcon());
				iconView.setVisibility(View.GONE);

			}

		}

		/**
		 * Disables header rows (_id -1) so they cannot be clicked or selected.
		 */
		@Override
		public boolean isEnabled(int position) {

			Cursor cursor = ((Cursor) contactAdapter.getItem(position));
			final long contactId = cursor.getLong(cursor.getColumnIndex("_id"));

			if (contactId == -1) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each row is the contact item layout inflated into a fresh LinearLayout.
			LinearLayout contactView = new LinearLayout(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(LayoutIds.contactListItem(), contactView, true);

			return contactView;
		}
	}

	/**
	 * Spinner dialog with the screen's progress message; createDialog makes it non-cancelable.
	 */
	private Dialog createProgressDialog() {

		ProgressDialog dialog = new TouchBlockingProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		String message = getString(R.string.com0402_progress);
		dialog.setMessage(message);

		return dialog;
	}

	/**
	 * Consumes every touch so the list under the spinner cannot be used before the groups are
	 * loaded.
	 */
	private class TouchBlockingProgressDialog extends ProgressDialog {
		public TouchBlockingProgressDialog(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// consume all touch events
			return true;
		}
	}

	/**
	 * Ignores ids the menu does not contain.
	 */
	private void setMenuItemVisible(Menu menu, int id, boolean visible) {

		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	/**
	 * Rows are written in a fixed order: all contacts (-1), free call (-3), system groups with a
	 * nonzero count, every non-system group, then unregistered (-2). Each entry's palette index
	 * comes from the app table, and a DEFAULT_COLOR row is inserted the first time an id is seen.
	 * Provider groups with equal title and system flag collapse into one row.
	 */
	private Cursor buildGroupCursor() {

		// One ContentValues is reused for every insert and cleared before each.
		ContentValues values = new ContentValues(2);

		MatrixCursor matrixCursor = new MatrixCursor(GROUP_COLUMNS);

		ContentResolver cr = context.getContentResolver();

		// Assign a default selected color here
		int newColor = DEFAULT_COLOR;

		Cursor allItemCursor = cr.query(AppContract.ContactGroups.CONTENT_URI, null, "group_id = -1", null, null);

		if (allItemCursor != null) {

			if (allItemCursor.moveToFirst()) {

				// We found user select a color for this button.
				newColor = allItemCursor.getInt(allItemCursor.getColumnIndex("color"));

			} else {

				// new button and first time entry to DB

				values.clear();

				values.put("group_id", -1);
				values.put("color", DEFAULT_COLOR);

				getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

				newColor = DEFAULT_COLOR;

			}

			allItemCursor.close();

		} else {

			// new button and first time entry to DB

			values.clear();

			values.put("group_id", -1);
			values.put("color", DEFAULT_COLOR);

			getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

			newColor = DEFAULT_COLOR;

		}

		// Values follow GROUP_COLUMNS: synthetic rows have no count or more_id and are flagged as
		// system.
		matrixCursor.addRow(new Object[] { -1, getString(StringIds.allContacts()), getString(StringIds.allContacts()), null, null, true, newColor });

		Cursor freeCallCursor = getActivity().getContentResolver().query(AppContract.ContactGroups.CONTENT_URI, null, "group_id = -3", null, null);

		if (freeCallCursor != null) {

			if (freeCallCursor.moveToFirst()) {

				// We found user select a color for this button.
				newColor = freeCallCursor.getInt(freeCallCursor.getColumnIndex("color"));

			} else {

				values.clear();

				values.put("group_id", -3);
				values.put("color", DEFAULT_COLOR);

				// Allocate default color and member
				getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

				newColor = DEFAULT_COLOR;

			}

			freeCallCursor.close();

		} else {

			values.clear();

			values.put("group_id", -3);
			values.put("color", DEFAULT_COLOR);

			// Allocate default color and member
			getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

			newColor = DEFAULT_COLOR;

		}

		matrixCursor.addRow(new Object[] { -3, getString(StringIds.freeCall()), getString(StringIds.freeCall()), null, null, true, newColor });

		// Without a loaded groups cursor, only the three synthetic rows are produced.
		if (loaderCursor != null) {

			if (loaderCursor.moveToFirst()) {

				ArrayList<GroupEntry> list = new ArrayList<>();

				do {

					GroupEntry e = new GroupEntry();

					e.id = loaderCursor.getLong(loaderCursor.getColumnIndex("_id"));
					e.title = loaderCursor.getString(loaderCursor.getColumnIndex("title"));

					// summ_count is the provider's per-group member count; merged entries add
					// theirs together.
					e.count = loaderCursor.getLong(loaderCursor.getColumnIndex("summ_count"));

					// Groups with a null title are skipped entirely.
					if (e.title != null) {
						e.isSystem = (!loaderCursor.isNull(loaderCursor.getColumnIndex("system_id"))) || e.title.equals(getString(StringIds.titleStarred()));

						boolean isOther = true;

						// merge groups with the same title
						for (int i = 0; i < list.size(); i++) {

							// Example: system groups 4 and 9, both titled Friends, become one
							// entry with id 4, memberIds "4,9" and the summed count. A third, 11,
							// extends it to "4,9,11".
							GroupEntry take = list.get(i);

							if ((take.isSystem == e.isSystem) && take.title.equals(e.title)) {

								if (take.memberIds == null) {

									take.memberIds = take.id + "," + e.id;

								} else {

									take.memberIds += "," + e.id;
								}

								take.count += e.count;

								isOther = false;

							}

						}

						// Only the first group of each title gets a color lookup and a list entry;
						// merged ids use the first one's color.
						if (isOther) {

							Cursor colorCursor = getActivity().getContentResolver().query(AppContract.ContactGroups.CONTENT_URI, null, "group_id = " + e.id, null, null);

							if (colorCursor != null) {

								if (colorCursor.moveToFirst()) {

									// We found user select a color for this GROUP.
									newColor = colorCursor.getInt(colorCursor.getColumnIndex("color"));

								} else {

									values.clear();

									values.put("group_id", e.id);
									values.put("color", DEFAULT_COLOR);

									// Allocate default color and member
									getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

									newColor = DEFAULT_COLOR;

								}

								e.color = newColor;

								colorCursor.close();

							} else {

								values.clear();

								values.put("group_id", e.id);
								values.put("color", DEFAULT_COLOR);

								// Allocate default color and member
								getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

								e.color = DEFAULT_COLOR;

							}

							list.add(e);

						}
					}
				} while (loaderCursor.moveToNext());

				for (int i = 0; i < list.size(); i++) {

					GroupEntry e = list.get(i);

					// System groups whose merged count is 0 get no button; non-system groups are
					// listed in the loop below regardless of count.
					if (e.isSystem && e.count != 0) {

						if (e.title.equals(getString(StringIds.titleMyContacts()))) {

							e.label = getString(StringIds.displayMyContacts());

						} else if (e.title.equals(getString(StringIds.titleFriends()))) {

							e.label = getString(StringIds.displayFriends());

						} else if (e.title.equals(getString(StringIds.titleFamily()))) {

							e.label = getString(StringIds.displayFamily());

						} else if (e.title.equals(getString(StringIds.titleCoworkers()))) {

							e.label = getString(StringIds.displayCoworkers());

						} else if (e.title.equals(getString(StringIds.titleStarred()))) {

							e.label = getString(StringIds.displayStarred());

						} else {

							e.label = e.title;
						}

						matrixCursor.addRow(new Object[] { e.id, e.title, e.label, e.count, e.memberIds, e.isSystem, e.color });

					}

				}

				for (int i = 0; i < list.size(); i++) {

					GroupEntry e = list.get(i);

					if (!e.isSystem) {
						e.label = e.title;

						matrixCursor.addRow(new Object[] { e.id, e.title, e.label, e.count, e.memberIds, e.isSystem, e.color });
					}

				}

			}

		}

		// The unregistered row goes last, which the selectedPosition calculations rely on.
		Cursor unregisteredCursor = getActivity().getContentResolver().query(AppContract.ContactGroups.CONTENT_URI, null, "group_id = -2", null, null);

		if (unregisteredCursor != null) {

			if (unregisteredCursor.moveToFirst()) {

				// We found user select a color for this button.
				newColor = unregisteredCursor.getInt(unregisteredCursor.getColumnIndex("color"));

			} else {

				values.clear();

				values.put("group_id", -2);
				values.put("color", DEFAULT_COLOR);

				// Allocate default color and member
				getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

				newColor = DEFAULT_COLOR;

			}

			unregisteredCursor.close();

		} else {

			values.clear();

			values.put("group_id", -2);
			values.put("color", DEFAULT_COLOR);

			// Allocate default color and member
			getActivity().getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);

			newColor = DEFAULT_COLOR;

		}

		matrixCursor.addRow(new Object[] { -2, getString(StringIds.unregistered()), getString(StringIds.unregistered()), null, null, true, newColor });

		return matrixCursor;
	}

	/**
	 * The group rows must be rebuilt first: the branches below read groupAdapter's new cursor for
	 * its row count and to find the selected group. Each branch reloads memberCursor, the contact
	 * list, the labels and selectedPosition for the stored selectedGroupId.
	 */
	private void resetListAdapter() {
		Logger.debug(TAG, "resetListAdapter");

		// cached contact counts may be outdated
		contactCounts.clear();

		// changeCursor closes the previous MatrixCursor.
		groupAdapter.changeCursor(buildGroupCursor());

		if (selectedGroupId == -1) {

			memberCursor = contactHelper.queryByIds(null);

			contactAdapter.changeCursor(loadContactCursor());

			selectedIsSystem = true;

			selectedTitle = getString(StringIds.allContacts());

			selectedDisplay = selectedTitle;

			selectedPosition = 0;

		} else if (selectedGroupId == -2) {

			// Same unregistered join as the button click, run again because membership may have
			// changed since the last load.
			Cursor groupCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "CAST(contact_id AS TEXT) ASC");

			selectedContactIds = new ArrayList<>();

			if (groupCursor != null) {

				if (groupCursor.moveToFirst()) {

					Cursor resultCursor = getActivity().getContentResolver().query(ContactHelper.CONTENT_URI, new String[] { ContactHelper.COLUMN_ID }, null, null, "CAST(" + ContactHelper.COLUMN_ID + " AS TEXT) ASC");

					if (resultCursor != null) {

						CursorJoiner joiner = new CursorJoiner(groupCursor, new String[] { "contact_id" }, resultCursor, new String[] { ContactHelper.COLUMN_ID });

						for (CursorJoiner.Result joinResult : joiner) {

							try {

								if (joinResult == CursorJoiner.Result.RIGHT) {

									long id = resultCursor.getLong(resultCursor.getColumnIndex(ContactHelper.COLUMN_ID));

									// add to contact list
									selectedContactIds.add(id);

								}

							} catch (Exception ex) {

							}
						}

						resultCursor.close();
					}

					memberCursor = contactHelper.queryByIds(selectedContactIds);

				} else {

					memberCursor = contactHelper.queryByIds(null);

				}

				groupCursor.close();

			} else {

				memberCursor = contactHelper.queryByIds(null);

			}

			contactAdapter.changeCursor(loadContactCursor());

			selectedIsSystem = true;

			selectedTitle = getString(StringIds.unregistered());

			selectedDisplay = selectedTitle;

			// set selected position
			selectedPosition = groupAdapter.getCursor().getCount() - 1;

			// Seeds memberCount so onPrepareMenu can decide on the add-unregistered item without
			// waiting for a count task.
			memberCount = memberCursor.getCount();

		} else if (selectedGroupId == -3) {

			ArrayList<Long> freeCallContactIds = getContactService().loadCallLogs(getActivity(), getActivity().getContentResolver().query(ContactHelper.FREECALL_URI, null, null, null, ContactHelper.COLUMN_CONTACT_ID + " ASC"));

			memberCursor = contactHelper.queryByIds(freeCallContactIds);

			contactAdapter.changeCursor(loadContactCursor());

			selectedIsSystem = true;

			selectedTitle = getString(StringIds.freeCall());

			selectedDisplay = selectedTitle;

			// set selected position
			selectedPosition = 1;

		} else {

			// Looks for the stored id among the rebuilt rows. A matching row reloads its members
			// and labels; if no row matches, the group is gone and the selection falls back to all
			// contacts.
			Cursor groupCursor = groupAdapter.getCursor();
			int position = groupCursor.getPosition();

			if (groupCursor.moveToFirst()) {

				boolean isDelete = true;

				do {

					// Merged rows are matched by the first id of more_id, other rows by _id, just
					// as the button tag is built.
					String idParms = "more_id";
					if (groupCursor.isNull(groupCursor.getColumnIndex("more_id"))) {

						idParms = "_id";

					}

					String[] splitedIds = groupCursor.getString(groupCursor.getColumnIndex(idParms)).split(",");

					// the selected group still exists
					if (selectedGroupId == Integer.parseInt(splitedIds[0])) {

						StringBuilder selection = new StringBuilder();

						for (int i = 0; i < splitedIds.length; i++) {

							selection.append("data1=" + splitedIds[i]);
							if (i != splitedIds.length - 1) {
								selection.append(" OR ");
							}
						}

						Cursor contactCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "(" + selection.toString() + ") AND mimetype=?", new String[] { "vnd.android.cursor.item/group_membership" }, "contact_id ASC");

						// valid group
						if (contactCursor != null) {

							if (contactCursor.moveToFirst()) {

								ArrayList<Long> contactsIds = new ArrayList<>();

								do {

									long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactHelper.COLUMN_CONTACT_ID));

									contactsIds.add(contactId);

								} while (contactCursor.moveToNext());

								memberCursor = contactHelper.queryByIds(contactsIds);

							} else {

								memberCursor = null;
							}

							contactAdapter.changeCursor(loadContactCursor());

							contactCursor.close();

						} else { // invalid group

							contactAdapter.changeCursor(null);
						}

						// selectedGroupId is not changed.
						selectedGroupId = Integer.parseInt(splitedIds[0]);

						Cursor summaryCursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[] { "system_id", "title" }, "_id = '" + splitedIds[0] + "'", null, null);

						if (summaryCursor != null) {

							if (summaryCursor.moveToFirst()) {

								selectedIsSystem = (!summaryCursor.isNull(summaryCursor.getColumnIndex("system_id"))) || summaryCursor.getString(summaryCursor.getColumnIndex("title")).equals(getString(StringIds.titleStarred()));

								selectedTitle = summaryCursor.getString(summaryCursor.getColumnIndex("title"));

								if (selectedIsSystem) {

									if (selectedTitle.equals(getString(StringIds.titleMyContacts()))) {

										selectedDisplay = getString(StringIds.displayMyContacts());

									} else if (selectedTitle.equals(getString(StringIds.titleFriends()))) {

										selectedDisplay = getString(StringIds.displayFriends());

									} else if (selectedTitle.equals(getString(StringIds.titleFamily()))) {

										selectedDisplay = getString(StringIds.displayFamily());

									} else if (selectedTitle.equals(getString(StringIds.titleCoworkers()))) {

										selectedDisplay = getString(StringIds.displayCoworkers());

									} else if (selectedTitle.equals(getString(StringIds.titleStarred()))) {

										selectedDisplay = getString(StringIds.displayStarred());

									} else {

										selectedDisplay = selectedTitle;

									}

								} else {

									selectedDisplay = selectedTitle;

								}

								// set selected position
								selectedPosition = groupCursor.getPosition();

							}

							summaryCursor.close();
						}

						isDelete = false;

					}

				} while (groupCursor.moveToNext());

				// No row matched, as after the group was deleted elsewhere, so all contacts is
				// selected.
				if (isDelete) {

					selectedGroupId = -1;

					memberCursor = contactHelper.queryByIds(null);

					contactAdapter.changeCursor(loadContactCursor());

					selectedIsSystem = true;

					selectedTitle = getString(StringIds.allContacts());

					selectedDisplay = selectedTitle;

					// set selected position
					selectedPosition = 0;

				}

			}

			// Puts the adapter's cursor back where the scan found it.
			groupCursor.moveToPosition(position);

		}

		groupAdapter.notifyDataSetChanged();

	}

	/**
	 * Asks contactHelper for the contacts whose ids memberCursor holds, with true as the second
	 * argument. A null result hides the list instead of showing it empty.
	 */
	private Cursor loadContactCursor() {

		Cursor cursor = contactHelper.queryContacts(ContactHelper.getIds(memberCursor), true);

		ListView menberList = ((ListView) findViewByResId(ViewIds.contactList()));
		int vis = View.VISIBLE;
		if (cursor == null) vis = View.GONE;
		menberList.setVisibility(vis);

		return cursor;

	}

	/**
	 * A missing key gives -1, so the first launch starts on all contacts.
	 */
	private void restoreLastGroup() {

		SharedPreferences prefs = getActivity().getSharedPreferences("com0402", Context.MODE_PRIVATE);

		selectedGroupId = prefs.getLong("last_selected_group", -1 // default
		);

	}

}
