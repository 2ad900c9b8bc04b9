/*
 * An Application that keeps its own lists of activity and fragment lifecycle listeners and passes
 * each event on to them. Activities of the LifecycleCallbacksSupport family call the
 * package-private dispatch methods from their lifecycle overrides. Each list is guarded by
 * synchronizing on the list itself; dispatch copies the list to an array under that lock, then
 * calls listeners outside it in registration order. A listener can therefore add or remove
 * listeners during an event without a ConcurrentModificationException, and the change applies from
 * the next event.
 */
package com.altaria.android.ims.call;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class LifecycleCallbacksSupportApplication extends Application {
    /**
     * Receives one call per activity lifecycle step from the dispatchActivity methods, including a
     * restart step.
     */
    public interface ActivityCallbacks {
        void onActivityRestarted(Activity activity);

        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityDestroyed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityStarted(Activity activity);

        void onActivityStopped(Activity activity);
    }

    /**
     * Receives fragment lifecycle events from the dispatchFragment methods; this set has no
     * restart step.
     */
    public interface FragmentCallbacks {
        void onFragmentCreated(Fragment fragment, Bundle savedInstanceState);

        void onFragmentStarted(Fragment fragment);

        void onFragmentResumed(Fragment fragment);

        void onFragmentPaused(Fragment fragment);

        void onFragmentStopped(Fragment fragment);

        void onFragmentSaveInstanceState(Fragment fragment, Bundle outState);

        void onFragmentDestroyed(Fragment fragment);
    }

    /**
     * The lists allow duplicates: a listener added twice gets each event twice, and one remove
     * drops only one entry.
     */
    private ArrayList<ActivityCallbacks> activityCallbacks = new ArrayList<>();
    private ArrayList<FragmentCallbacks> fragmentCallbacks = new ArrayList<>();

    /**
     * Returns null rather than an empty array when nothing is registered, and each dispatch method
     * checks for that and returns early; the array is a copy, so later list changes do not affect
     * a dispatch in progress.
     */
    private Object[] getActivityCallbacksSnapshot() {
        synchronized (activityCallbacks) {
            if (activityCallbacks.size() <= 0) {
                return null;
            }
            return activityCallbacks.toArray();
        }
    }

    private Object[] getFragmentCallbacksSnapshot() {
        synchronized (fragmentCallbacks) {
            if (fragmentCallbacks.size() <= 0) {
                return null;
            }
            return fragmentCallbacks.toArray();
        }
    }

    /**
     * There is no null check, so a null listener is stored, and every later dispatch throws
     * NullPointerException when it reaches it.
     */
    public void addActivityCallbacks(ActivityCallbacks callback) {
        synchronized (activityCallbacks) {
            activityCallbacks.add(callback);
        }
    }

    public void addFragmentCallbacks(FragmentCallbacks callback) {
        synchronized (fragmentCallbacks) {
            fragmentCallbacks.add(callback);
        }
    }

    /**
     * Removes the first entry equal to the listener; removing one that was never added changes
     * nothing.
     */
    public void removeActivityCallbacks(ActivityCallbacks callback) {
        synchronized (activityCallbacks) {
            activityCallbacks.remove(callback);
        }
    }

    public void removeFragmentCallbacks(FragmentCallbacks callback) {
        synchronized (fragmentCallbacks) {
            fragmentCallbacks.remove(callback);
        }
    }

    /**
     * Listeners run on the caller's thread; an exception from one stops delivery to the rest and
     * propagates into the activity's onCreate.
     */
    void dispatchActivityCreated(Activity a, Bundle savedInstanceState) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityCreated(a, savedInstanceState);
        }
    }

    void dispatchActivityDestroyed(Activity a) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityDestroyed(a);
        }
    }

    void dispatchActivityPaused(Activity a) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityPaused(a);
        }
    }

    void dispatchActivityRestarted(Activity a) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityRestarted(a);
        }
    }

    void dispatchActivityResumed(Activity a) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityResumed(a);
        }
    }

    /**
     * The Bundle is the outState being saved, so listeners can add entries to it before it is
     * stored.
     */
    void dispatchActivitySaveInstanceState(Activity a, Bundle savedInstanceState) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivitySaveInstanceState(a, savedInstanceState);
        }
    }

    void dispatchActivityStarted(Activity a) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityStarted(a);
        }
    }

    void dispatchActivityStopped(Activity a) {
        Object[] callbacks = getActivityCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((ActivityCallbacks) callbacks[i]).onActivityStopped(a);
        }
    }

    /**
     * Same copy-then-call pattern as the activity methods, over the fragment list.
     */
    void dispatchFragmentCreated(Fragment f, Bundle savedInstanceState) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentCreated(f, savedInstanceState);
        }
    }

    void dispatchFragmentStopped(Fragment f) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentStopped(f);
        }
    }

    void dispatchFragmentStarted(Fragment f) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentStarted(f);
        }
    }

    void dispatchFragmentDestroyed(Fragment f) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentDestroyed(f);
        }
    }

    void dispatchFragmentSaveInstanceState(Fragment f, Bundle savedInstanceState) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentSaveInstanceState(f, savedInstanceState);
        }
    }

    void dispatchFragmentResumed(Fragment f) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentResumed(f);
        }
    }

    void dispatchFragmentPaused(Fragment f) {
        Object[] callbacks = getFragmentCallbacksSnapshot();
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length; i++) {
            ((FragmentCallbacks) callbacks[i]).onFragmentPaused(f);
        }
    }
}
