package com.altaria.android.ims.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.device.ObjectCache;
import app.voip.bridge.ImsServiceLauncher;

/**
 * Base Application of the call app. It keeps the app-wide objects by integer key (the resolvers,
 * flags and pending intents that screens and services share), follows its activities through the
 * lifecycle callbacks that BaseActivity reports, and stops the IMS service on exit.
 */
public abstract class SpitzApplication extends LifecycleCallbacksSupportApplication
        implements LifecycleCallbacksSupportApplication.ActivityCallbacks {

    /** Key of the IMS service launcher. */
    private static final int IMS_SERVICE_LAUNCHER = 1;

    /** Whether the IMS service was started from this process and not stopped since. */
    private static boolean running;

    /**
     * The app-wide object kept under the key, or null. The objects live in ObjectCache, so both
     * reach the same values.
     */
    public static Object getObject(int key) {
        return ObjectCache.get(key);
    }

    public static void setObject(int key, Object value) {
        ObjectCache.put(key, value);
    }

    protected static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    /** The IMS service has been started from this process. */
    public void onStarted() {
        setRunning(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setDefaultFlags();
        addActivityCallbacks(this);
        initResolvers();
    }

    /**
     * Puts the app-wide objects in place. Subclasses add theirs after calling this.
     */
    protected void initResolvers() {
    }

    /** The flags that screens read as Boolean start false: 3 (a call is in progress), 15 (heads-up shown). */
    private static void setDefaultFlags() {
        setObject(3, Boolean.FALSE);
        setObject(15, Boolean.FALSE);
    }

    /** Returns the app-wide flags to their start values. */
    public void reset() {
        setDefaultFlags();
    }

    /** Stops the IMS service and returns the app to its start state, as on exit. */
    public void shutdown() {
        ImsServiceLauncher launcher = (ImsServiceLauncher) getObject(IMS_SERVICE_LAUNCHER);
        Intent intent = launcher.getShutdownIntent(this);
        if (intent != null) {
            launcher.startForegroundServiceCompat(this, intent);
        }
        reset();
    }

    @Override
    public void onActivityRestarted(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
