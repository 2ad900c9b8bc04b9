/*
 * Shows a device contact list and acts on the chosen contact. onViewCreated first handles three
 * special intent actions: a lookup shortcut, add contact and call contact. Each of these redirects
 * and finishes the activity. Otherwise it wires up selection handling and starts loader 0. Each
 * onLoadFinished then rebuilds the list through resetListAdapter. ContactAdapter binds rows and
 * hands contact rows to PhotoLoader, which fetches the number, photo and favorite state and posts
 * them back through mainHandler. contactCache and photoTargets are shared between binding and
 * those loaders; photoTargets lets a loader tell whether its view still shows the same contact.
 * Context and options menu items edit, delete, message, view or star the selected contact. Many
 * branches depend on ProfileRegistry account checks and on the boolean from
 * SpitzApplication.getObject(3).
 */
package app.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.ContactItemActivity;

import account.AccountResolver;
import app.call.CallingStateMonitor;
import app.call.ContactHelper;
import app.call.ObservingCursorLoader;
import app.call.resolver.CallServiceResolver;
import app.util.AppUtils;
import app.util.AsyncTaskRunner;
import app.util.CursorUtils;
import app.util.Logger;
import sip.core2.ProfileRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * One loader, id 0, drives the list; MenuProvider supplies the options menu items handled in
 * onMenuItemSelected.
 */
public class ContactListFragment extends ListFragment implements ImsActions, LoaderManager.LoaderCallbacks, MenuProvider {

    protected final static String TAG = "ContactListFragment";
    /**
     * Menu ids. CREATE_MENU groups the options menu, and CONTACT_ITEM_GROUP groups the context
     * menu; onContextItemSelected ignores any item outside that group.
     */
    protected final static int CREATE_MENU = 0;
    protected final static int ADD_CONTACT = 2;
    protected final static int SEARCH = 6;
    protected final static int DELETE_CONTACT = 5;
    protected final static int EDIT_CONTACT = 4;
    protected final static int SEND_MESSAGE = 3;
    /**
     * The item with this id toggles the starred value both ways; only its title changes with the
     * current state.
     */
    protected final static int REMOVE_FAVORITE = 7;
    protected final static int VIEW_CONTACT = 8;
    protected final static int CONTACT_ITEM_GROUP = 100;
    /**
     * Decoded in onViewCreated. It is used as the placeholder while a photo loads and as the
     * fallback when a contact has no usable photo.
     */
    protected Bitmap defaultPhoto;

    /**
     * Set only when the activity was started with the search action. It is then passed to
     * queryContacts on every list rebuild.
     */
    protected String searchQuery = null;
    /**
     * Assigned in onViewCreated from the same SpitzApplication.getObject(2) slot that
     * getCallManager reads. PhotoLoader and the message picker use it directly.
     */
    protected CallServiceResolver callManager = null;
    protected ContactAdapter adapter;
    /**
     * When 1, a list click returns the contact URI as the activity result instead of opening the
     * detail screen.
     */
    private int pickMode;
    /**
     * Consulted by the call-contact action, the context menu and the message path.
     * setPermissionChecker must supply it before those run, since isAvailable is called without a
     * null check.
     */
    private CallingStateMonitor.Availability mPermissionChecker;
    /**
     * Creates the helper lazily on first use. onViewCreated also assigns dataSource directly, so
     * later calls reuse that instance.
     */
    private ContactHelper getDataSource() {
        if (dataSource == null) {
            dataSource = new ContactHelper(getActivity());
        }
        return dataSource;
    }

