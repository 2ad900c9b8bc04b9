/*
 * A FragmentActivity that reports each of its eight lifecycle steps to the application's activity
 * listeners, each time after calling the platform implementation. getLifecycleApplication casts
 * the application, so the app must be a LifecycleCallbacksSupportApplication or the first reported
 * step fails with ClassCastException.
 */
package com.altaria.android.ims.call;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class LifecycleCallbacksSupportFragmentActivity extends FragmentActivity {
    public final LifecycleCallbacksSupportApplication getLifecycleApplication() {
        return (LifecycleCallbacksSupportApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners receive onCreate's Bundle as is, which is null when there is no saved state.
        getLifecycleApplication().dispatchActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycleApplication().dispatchActivityDestroyed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getLifecycleApplication().dispatchActivityPaused(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getLifecycleApplication().dispatchActivityRestarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLifecycleApplication().dispatchActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded after the platform has written its own state into outState, so listeners can
        // add to the same Bundle.
        getLifecycleApplication().dispatchActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getLifecycleApplication().dispatchActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getLifecycleApplication().dispatchActivityStopped(this);
    }
}
