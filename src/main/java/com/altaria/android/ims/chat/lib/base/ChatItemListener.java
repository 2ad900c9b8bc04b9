package com.altaria.android.ims.chat.lib.base;

/**
 * Told when a record the chat shows was added or changed (see ChatInterfaceReceiver).
 */
public interface ChatItemListener {
	/**
	 * @param notify whether the change should be announced to the user
	 * @param recordId id of the added record
	 */
	void addItem(boolean notify, long recordId);

	/**
	 * @param notify whether the change should be announced to the user
	 * @param recordId id of the changed record
	 */
	void updateItem(boolean notify, long recordId);
}
