package com.altaria.android.ims.chat.lib.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Chat Preference Activity.
 */
public abstract class ChatPreferenceActivity extends PreferenceActivity {
	/**
	 * Gets the lifecycle handler for this Activity.
	 * 
	 * @return chat client
	 */
	public final ChatClient getLifecycleHandler() {
		// Looked up on every call, not cached, so each callback reaches whatever client the
		// factory returns at that moment.
		return ChatClientFactory.getClient();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every override calls super first and forwards afterwards, so the client sees each state
		// only after the framework has applied it. Keep this order in every override.
		getLifecycleHandler().create(this, savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Forwarded after super.onDestroy(), so the client receives an Activity that has already
		// finished its own teardown.
		getLifecycleHandler().destroy(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		getLifecycleHandler().pause(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		getLifecycleHandler().restart(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		getLifecycleHandler().resume(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		getLifecycleHandler().saveState(this, outstate);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		getLifecycleHandler().start(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		getLifecycleHandler().stop(this);
	}
}
