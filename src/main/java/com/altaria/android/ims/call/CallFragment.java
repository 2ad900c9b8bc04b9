package com.altaria.android.ims.call;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Reports each lifecycle step to LifecycleCallbacksSupportApplication after the framework call, so
 * listeners see the fragment in its new state. The app's Application must be that class, or every
 * step throws ClassCastException.
 */
public class CallFragment extends Fragment {
    public final LifecycleCallbacksSupportApplication getLifecycleApplication() {
        return (LifecycleCallbacksSupportApplication) requireActivity().getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycleApplication().dispatchFragmentCreated(this, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getLifecycleApplication().dispatchFragmentStarted(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLifecycleApplication().dispatchFragmentResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getLifecycleApplication().dispatchFragmentPaused(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getLifecycleApplication().dispatchFragmentStopped(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getLifecycleApplication().dispatchFragmentSaveInstanceState(this, outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLifecycleApplication().dispatchFragmentDestroyed(this);
    }
}
