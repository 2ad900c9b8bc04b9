package jp.co.obbetec.mb050chatmodule.chat.controls;

import java.util.ArrayList;

/**
 * What the chat screens hand each other: the pending action and its room or users.
 * <p>
 * Action types: -1 none, 0 new room, 1 open room, 2 invite, 3 block, 4 one-to-one with a user.
 */
public class ChatActionHolder {
	private static final ChatActionHolder instance = new ChatActionHolder();

	private int actionType = -1;
	private String roomId;
	private String userId;
	private ArrayList<String> userIds;
	private boolean inviteFailed;
	private boolean callerIdChecked;
	private boolean showing;
	private boolean backPressed;
	private boolean closedFromRoom;

	public static ChatActionHolder getInstance() {
		return instance;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	/**
	 * The user of a one-to-one action (0 or 4).
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * The users chosen for an invite.
	 */
	public ArrayList<String> getUserIds() {
		return userIds;
	}

	public void setUserIds(ArrayList<String> userIds) {
		this.userIds = new ArrayList<String>(userIds);
	}

	public boolean isInviteFailed() {
		return inviteFailed;
	}

	public void setInviteFailed(boolean inviteFailed) {
		this.inviteFailed = inviteFailed;
	}

	public boolean isCallerIdChecked() {
		return callerIdChecked;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

	public void setBackPressed(boolean backPressed) {
		this.backPressed = backPressed;
	}

	public void setClosedFromRoom(boolean closedFromRoom) {
		this.closedFromRoom = closedFromRoom;
	}
}
