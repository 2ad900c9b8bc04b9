/*
 * Fragment that lists push notification history from a CursorLoader on the notifications table,
 * newest first by _id. When the cursor arrives, it turns each row into an Article and builds title
 * and date rows for a SimpleAdapter. It then dismisses the wait dialog started in onCreateLoader
 * and passes the Article list to the host. onAttach picks up host callbacks for each interface the
 * context implements. Row clicks report the position, which matches the index in the list passed
 * on. Cursor content changes are forwarded so the host can drop its cached loaders.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.article.Article;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.provider.ArticleStore;
import com.garrebex.voip.android.com050plus.provider.PushContract;

import app.util.Logger;

import app.call.CallLabelLookup;
import app.call.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationListFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>
 {

    private static final String TAG = NotificationListFragment.class.getSimpleName();

     public interface ItemClickListener {
        /**
         * Gets the clicked row position, which is also the index into the list passed to
         * onNotificationsLoaded.
         */
        void onItemClick2(int position);
    }

    public interface ContentChangeListener {
        /**
         * Called from the loader's content observer before the reload delivers new rows.
         */
        void onContentChanged();
    }

    public interface LoadResultListener {
        /**
         * Gets the Articles in display order each time the cursor is delivered, including an empty
         * list.
         */
        void onNotificationsLoaded(List<Article> items);
    }

    private ItemClickListener itemClickListener;
    private ContentChangeListener contentChangeListener;
    private LoadResultListener loadResultListener;



    private void dismissWaitDialog() {
        //Dismiss wait dialog (if showing).
        DialogFragment fragment =
                (ProgressDialogFragment) getChildFragmentManager()
                        .findFragmentByTag(ProgressDialogFragment.TAG);
        if (fragment != null) {
            fragment.onDismiss(fragment.getDialog());
        }

    }

    private void showWaitDialog() {
        DialogFragment dialog =
                ProgressDialogFragment
                        .newInstance(getString(R.string.com0000_common_wait), false
                        );
        // Uses the child fragment manager, so dismissWaitDialog looks it up there as well.
        dialog.show(getChildFragmentManager(), ProgressDialogFragment.TAG);
    }

    /* (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
        // The empty view and click wiring run on every delivery, even when the cursor is null.
        ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setEmptyView(getView().findViewById(android.R.id.empty));
        list.setOnItemClickListener(this);

        if (cur == null) {
            return;
        }

        List<Map<String, String>> notifyList = new ArrayList<Map<String, String>>();
        List<Article> notifications = new ArrayList<>();

        // An empty cursor fails moveToFirst and leaves both lists empty. The adapter then shows
        // the empty view and the host gets an empty list.
        if (cur.moveToFirst()) {
            do {
                Article item = ArticleStore.cursorToContents(cur);
                notifications.add(item);

                Map<String, String> map = new HashMap<String, String>();
                // Each map row and each Article are added at the same step, so row position N
                // matches notifications[N].
                map.put("title", item.getNotificationTitle(getActivity()));
                // The date value is passed through CallLabelLookup.getCallerName to get its
                // display text.
                map.put("date", CallLabelLookup.getCallerName(getActivity(), item.getDate()));
                notifyList.add(map);

            } while (cur.moveToNext());
        }

        // The keys title and date map to text1 and text2 of the item layout, in that order.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), notifyList,
                R.layout.com0614_item,
                new String[] { "title", "date" }, new int[] { android.R.id.text1,
                android.R.id.text2 });
        list.setAdapter(adapter);

        dismissWaitDialog();

        if(loadResultListener != null) {
            loadResultListener.onNotificationsLoaded(notifications);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each listener is stored only when the host implements that interface. Otherwise its
        // events are dropped by the null checks.
        if (context instanceof ItemClickListener) {
            itemClickListener = (ItemClickListener) getActivity();
        }

        if (context instanceof ContentChangeListener) {
            contentChangeListener = (ContentChangeListener) getActivity();
        }

        if (context instanceof LoadResultListener) {
            loadResultListener = (LoadResultListener) getActivity();
        }
    }

    /* (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        showWaitDialog();
        // Sorted by _id descending so the newest rows come first. The anonymous subclass also
        // passes content changes to the host.
        return new CursorLoader(getActivity(), PushContract.NotificationsTable.NOTIFICATIONS_URI,
                new String[] { //
                        "_id", //
                        "number", //
                        "title_ja",
                        "title_en",
                        "date", }, //
                null, null, "_id DESC")
        {
            @Override
            public void onContentChanged() {
                // super runs first, so the loader still does its normal reload on change.
                super.onContentChanged();

                if(contentChangeListener != null) {
                    contentChangeListener.onContentChanged();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notify_list, container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug(TAG, "onItemClick: position=[" + position + "]");

        if(itemClickListener != null) {
            itemClickListener.onItemClick2(position);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.debug(TAG, "onViewCreated");

        // Loader id 0 starts once the view exists, because onLoadFinished finds the list through
        // getView().
        LoaderManager.getInstance( this).initLoader(0, null, this);
    }
}
