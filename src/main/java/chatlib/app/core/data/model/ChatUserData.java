package chatlib.app.core.data.model;

/**
 * A chat user as the chat server reports it.
 */
public class ChatUserData {
    private final String userId;
    private final String nickname;
    private final boolean blocked;
    private final boolean hidden;

    public ChatUserData(String userId, String nickname, boolean blocked, boolean hidden) {
        this.userId = userId;
        this.nickname = nickname;
        this.blocked = blocked;
        this.hidden = hidden;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isHidden() {
        return hidden;
    }
}