    protected CallServiceResolver getCallManager() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }
    protected ContactHelper dataSource;
    /**
     * Entries keyed by contact id. PhotoLoader fills them and bindView reuses them. Separator rows
     * are never stored here, which matters because they all share id -1.
     */
    protected final HashMap<Long, ContactEntry> contactCache = new HashMap<Long, ContactEntry>();
    /**
     * Maps each (recycled) photo view to the contact id it should currently show. Writers and the
     * background reader lock on the map itself.
     */
    protected final HashMap<ImageView, Long> photoTargets = new HashMap<ImageView, Long>();
    /**
     * The three cursors are kept so onDestroyView can close them all. loaderCursor comes from the
     * loader, filterCursor from queryContacts, and listCursor is built from filterCursor.
     */
    protected Cursor loaderCursor;
    protected Cursor filterCursor;
    protected Cursor listCursor;
    /**
     * The last selected row. It tells the selection listener whether the user moved up or down.
     */
    private int lastSelectedPosition;

    /**
     * Created once per row in newView and stored as the view tag, so bindView avoids repeated
     * findViewById calls.
     */
    public class ContactViewHolder {
        public TextView nameView;
        public TextView numberView;
        public TextView typeView;
        public ImageView photoView;
        public LinearLayout containerLayout;
        public ImageView favoriteIcon;
    }

    /**
     * An id of -1 marks a separator row whose typeLabel is shown instead of contact details. A
     * photoId of 0 or -1 means no stored photo.
     */
    protected class ContactEntry {
        public long id = 0;
        public String name = null;
        public String number = null;
        public String typeLabel = null;
        public Bitmap photo = null;
        public long position = 0;
        public long photoId = 0;
        public boolean favorite = false;
    }

    /**
     * run2 does the lookups and decoding, then sends the outcome to applyResult through
     * mainHandler. A null outcome means the views must not be touched.
     */
    protected class PhotoLoader implements AsyncTaskRunner.AsyncTask {

        Context context;

        ImageView photoView;

        TextView nameView;

        protected ContactEntry entry;

        protected long contactId;

        protected ImageView favoriteIcon;

        public PhotoLoader(Context context, ImageView photoView,
                           TextView nameView, ContactEntry entry, long contactId,
                           ImageView favoriteIcon) {
            this.context = context;
            this.photoView = photoView;
            this.nameView = nameView;
            this.entry = entry;
            this.contactId = contactId;
            this.favoriteIcon = favoriteIcon;
        }

        /**
         * Reads the photo blob from the first row of a query on PHOTO_URI plus the id. It returns
         * null if the query throws, yields no cursor, has no rows or fails on read. The cursor is
         * closed on every path after a successful query.
         */
        private byte[] readPhotoBytes(long photoId) {
            Logger.debug(TAG, "getPhotoData: photoId=[" + photoId + "]");
            final Uri uri = ContentUris.withAppendedId(ContactHelper.PHOTO_URI, photoId);

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] { ContactHelper.PHOTO_COLUMN }, null, null,
                        null);
            } catch (final Exception e) {
                Logger.error(TAG, "getPhotoDataQuery:Exception = " + e);
                return null;
            }

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getBlob(0);
                }

                Logger.info(TAG, "Index 0 requested, with a size of 0");
                return null;
            } catch (final Exception e) {
                Logger.exception(TAG, "Photo load failed.", e);
                return null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Runs on the main thread. It updates views only if photoView is still mapped to this
         * contactId, because the row may have been rebound to another contact while loading. The
         * entry is cached even if the view moved, so the next bind can show it without reloading.
         */
        private void applyResult(final ContactEntry loaded) {
            if (loaded != null) {
                if (photoView != null
                        && photoTargets.get(photoView) != null
                        && contactId == photoTargets.get(photoView)) {
                    if (entry.photo != null) {
                        photoView.setImageBitmap(entry.photo);
                        // nameView is the row's number view, as passed by loadPhoto, so it
                        // receives the fetched number. An empty or null number is shown as blank.
                        if (entry.number == null || entry.number.length() == 0) {
                            nameView.setText("");
                        } else {
                            nameView.setText(entry.number);
                        }
                        updateFavoriteIcon();
                    }
                }
                contactCache.remove(entry.id);
                contactCache.put(entry.id, entry);
            }
        }

        /**
         * Every outcome of run2, including a failure, goes through here so views are only touched
         * on the main looper.
         */
        private void postResult(final ContactEntry loaded) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    applyResult(loaded);
                }
            });
        }

        /**
         * Each check either aborts with a null result or continues. Example: a view bound to
         * contact 12 is rebound to contact 30 before this runs; photoTargets then holds 30, which
         * does not match 12, so the work is skipped.
         */
        @Override
        public void run2() {
            if (photoView == null || nameView == null || entry == null) {
                postResult(null);
                return;
            }
            Long target;
            synchronized (photoTargets) {
                target = photoTargets.get(photoView);
            }
            if (target == null) {
                postResult(null);
                return;
            }
            if (contactId != target) {
                postResult(null);
                return;
            }

            // Under the isNcomFmc profile, updateFavoriteIcon dereferences favoriteIcon, so a row
            // without one is skipped here.
            if ((ProfileRegistry.isNcomFmc(AccountResolver
                    .getAccount(context)))
                    && (favoriteIcon == null)) {
                postResult(null);
                return;
            }

            // The number query runs here, off the main thread, and the result is stored on the
            // shared entry.
            entry.number = getDataSource().getPhoneNumber(entry.id);

            // Ids 0 and -1 mean there is no photo, so no query is made. When a query returns no
            // blob, the placeholder is used too.
            if ((entry.photoId == -1) || (entry.photoId == 0)) {
                entry.photo = defaultPhoto;
            } else {
                long photoId = entry.photoId;

                try {
                    byte[] photoData = readPhotoBytes(photoId);

                    if (photoData != null) {
                        entry.photo = BitmapFactory.decodeByteArray(photoData, 0,
                                photoData.length);
                    } else {
                        entry.photo = defaultPhoto;
                    }
                } catch (final Exception e) {
                    Logger.exception(TAG, "Photo load failed.", e);
                    postResult(null);
                    return;
                }
            }

            // Results are dropped once the fragment is no longer resumed, so views are not updated
            // after pause.
            if (!isResumed()) {
                postResult(null);
                return;
            }

            // Favorite state is loaded before posting, so updateFavoriteIcon on the main thread
            // only reads entry.favorite.
            loadFavoriteState();
            postResult(entry);
        }

        /**
         * Only for isNcomFmc accounts. It queries the contact's data rows with FAVORITE_PROJECTION
         * and lets callManager.isCursorValid decide the flag.
         */
        protected void loadFavoriteState() {
            if (ProfileRegistry.isNcomFmc(AccountResolver
                    .getAccount(context))) {
                Cursor cursor = context.getContentResolver().query(
                        ContactHelper.DATA_URI,
                        new String[] { ContactHelper.FAVORITE_PROJECTION },
                        ContactHelper.DATA_CONTACT_ID_COLUMN + "=?",
                        new String[] { String.valueOf(contactId) }, null);

                entry.favorite = callManager.isCursorValid(context, cursor);
            }
        }

        /**
         * Shows or hides the star from entry.favorite. This only applies under the isNcomFmc
         * profile, where newView looked up favoriteIcon.
         */
        protected void updateFavoriteIcon() {
            if (ProfileRegistry.isNcomFmc(AccountResolver
                    .getAccount(context))) {
                if (entry.favorite)
                    favoriteIcon.setVisibility(View.VISIBLE);
                else
                    favoriteIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a content observer on its cursor. Rows whose _id is -1 are separators that show a
     * type label instead of a contact.
     */
    protected class ContactAdapter extends CursorAdapter {

        public ContactAdapter(Cursor c) {
            super(getActivity(), c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * Reads _id from the row's cursor; an id of -1 disables the row so separators cannot be
         * clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            Cursor cursor = (Cursor) getListAdapter().getItem(position);
            long contactId = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            if (contactId == -1)
                return false;
            else
                return super.isEnabled(position);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout view = new LinearLayout(context);

            View.inflate(getActivity(), ResourceIds.LayoutIds.getContactItemLayout(), view);

            ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = view.findViewById(ResourceIds.ViewIds.getNameViewId());
            holder.numberView = view.findViewById(ResourceIds.ViewIds.getNumberViewId());
            holder.typeView = view.findViewById(ResourceIds.ViewIds.getTypeViewId());
            holder.photoView = view.findViewById(ResourceIds.ViewIds.getPhotoViewId());
            holder.containerLayout = view.findViewById(ResourceIds.ViewIds.getContainerViewId());

            if (ProfileRegistry.isNcomFmc(AccountResolver
                    .getAccount(context))) {
                holder.favoriteIcon = view.findViewById(ResourceIds.ViewIds.getFavoriteViewId());
            }

            view.setTag(holder);

            return view;
        }

        /**
         * Uses the application context so the background task does not hold the activity. The
         * holder's numberView is passed as the loader's nameView.
         */
        protected void loadPhoto(ContactEntry entry, ContactViewHolder holder,
                                 View view) {
            AsyncTaskRunner.execute(new PhotoLoader(getActivity()
                    .getApplicationContext(), holder.photoView, holder.numberView,
                    entry, entry.id, holder.favoriteIcon));
        }

        /**
         * Relies on favoriteIcon being non-null under the isNcomFmc profile, which newView
         * guarantees.
         */
        protected void hideFavoriteIcon(Context context, ContactViewHolder holder, View view) {
            if (ProfileRegistry.isNcomFmc(AccountResolver
                    .getAccount(context))) {
                holder.favoriteIcon.setVisibility(View.GONE);
            }
        }

        protected void bindFavoriteIcon(Context context, ContactEntry entry,
                                        ContactViewHolder holder, View view) {
            if (ProfileRegistry.isNcomFmc(AccountResolver
                    .getAccount(context))) {
                if (entry.favorite)
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                else
                    holder.favoriteIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Handles four cases: uncached contact, uncached separator, cached contact and cached
         * separator. Contact rows return early with footer dividers on. Only separator rows reach
         * the final lines, which turn dividers off.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int columnIndex = cursor.getColumnIndex("_id");

            long contactId = cursor.getLong(columnIndex);
            ContactViewHolder holder = (ContactViewHolder) view.getTag();

            ContactEntry entry = contactCache.get(contactId);

            // No cache hit means a first bind, or a separator, since separators are never cached.
            if (entry == null) {
                entry = new ContactEntry();
                entry.position = cursor.getPosition();
                entry.id = cursor.getLong(columnIndex);

                if (entry.id != -1) {
                    // Placeholder photo and blank number are set at once, so a recycled view does
                    // not show the previous contact while the loader runs.
                    entry.photoId = cursor.getInt(cursor.getColumnIndex("photoid"));

                    holder.photoView.setImageBitmap(defaultPhoto);
                    holder.numberView.setText("");
                    entry.name = cursor.getString(cursor.getColumnIndex("name"));
                    if (entry.name == null || entry.name.length() == 0) {
                        holder.nameView.setText(ResourceIds.StringIds.getUnknownLabel());
                    } else {
                        holder.nameView.setText(entry.name);
                    }

                    holder.typeView.setVisibility(View.GONE);
                    holder.containerLayout.setVisibility(View.VISIBLE);

                    hideFavoriteIcon(context, holder, view);

                    getListView().setFooterDividersEnabled(true);

                    // The view must be registered to this contact before loadPhoto starts.
                    // Otherwise run2 finds no target, or a stale one, and aborts.
                    synchronized (photoTargets) {
                        photoTargets.put(holder.photoView, contactId);
                    }

                    loadPhoto(entry, holder, view);
                    return;
                } else {
                    // The raw labels Number, Other and Unknown are swapped for localized strings.
                    // Any other label is shown as stored.
                    entry.typeLabel = cursor.getString(cursor.getColumnIndex("name"));
                    if (entry.typeLabel.equals("Number")) {
                        entry.typeLabel = getString(ResourceIds.StringIds.getNumberLabel());
                    } else if (entry.typeLabel.equals("Other")) {
                        entry.typeLabel = getString(ResourceIds.StringIds.getOtherLabel());
                    } else if (entry.typeLabel.equals("Unknown")) {
                        entry.typeLabel = getString(ResourceIds.StringIds.getUnknownLabel());
                    }
                    holder.typeView.setText(entry.typeLabel);
                    holder.typeView.setVisibility(View.VISIBLE);
                    holder.containerLayout.setVisibility(View.GONE);
                }
            } else {
                // A cached contact is drawn from stored fields. The view is still re-registered in
                // photoTargets, so a loader started for its previous contact will discard its
                // result.
                if (entry.id != -1) {
                    if (entry.name == null || entry.name.length() == 0) {
                        holder.nameView.setText(ResourceIds.StringIds.getUnknownLabel());
                    } else {
                        holder.nameView.setText(entry.name);
                    }
                    if (entry.number == null || entry.number.length() == 0) {
                        holder.numberView.setText("");
                    } else {
                        holder.numberView.setText(entry.number);
                    }

                    synchronized (photoTargets) {
                        photoTargets.put(holder.photoView, contactId);
                    }

                    // A cached photo can still be null, since decodeByteArray returns null for
                    // undecodable data, so the loader is started again.
                    if (entry.photo == null) {
                        loadPhoto(entry, holder, view);
                    } else {
                        holder.photoView.setImageBitmap(entry.photo);
                    }

                    bindFavoriteIcon(context, entry, holder, view);

                    holder.typeView.setVisibility(View.GONE);
                    holder.containerLayout.setVisibility(View.VISIBLE);

                    getListView().setFooterDividersEnabled(true);
                    return;
                } else {
                    holder.typeView.setVisibility(View.VISIBLE);
                    holder.containerLayout.setVisibility(View.GONE);
                    holder.typeView.setText(entry.typeLabel);
                }
            }

            // Only separator rows get here, because both contact branches return early.
            getListView().setHeaderDividersEnabled(false);
            getListView().setFooterDividersEnabled(false);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Created before the loader starts, so every PhotoLoader posts to a ready main-thread
        // handler.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        // Without contact permission the empty layout is used. onViewCreated likewise skips
        // starting the loader.
        return layoutInflater.inflate(
                CommonContactFragment.hasContactPermission(getActivity()) ?
                        ResourceIds.LayoutIds.getContactListLayout()
                        : ResourceIds.LayoutIds.getContactListEmptyLayout(),
                viewGroup, false);
    }

    /**
     * Special intent actions are handled first and finish the activity before any list setup. Only
     * the remaining launches build the list.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callManager = (CallServiceResolver)SpitzApplication.getObject(2);
        pickMode = 0;
        Intent intent = getActivity().getIntent();

        String action = intent.getAction();

        if (ContactHelper.LOOKUP_SHORTCUT_ACTION.equals(action)) {

            // Takes the text after the last "lookup/" and re-encodes it, keeping slashes. For
            // example, a path of /contacts/lookup/abc/12 gives abc/12, which is appended to
            // LOOKUP_URI.
            String uuidString = intent.getData().getPath();

            uuidString = uuidString.substring(uuidString
                    .lastIndexOf("lookup/") + 7);
            String lookup = Uri.encode(uuidString, "/");
            Uri contentUri = Uri.withAppendedPath(ContactHelper.LOOKUP_URI, lookup);

            Intent done = new Intent(null, contentUri, getActivity(),
                    getDetailActivityClass());
            startActivity(done);
            getActivity().finish();

            return;
        }

        if (ContactHelper.ADD_CONTACT_ACTION.equals(action)) {

            // The system insert screen opens only when the getObject(3) flag is false. For data
            // tel:5551234 the extra gets 5551234. The activity finishes in both cases.
            if (!(Boolean) SpitzApplication.getObject(3)) {
                Intent done = new Intent(Intent.ACTION_INSERT, ContactHelper.CONTACTS_URI);

                String number = intent.getData().getSchemeSpecificPart();
                done.putExtra(ContactHelper.PHONE_EXTRA, number);

                AppUtils.startActivitySafely(getContext(), done);

            }
            getActivity().finish();
            return;
        }

        if (ContactHelper.CALL_CONTACT_ACTION.equals(action)) {
            // Nothing is dialed without availability. When the flag is true, only isNcomFmcB
            // accounts act, passing the whole data string. When it is false, CallActivity takes
            // the intent data. The activity finishes on every path.
            if (mPermissionChecker.isAvailable()) {
                if ((Boolean) SpitzApplication.getObject(3)) {

                    if (ProfileRegistry.isNcomFmcB(AccountResolver
                            .getAccount(getActivity()))) {
                        String number = intent.getDataString();
                        getCallManager().onCallEnded(getActivity(), number, null, null, 0);

                    }
                } else {
                    startActivity(new Intent(
                            ImsActions.ACTION_IMS_CALL,
                            intent.getData(), getActivity(), CallActivity.class));
                }
            }

            getActivity().finish();
            return;
        }

        getListView().setOnCreateContextMenuListener(this);
        // Keeps keyboard or trackball selection off separator rows.
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                AdapterView av = (ListView) parent;

                // skip over separator rows (id -1) in the direction of movement
                if (id == -1) {
                    // For example, moving down from row 3 onto separator row 4 selects row 5;
                    // moving up from row 5 onto it selects row 3.
                    if (pos < lastSelectedPosition) {
                        av.setSelection(pos - 1);
                    } else {
                        av.setSelection(pos + 1);
                    }
                }

                // Read back after any adjustment, so the next move compares against the row
                // actually selected.
                lastSelectedPosition = av.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                AdapterView av = (ListView) parent;

                lastSelectedPosition = av.getSelectedItemPosition();
            }
        });

        // Replaces any helper created lazily by getDataSource.
        dataSource = new ContactHelper(getActivity());

        if ("android.intent.action.SEARCH".equals(action)) {
            // The cache and photo targets are cleared so entries bound under an earlier query are
            // not reused.
            searchQuery = intent.getStringExtra(SearchManager.QUERY);

            contactCache.clear();
            synchronized (photoTargets) {
                photoTargets.clear();
            }
        }

        // Decoded before the loader starts, so bindView always has a placeholder to show.
        defaultPhoto = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.getDefaultPhoto());

        if (CommonContactFragment.hasContactPermission(getActivity())) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }

        Logger.debug(TAG, "onViewCreated");
    }

    private Handler mainHandler = null;

    protected Class<? extends Activity> getDetailActivityClass() {
        return ContactItemActivity.class;
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");

        // The loader is destroyed before the cursors are closed, so no later onLoadFinished runs
        // against closed cursors.
        LoaderManager.getInstance(this).destroyLoader(0);

        contactCache.clear();
        synchronized (photoTargets) {
            photoTargets.clear();
        }

        CursorUtils.closeCursor(loaderCursor);
        CursorUtils.closeCursor(filterCursor);
        CursorUtils.closeCursor(listCursor);

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A separator row (id -1) moves the selection to the next row instead of opening anything.
        super.onListItemClick(l, v, position, id);
        Logger.verbose(TAG, "onListItemClick id:" + id);

        Uri contentUri = (id == -1) ? null : ContentUris.withAppendedId(ContactHelper.CONTACTS_URI, id);
        Logger.debug(TAG, "content uri:" + contentUri);

        if (contentUri == null) {
            getListView().setSelection(position + 1);
            return;
        }

        // In pick mode the chosen contact URI goes back to the caller, and the activity finishes.
        if (pickMode == 1) {

            getActivity().setResult(Activity.RESULT_OK,
                    new Intent().setData(contentUri));
            getActivity().finish();
        } else {

            Intent done = new Intent(null, contentUri, getActivity(),
                    getDetailActivityClass());
            startActivity(done);

            // When the getObject(3) flag is true, the list activity finishes after opening
            // details, except for isNcomFmcC and isNcomFmcB accounts.
            if ((Boolean) SpitzApplication.getObject(3)) {
                if (!(ProfileRegistry.isNcomFmcC(AccountResolver
                                .getAccount(getActivity())) || ProfileRegistry.isNcomFmcB(AccountResolver
                                .getAccount(getActivity()))
                        )) {
                    getActivity().finish();
                }

            }


        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // A menuInfo of the wrong type is logged and leaves the menu empty instead of throwing.
        final AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.warn(TAG, "bad menuInfo", e);
            return;
        }

        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {

            return;
        } else {
            // A menu is built only when the getObject(3) flag is false or the account is
            // isNcomFmcC or isNcomFmcB. Separator rows (id -1) get none.
            if (!((Boolean) SpitzApplication.getObject(3)) || ProfileRegistry.isNcomFmcC(AccountResolver.getAccount(getActivity())) || ProfileRegistry
                    .isNcomFmcB(AccountResolver.getAccount(getActivity()))) {

                long contactId = cursor.getLong(cursor
                        .getColumnIndex(ContactHelper.CONTACT_ID_COLUMN));

                if (contactId != -1) {
                    String name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    menu.setHeaderTitle(name);

                    String primaryNumber = getDataSource().getPhoneNumber(
                            cursor.getLong(cursor.getColumnIndex(ContactHelper.CONTACT_ID_COLUMN))
                    );

                    // For isNcomFmc accounts the menu offers view, message (only with a number)
                    // and edit (except for isNcomFmcC). Otherwise it offers message (only when
                    // available and a number exists), edit, delete, and a favorite item titled
                    // from the starred column.
                    if (ProfileRegistry.isNcomFmc(AccountResolver
                            .getAccount(getActivity()))) {
                        menu.add(CONTACT_ITEM_GROUP, VIEW_CONTACT, 0,
                                ResourceIds.StringIds.getViewContact());

                        if (primaryNumber != null && primaryNumber.length() != 0) {
                            menu.add(CONTACT_ITEM_GROUP, SEND_MESSAGE, 0,
                                    ResourceIds.StringIds.getSendMessage());
                        }

                        if (!ProfileRegistry.isNcomFmcC(AccountResolver.getAccount(getActivity()))) {
                            menu.add(CONTACT_ITEM_GROUP, EDIT_CONTACT, 0,
                                    ResourceIds.StringIds.getEditContact());
                        }

                    } else {
                        if (mPermissionChecker.isAvailable()) {
                            if (primaryNumber != null && primaryNumber.length() != 0) {
                                menu.add(CONTACT_ITEM_GROUP, SEND_MESSAGE, 0, ResourceIds.StringIds.getSendMessage());
                            }
                        }

                        menu.add(CONTACT_ITEM_GROUP, EDIT_CONTACT, 0,
                                ResourceIds.StringIds.getEditContact());
                        menu.add(CONTACT_ITEM_GROUP, DELETE_CONTACT, 0,
                                ResourceIds.StringIds.getDeleteContact());

                        menu.add(CONTACT_ITEM_GROUP, REMOVE_FAVORITE, 0,
                                cursor.getInt(cursor.getColumnIndex("starred")) == 0 ? ResourceIds.StringIds.getAddFavorite()
                                        : ResourceIds.StringIds.getRemoveFavorite());
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.verbose(TAG, "onContextItemSelected id: " + item.getItemId()
                + " group: " + item.getGroupId());
        // Items from other groups are left for other handlers by returning false.
        if (item.getGroupId() != CONTACT_ITEM_GROUP) {
            return false;
        }

        getActivity().getIntent();
        final AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.warn(TAG, "bad menuInfo", e);
            return false;
        }

        // Built from the row id before the switch. The edit and delete cases use it as the target.
        final Uri contentUri = ContentUris.withAppendedId(ContactHelper.CONTACTS_URI, info.id);
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {

            return false;
        }

        switch (item.getItemId()) {
            case EDIT_CONTACT:
                Intent editContact = new Intent(Intent.ACTION_EDIT, contentUri);

                AppUtils.startActivitySafely(getContext(), editContact);

                return true;
            // Nothing is deleted until the positive button is pressed. The negative button only
            // dismisses the dialog.
            case DELETE_CONTACT:
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
                deleteDialog.setIcon(android.R.drawable.ic_dialog_alert);
                deleteDialog.setTitle(ResourceIds.StringIds.getDeleteTitle());
                deleteDialog.setMessage(ResourceIds.StringIds.getDeleteMessage());
                deleteDialog.setPositiveButton(
                        ResourceIds.StringIds.getDeleteConfirm(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().getContentResolver().delete(
                                        contentUri, null, null);
                            }
                        });

                deleteDialog.setNegativeButton(
                        ResourceIds.StringIds.getCancelLabel(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                deleteDialog.show();

                return true;
            case SEND_MESSAGE:

                if (ProfileRegistry.isNcomFmc(AccountResolver
                        .getAccount(getActivity()))) {
                    final String contactId = cursor.getString(cursor
                            .getColumnIndex(ContactHelper.CONTACT_ID_COLUMN));
                    final String name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    final String[] numbers;
                    final String[] types;
                    final long[] ids;
                    // The row cursor is replaced by the contact's numbers cursor. The close after
                    // the branches therefore closes the numbers cursor, not the adapter's cursor.
                    cursor = getDataSource().queryNumbers(contactId);

                    if (cursor == null) {
                        return true;
                    }
                    // The arrays are sized by count and filled by cursor position. The dialog
                    // callbacks read the arrays, not the cursor, so closing the cursor after show
                    // is harmless.
                    final String[] displayStrings = new String[cursor.getCount()];
                    numbers = new String[cursor.getCount()];
                    types = new String[cursor.getCount()];
                    ids = new long[cursor.getCount()];
                    if (cursor.moveToFirst()) {
                        do {
                            final String number = cursor.getString(cursor.getColumnIndex("number"));
                            final int outerPos = cursor.getPosition();
                            final long numberId = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String typeString = cursor.getString(cursor.getColumnIndex("typestring"));
                            // Each display string is two lines: the type formatted through the
                            // resource pattern, then the number.
                            String displayValue = MessageFormat.format(
                                    getString(ResourceIds.StringIds.getTypeLabelFormat()), typeString);

                            final StringWriter sw = new StringWriter();
                            final PrintWriter pw = new PrintWriter(sw);
                            pw.println(displayValue);
                            pw.print(number);
                            displayStrings[outerPos] = sw
                                    .toString();
                            numbers[outerPos] = number;
                            types[outerPos] = typeString;
                            ids[outerPos] = numberId;
                        } while (cursor.moveToNext());

                        // One number is used directly. With several, a picker opens and
                        // callManager gets the chosen number, name, type and data id. No numbers
                        // means moveToFirst fails and nothing happens.
                        if (cursor.getCount() != 1) {
                            final AlertDialog.Builder phonePickerDialog = new AlertDialog.Builder(
                                    getActivity());
                            phonePickerDialog.setTitle(getString(ResourceIds.StringIds
                                    .getChooseNumberTitle()));
                            phonePickerDialog.setItems(displayStrings,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            callManager.onCallEnded(
                                                    getActivity(), numbers[which], name,
                                                    types[which], ids[which]);
                                        }
                                    });

                            phonePickerDialog.show();
                        } else {
                            callManager.onCallEnded(getActivity(),
                                    numbers[0], name, types[0], ids[0]);
                        }
                    }

                } else {
                    // Without availability the action is dropped. The list cursor is not closed on
                    // this return, because cursor has not been replaced yet.
                    if (!mPermissionChecker.isAvailable()) {
                        return true;
                    }
                    final String contactId = cursor.getString(cursor.getColumnIndex
                            (ContactHelper.CONTACT_ID_COLUMN));
                    final String[] numbers;
                    cursor = getDataSource().queryNumbers(contactId);

                    if (cursor == null) {
                        return true;
                    }
                    final String[] displayStrings = new String[cursor.getCount()];
                    numbers = new String[cursor.getCount()];
                    if (cursor.moveToFirst()) {
                        do {
                            final String number = cursor.getString(cursor.getColumnIndex
                                    ("number"));
                            final int outerPos = cursor.getPosition();
                            String displayValue = cursor.getString(cursor.getColumnIndex
                                    ("typestring"));
                            displayValue = MessageFormat.format(
                                    getString(ResourceIds.StringIds.getTypeLabelFormat()), displayValue);

                            final StringWriter sw = new StringWriter();
                            final PrintWriter pw = new PrintWriter(sw);
                            pw.println(displayValue);
                            pw.print(number);
                            displayStrings[outerPos] = sw
                                    .toString();
                            numbers[outerPos] = number;
                        } while (cursor.moveToNext());

                        if (cursor.getCount() != 1) {
                            final AlertDialog.Builder phonePickerDialog = new AlertDialog.Builder(
                                    getActivity());
                            phonePickerDialog.setTitle(getString(ResourceIds.StringIds
                                    .getChooseNumberTitle()));
                            phonePickerDialog.setItems(displayStrings,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String number = numbers[which];

                                            // When the getObject(3) flag is true, only the number
                                            // goes to onCallEnded. When it is false, a dial URI is
                                            // built and CallActivity starts with ACTION_IMS_CALL.
                                            if ((Boolean) SpitzApplication.getObject(3)) {
                                                getCallManager()
                                                        .onCallEnded(getActivity(), number, null, null, 0);
                                            } else {
                                                Uri to = getCallManager().buildDialUri(number,
                                                        getActivity());

                                                startActivity(new Intent(
                                                        ImsActions.ACTION_IMS_CALL,
                                                        to, getActivity(), CallActivity.class));
                                            }
                                        }
                                    });

                            phonePickerDialog.show();
                        } else {
                            final String number = numbers[0];

                            if ((Boolean) SpitzApplication.getObject(3)) {
                                getCallManager().onCallEnded(getActivity(), number, null, null, 0);

                            } else {
                                Uri to = getCallManager().buildDialUri(number,
                                        getActivity());

                                startActivity(new Intent(
                                        ImsActions.ACTION_IMS_CALL, to,
                                        getActivity(), CallActivity.class));
                            }
                        }
                    }
                }

                CursorUtils.closeCursor(cursor);

                return true;
            case VIEW_CONTACT:
                // Mirrors onListItemClick. It returns true for a separator or when the activity
                // finished, and false after only opening details.
                final Uri viewContactUri = info.id == -1 ? null : ContentUris.withAppendedId(
                        ContactHelper.CONTACTS_URI, info.id);
                Logger.debug(TAG, "content uri:" + viewContactUri);

                if (viewContactUri == null) {
                    getListView().setSelection(info.position + 1);
                    return true;
                }

                startActivity(new Intent(null, viewContactUri, getActivity(),
                        getDetailActivityClass()));

                if ((Boolean) SpitzApplication.getObject(3)) {
                    if (!(ProfileRegistry.isNcomFmcC(AccountResolver
                                    .getAccount(getActivity())))) {
                        getActivity().finish();
                        return true;
                    }

                }


                return false;
            case REMOVE_FAVORITE:
                ContentValues contentValues = new ContentValues(1);

                // Toggles the starred column: 0 becomes 1, and any other value becomes 0.
                contentValues
                        .put(ContactHelper.STARRED_COLUMN,
                                cursor.getInt(cursor
                                        .getColumnIndex("starred")) == 0 ? 1
                                        : 0);

                // Uses the value in column 0 of the row as the contact id.
                Uri contactUri = ContentUris.withAppendedId(ContactHelper.CONTACTS_URI,
                        cursor.getInt(0));

                getActivity().getContentResolver().update(contactUri,
                        contentValues, null, null);

                return true;
            default:
                return false;
        }
    }

    /**
     * Overridable: turns the filtered contacts into the cursor the adapter shows.
     */
    protected Cursor createListCursor() {
        return getDataSource().createListCursor(ContactHelper.toEntries(filterCursor), true);
    }

    /**
     * Clears the cache and view targets first, because ids and positions in the new cursor may
     * differ from the old ones.
     */
    protected void resetListAdapter() {
        Logger.debug(TAG, "resetListAdapter");

        contactCache.clear();
        synchronized (photoTargets) {
            photoTargets.clear();
        }

        filterCursor = getDataSource().queryContacts(null, searchQuery);

        listCursor = createListCursor();

        if (listCursor != null) {
            if (adapter == null) {
                adapter = new ContactAdapter(listCursor);
                setListAdapter(adapter);
            } else {
                // CursorAdapter.changeCursor closes the previous cursor. A null list cursor gives
                // an empty list but keeps the adapter.
                adapter.changeCursor(listCursor);
            }
        } else {
            if (adapter != null) {
                adapter.changeCursor(null);
            }
        }

    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        Logger.info(TAG, "onCreateLoader");

        // The loaded cursor is only stored in loaderCursor. The rows shown come from the separate
        // query in resetListAdapter, so each load acts as a refresh trigger.
        return new ObservingCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Logger.info(TAG, "loadInBackground");

                Cursor cursor = getActivity().getContentResolver().query(
                        ContactHelper.CONTACTS_URI, null, null, null, null);

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        Logger.info(TAG, "onLoadFinished");

        // The old cursor is closed unless the loader redelivered the same object, which would
        // still be in use.
        if (data == null || !data.equals(loaderCursor)) {
            CursorUtils.closeCursor(loaderCursor);
        }
        loaderCursor = (Cursor) data;
        resetListAdapter();
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Only logs. loaderCursor and the adapter are left for onDestroyView to release.
        Logger.info(TAG, "onLoaderReset");
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // The add and search items exist only when SpitzApplication.getObject(3) is false. Their ids must
        // match the cases in onMenuItemSelected.
        if (!(Boolean) SpitzApplication.getObject(3)) {
            menu.add(CREATE_MENU, ADD_CONTACT, 1, getString(ResourceIds.StringIds.getAddContactLabel())).setIcon(
                    android.R.drawable.ic_menu_add);
            menu.add(CREATE_MENU, SEARCH, 1, getString(ResourceIds.StringIds.getSearchLabel())).setIcon(
                    android.R.drawable.ic_menu_search);
        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        // Add opens the system insert screen. Search opens the activity's search UI. Other ids
        // return false so other providers can handle them.
        switch (item.getItemId()) {
            case ADD_CONTACT:
                Intent addContact = new Intent(Intent.ACTION_INSERT, ContactHelper.CONTACTS_URI);

                AppUtils.startActivitySafely(getContext(), addContact);

                return true;
            case SEARCH:
                getActivity()
                        .startSearch(null, false, null, false);

                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Must be called before any path that checks availability, since those paths call isAvailable
     * on this field directly.
     */
    public void setPermissionChecker(CallingStateMonitor.Availability mPermissionChecker) {
        this.mPermissionChecker = mPermissionChecker;
    }
}
