package com.altaria.android.ims.chat.lib.base;

/**
 * Hands out the one chat client of the process.
 */
public final class ChatClientFactory {
	private static ChatClient client;

	private ChatClientFactory() {
	}

	/**
	 * Created on first use.
	 *
	 * @return the chat client
	 */
	public static synchronized ChatClient getInstance() {
		if (client == null) {
			client = new ChatClient();
		}
		return client;
	}

	/**
	 * Same client as {@link #getInstance()}.
	 */
	public static ChatClient getClient() {
		return getInstance();
	}
}
