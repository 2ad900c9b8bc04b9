/*
 * Dispatches two chat broadcasts: a cancel action stops the shared room opener, and a change
 * action carrying a record ID and change type is passed to ChatManager's item listener as an add
 * or an update.
 */
package com.altaria.android.ims.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altaria.android.ims.chat.lib.base.ChatItemListener;
import app.util.Logger;

/**
 * Broadcast receiver for chat.
 */
public class ChatInterfaceReceiver extends BroadcastReceiver {
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ChatBroadcasts.CANCEL_CONTRACT_ACTION.equals(action)) {
			cancelContract();
		}
		else if(ChatBroadcasts.CHANGE_ACTION.equals(action)) {
			// Missing extras fall back to -1, and the check below drops the broadcast in that
			// case, so only non-negative record IDs and types reach changeItem.
			long recordID = intent.getLongExtra("record_id", -1);
			int type = intent.getIntExtra("change_type", -1);
			
			if (recordID >= 0 && type >= 0) {
				changeItem(recordID, type);
			}	
		}
	}

	private void cancelContract() {
		Logger.debug("ChatInterfaceReceiver", "cancelContract.");

		ChatRoomOpener opener = ChatManager.getInstance().getRoomOpener();
		opener.cancel();
	}

	/**
	 * Maps change type 0 to addItem and type 1 to updateItem, each called with false as the first
	 * argument; any other type is ignored. When no listener is set, the change is only logged.
	 */
	private void changeItem(long recordId, int type) {
		ChatItemListener listener = ChatManager.getInstance().getItemListener();

		switch (type) {
		// Item added
		case 0:
			if (listener != null) {
				listener.addItem(false, recordId);
			}
			
			Logger.debug("ChatInterfaceReceiver", "addItem: RecordID=[" + recordId + "] Listener=[" + listener + "]");
			break;
			
		// Item updated
		case 1:
			if (listener != null) {
				listener.updateItem(false, recordId);
			}
			
			Logger.debug("ChatInterfaceReceiver", "updateItem: RecordID=[" + recordId + "] Listener=[" + listener + "]");
			break;
			
		default:
			break;
		}
	}
}
