package app.call;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import app.util.CursorUtils;
import app.util.Logger;

/**
 * <p>
 * an async loader performs loading asynchronously then delivers data when the
 * background task has finished, also, when the data has been changed, data will
 * be auto refreshed.
 * </p>
 */
public abstract class ObservingCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * a debugging marker 
     */
    private boolean debug = true;

    /**
     * currently showing cursor
     */
    private Cursor cursor = null;

    /**
     * observer reference
     */
    private ChangeObserver observer = new ChangeObserver(new Handler(Looper.getMainLooper()));

    /**
     * Creates the loader.
     *
     * @param context
     *            application context to perform async task
     */
    public ObservingCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Cursor newCursor) {
        // Logging is always on, because debug is never changed.
        if (debug)
            Logger.debug("SimpleCursorLoader", "deliverResult: " + newCursor);

        // unregister previous cursor content observer before deliver cursor
        unregisterObserver(cursor);

        if (isReset()) {
            // loader is reset, ignore deliver result.
            return;
        }

        // preserve the new cursor for later use
        cursor = newCursor;
        // The observer is attached only while started. A cursor delivered while stopped is stored
        // but not observed until the next start calls deliverResult again.
        if (isStarted()) {
            registerObserver(cursor);

            // deliver the result for delivery
            super.deliverResult(newCursor);
        }
    }

    @Override
    public void onCanceled(@Nullable Cursor cancelledCurosr) {
        if (debug)
            Logger.debug("SimpleCursorLoader", "onCanceled: " + cancelledCurosr);
        if (cancelledCurosr != null) {
            // A cancelled load's cursor is never delivered, so it is closed here.
            CursorUtils.close(cancelledCurosr);
        }
    }

    /**
     * register this loader's observer to a target cursor
     *
     * @param targetCursor
     *            target cursor reference
     */
    private void registerObserver(Cursor targetCursor) {
        if (debug)
            Logger.debug("SimpleCursorLoader",
                    "registerObserver: " + (targetCursor != null));

        if (targetCursor != null) {
            targetCursor.registerContentObserver(observer);
        }
    }

    /**
     * unregister change observer from a target cursor
     *
     * @param targetCursor
     *            target cursor
     */
    private void unregisterObserver(Cursor targetCursor) {
        if (debug)
            Logger.debug("SimpleCursorLoader",
                    "unregisterObserver: " + (targetCursor != null));

        if (targetCursor != null) {
            targetCursor.unregisterContentObserver(observer);
        }
    }

    @Override
    protected void onReset() {
        if (debug)
            Logger.debug("SimpleCursorLoader", "onReset");
        // Cancels any load in progress before the cursor is released.
        onStopLoading();

        unregisterObserver(cursor);
        cursor = null;
    }

    @Override
    protected void onStartLoading() {
        if (debug)
            Logger.debug("SimpleCursorLoader", "onStartLoading");

        // start loading
        if (cursor != null) {
            // The cached cursor is delivered again at once. This also re-attaches the observer,
            // which deliverResult first removes from it.
            deliverResult(cursor);
        }
        if ((takeContentChanged() || cursor == null)) {
            // forceLoad invoke load() in background
            forceLoad();
        }

    }

    @Override
    protected void onStopLoading() {
        if (debug)
            Logger.debug("SimpleCursorLoader", "onStopLoading");

        // cancel background loading
        cancelLoad();
    }

    /**
     * A ContentObserver being notified when the contents backing the specified
     * cursor change.
     */
    protected class ChangeObserver extends ContentObserver {

        /**
         * Contructs a new observer.
         *
         * @param handler
         *            the handler
         */
        public ChangeObserver(Handler handler) {
            // With a null handler, onChange runs on the thread that sends the change notification.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (debug)
                Logger.debug("SimpleCursorLoader", "onChange: " + selfChange);

            // Reloads at once if started. Otherwise it marks the content as changed, and
            // onStartLoading checks that mark through takeContentChanged.
            onContentChanged();
        }
    }

}
