package com.altaria.android.ims.chat;

/**
 * Broadcast actions of the chat module.
 */
public final class ChatBroadcasts {
	/** The chat contract was cancelled. */
	public static final String CANCEL_CONTRACT_ACTION = "com.altaria.android.ims.chat.CANCEL_CONTRACT";
	/** A record changed; extras "record_id" and "change_type" (0 added, 1 updated). */
	public static final String CHANGE_ACTION = "com.altaria.android.ims.chat.CHANGE";
	/** Opens a room; extra "chatRoomID". */
	public static final String OPEN_CHAT_ACTION = "com.altaria.android.ims.chat.OPEN_CHAT";

	private ChatBroadcasts() {
	}
}
