/*
 * MbUser filled from a ChatUserData record, adding blocked and hidden flags and image URL fields.
 */
package jp.co.obbetec.mb050chatmodule.chat.data;

import chatlib.app.core.data.model.ChatUserData;

public class User extends MbUser {
    private boolean blocked;
    private boolean hidden;

    public String imageUrl;
    public String thumbnailUrl;

    /**
     * Runs no contact or registration query; the user id fills contactId, phone, name and status.
     */
    public User(ChatUserData user) {
        contactId = user.getUserId();
        phone = user.getUserId();
        setName(user.getUserId());
        status = user.getUserId();
        user.getNickname();
        blocked = user.isBlocked();
        hidden = user.isHidden();
    }

    public boolean getBlocked() {
        return blocked;
    }

    public boolean getHidden() {
        return hidden;
    }
}
