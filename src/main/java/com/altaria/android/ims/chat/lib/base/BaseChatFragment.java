package com.altaria.android.ims.chat.lib.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Chat Fragment: forwards its lifecycle to the chat client like ChatActivity does, with the
 * hosting Activity.
 */
public abstract class BaseChatFragment extends Fragment {
	public final ChatClient getLifecycleHandler() {
		return ChatClientFactory.getClient();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLifecycleHandler().create(getActivity(), savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		getLifecycleHandler().start(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		getLifecycleHandler().resume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		getLifecycleHandler().pause(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		getLifecycleHandler().stop(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getLifecycleHandler().saveState(getActivity(), outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLifecycleHandler().destroy(getActivity());
	}
}
