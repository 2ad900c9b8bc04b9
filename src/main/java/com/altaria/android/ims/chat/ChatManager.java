package com.altaria.android.ims.chat;

import com.altaria.android.ims.chat.lib.base.ChatItemListener;

/**
 * Entry point of the app into the chat module.
 */
public final class ChatManager {
	private static final ChatManager instance = new ChatManager();

	private final ChatRoomOpener roomOpener = new ChatRoomOpener();
	private ChatItemListener itemListener;

	private ChatManager() {
	}

	public static ChatManager getInstance() {
		return instance;
	}

	public ChatRoomOpener getRoomOpener() {
		return roomOpener;
	}

	/**
	 * @return the listener told of changed records, or null when none is set
	 */
	public ChatItemListener getItemListener() {
		return itemListener;
	}
}
