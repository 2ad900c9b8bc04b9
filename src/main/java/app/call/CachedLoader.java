/*
 * Keeps the last delivered result so that a restarted loader hands it back at once, and reloads in
 * the background only when nothing is cached or a content change was flagged.
 */
package app.call;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class CachedLoader<D> extends AsyncTaskLoader<D> {
    D result;

    public CachedLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) return;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // A null result counts as nothing cached, so a load that yields null runs again on every
        // start.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
