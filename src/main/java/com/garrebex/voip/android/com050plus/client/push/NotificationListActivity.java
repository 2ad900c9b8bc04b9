/*
 * Activity that shows the push notification history and opens an item's details when it is chosen.
 * The list callbacks hand over the summary Articles. Each selection starts an ArticleLoader whose
 * id is the list position. Its result replaces that entry and is posted to a main-thread handler.
 * The handler dismisses the wait dialog and then shows either an alert, a confirm dialog whose OK
 * opens the article link, an HTML page in WebViewActivity, or an error detail dialog. On the first
 * load, the first item's details are fetched automatically. Loader ids are tracked and destroyed
 * when the content changes, so stale results are not re-delivered.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.article.Article;
import app.article.ArticleLoader;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.com050plus.setting.WebViewActivity;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;

import app.util.AppUtils;
import app.util.Logger;

import app.call.ConfirmDialogFragment;
import app.call.ProgressDialogFragment;

import oss.DetailDialogFragment;
import oss.OssUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Notifications (history of push notification).
 *
 */
public class NotificationListActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Article>, DialogInterface.OnClickListener,
        NotificationListFragment.ItemClickListener, NotificationListFragment.ContentChangeListener,
        NotificationListFragment.LoadResultListener {

    private static final String TAG = NotificationListActivity.class.getSimpleName();

    /**
     * Articles in list order, where an index equals a loader id. onNotificationsLoaded replaces
     * the whole list and onLoadFinished replaces single entries.
     */
    private List<Article> notifications = new ArrayList<>();
    /**
     * Main-looper handler. what=1 carries in arg1 the index of a loaded item to show. what=2
     * carries in arg1 the index whose detail load should start. Posting runs the work on a later
     * main-thread turn instead of inside the loader or list callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleContentLoaded(msg.arg1);
                    break;
                case 2:
                    // Get detail article of first item.
                    initLoaderById(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Last item shown. onClick reads its type and link, so it is set before any confirm dialog can
     * be answered.
     */
    private Article currentItem;
    /**
     * Loader ids created since the last content change. Being a set, repeated clicks on one
     * position record that id once.
     */
    private Set<Integer> pendingLoaderIds = new HashSet<>();
    /**
     * True from onCreate until the first non-empty list arrives, so only that first load
     * auto-opens item 0.
     */
    private boolean initializing = false;


    private void dismissWaitDialog() {
        //Dismiss wait dialog (if showing).
        DialogFragment fragment =
                (ProgressDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(ProgressDialogFragment.TAG);
        // No progress fragment under the tag means no wait dialog is showing, and nothing is done.
        if (fragment != null) {
            fragment.onDismiss(fragment.getDialog());
        }

    }

    /**
     * @return true if CallActivity is active (or test call active)
     */
    private boolean shouldFinishForActiveCall() {
        String msg;

        boolean isSipProcedureExecuting = (Boolean) SpitzApplication.getObject(3);
        // The checks run in this order, and the first match supplies the log text. Any match means
        // the list screen should close.
        if (isSipProcedureExecuting) {
            msg = "CallActivity is active";

        } else if (TestCallActivity.isActive) {
            msg = "TestCallActivity is active";

        } else if (NonMemberTestCallActivity.isActive) {
            msg = "NonMemberTestCallActivity is active";

        } else if (OssUtil.isActiveOssScreen(this)) {
            msg = "OssActivity is active";

        } else {
            return false;
        }

        Logger.info(TAG, msg);
        return true;
    }

    /**
     * After read the detail content, open confirm dialog.
     *
     */
    private void handleContentLoaded(int id) {
        Logger.debug(TAG, "onContentLoadFinish: id=[" + id + "]");

        dismissWaitDialog();

        // id is both the loader id and the list index. onLoadFinished stored the loaded article
        // there before posting this message.
        Article item = notifications.get(id);
        currentItem = item;

        if(item.getError() == null) {
            openNotification(item);
        } else {

            //Destroy loader. Otherwise, loaded data is reused.
            LoaderManager.getInstance(this).destroyLoader(id);

            // Turns the article's error into user text using the WNS error table. It is shown in a
            // detail dialog without a title.
            String message = PushNotifyHelper.ServiceErrorMessages.WNS.getErrorMessage(getApplicationContext(), item.getError());

            showDetailDialog(null, message);
        }
    }

    private void initLoaderById(int id) {
        Bundle args = null;
        // initLoader reuses an existing loader with the same id and re-delivers its last result.
        // That is why the error and content-change paths destroy loaders.
        LoaderManager.getInstance(this).initLoader(id, args, this);
    }

    /**
     * Show confirm dialog.
     *
     * @param title     Dialog title
     * @param message   Dialog message
     * @param isConfirm If true, show [OK] [CANCEL] button.
     */
    private void showAlertDialog(String title, String message, boolean isConfirm) {
        // A null negative label asks for an OK-only dialog. Type 2 items pass true and get OK and
        // Cancel.
        String negative = isConfirm ? getString(R.string.common_cancel) : null;

        DialogFragment dialog = ConfirmDialogFragment.newInstance(this,
                title, message, true, getString(R.string.common_ok),
                negative,
                null);
        dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    private void openNotification(Article item) {
        String title;//Used by Alert or WebView.
        String message;
        boolean isConfirm;//Show ok/cancel
        //show confirm
        switch (item.getType()) {
            case 1:
                //no confirm
                title = item.getTitle();
                message = item.getInfoDefault();
                isConfirm = false;
                showAlertDialog(title, message, isConfirm);
                break;
            case 2:
                //Show dialog
                //If ok, onClick() opens web browser.
                title = item.getTitle();
                message = item.getInfoDefault();
                isConfirm = true;
                showAlertDialog(title, message, isConfirm);
                break;
            case 3:
                //show html by WebView.
                Intent intent = new Intent(NotificationListActivity.this, WebViewActivity.class);
                intent.putExtra("target_url_title", item.getTitle());
                // The article's info text is sent as static HTML content, not as a URL to load.
                intent.putExtra("static_html", item.getInfoDefault());
                startActivity(intent);
                break;
        }

    }

    /**
     * Shows a {@link DetailDialogFragment}.
     *
     * @param title   Dialog title
     * @param message Dialog message
     */
    private void showDetailDialog(String title, String message) {
        DialogFragment dialog = DetailDialogFragment.newInstance(this, title, message);
        dialog.show(getSupportFragmentManager(), DetailDialogFragment.TAG);
    }

    private void showWaitDialog() {
        DialogFragment dialog =
                ProgressDialogFragment
                        .newInstance(getString(R.string.com0000_common_wait), false
                        );
        dialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }

    /* (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Article> loader, Article data) {
        Logger.debug(TAG, "onLoadFinished: " + data.toString());

        // The loader id must be a valid index of notifications. The full article replaces the
        // summary at that position, e.g. loader 2 overwrites notifications[2].
        notifications.set(loader.getId(), data);

        // arg1 carries the index. The handler later calls handleContentLoaded(2) for the example
        // above.
        Message msg = handler.obtainMessage(1, loader.getId(), 0);
        handler.sendMessage(msg);
    }

    @Override
    public void onItemClick2(int position) {
        Bundle args = null;
        // The position becomes the loader id. Clicking a position whose loader still exists skips
        // onCreateLoader, so no wait dialog appears, and the cached article is delivered again.
        LoaderManager.getInstance(this).initLoader(position, args, this);
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        Logger.debug(TAG, "onClick: which=[" + which + "]");
        // Only the positive button on a type-2 item that has a link opens a browser. Other buttons
        // and item types do nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE &&
                currentItem.getType() == 2 &&
                currentItem.getLinkDefault() != null) {
            // Open default browser.
            Uri webpage = Uri.parse(currentItem.getLinkDefault());
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // NEW_TASK starts the browser in its own task, separate from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtils.startActivitySafely(this, intent);
        }
    }

    @Override
    public void onContentChanged() {
        Logger.debug(TAG, "onContentChanged.");
        // Destroy loader. Otherwise, cached data is reused.
        for (int id : pendingLoaderIds) {
            LoaderManager.getInstance(this).destroyLoader(id);
        }
        // Emptied so that later clicks create fresh loaders, which register their ids again.
        pendingLoaderIds.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate.");
        // Returning before setContentView means the list layout is never inflated and nothing
        // loads.
        if (shouldFinishForActiveCall()) {
            finish();
            return;
        }
        // Set before the layout is inflated, so the list's first result can trigger the auto-open
        // of item 0.
        initializing = true;

        // Inflating the layout is what brings up the list, whose callbacks feed
        // onNotificationsLoaded and the click handlers.
        setContentView(R.layout.com0614);

        // Cancel foreground notification (if exists).
        PushNotifyHelper.cancelNotification(this);
    }

    @Override
    public Loader<Article> onCreateLoader(int id, Bundle args) {
        Logger.debug(TAG, "onCreateLoader: id=[" + id + "]");
        // Recorded so onContentChanged can destroy it. Only new ids reach this method, since
        // initLoader reuses existing ones.
        pendingLoaderIds.add(id);

        // Dismissed again in handleContentLoaded once the article arrives.
        showWaitDialog();

        // Needs the summary list already loaded, with an entry at this index.
        String articleNumber = notifications.get(id).getArticleNumber();
        Loader<Article> loader = new ArticleLoader(this, articleNumber);
        return loader;
    }

    @Override
    protected void onDestroy() {
        // Cancel foreground notification (if exists).
        PushNotifyHelper.cancelNotification(this);

        Logger.debug(TAG, "onDestroy.");
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<Article> loader) {
        Logger.debug(TAG, "onLoaderReset: id=[" + loader.getId() + "]");
    }

    @Override
    protected void onPause() {
        // When this screen is closing, MainActivity is started so the user lands back in the app's
        // main screen.
        if (isFinishing()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
        super.onPause();
    }

    @Override
    public void onNotificationsLoaded(List<Article> items) {
        Logger.debug(TAG, "onLoadFinished: init=[" + initializing + "]");

        // Replaced on every load, even after initialization, so later indexes match the refreshed
        // list.
        notifications = items;

        if (initializing) {
            // An empty first result leaves initializing true, so the first non-empty reload still
            // auto-opens item 0.
            if (items.size() > 0) {
                initializing = false;
                //Initialize first item.
                Message msg = handler.obtainMessage(2, 0, 0);
                handler.sendMessage(msg);
            }
        }
    }

}
