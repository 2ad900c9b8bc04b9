package chat.core.lib.base.settings.prefs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import chatkit.sdk.base.net.model.ChatRoomItem;
import chatlib.app.core.data.model.ChatUserData;
import chatsdk.core.module.api.request.callback.BlockCallback;
import chatsdk.core.module.api.request.callback.CheckTelnoCallback;
import chatsdk.core.module.api.request.callback.CreateGroupRoomCallback;
import chatsdk.ims.client.core.model.callback.ResultCallback;
import chatsdk.ims.client.ui.app.listener.ChatListener;
import imschat.lib.core.api.model.callback.ChatOperationCallback;
import imschat.lib.core.client.service.manager.ChatSettingsStore;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatRoom;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;
import jp.co.obbetec.mb050chatmodule.chat.data.MessageRecord;
import jp.co.obbetec.mb050chatmodule.chat.data.User;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;
import sdk.chat.lib.core.model.ChatEvent;
import sdk.chat.lib.core.model.callback.AddUsersCallback;
import sdk.chat.lib.core.model.callback.CreateRoomCallback;
import sdk.chat.lib.core.model.callback.GroupRoomCallback;
import sdk.chat.lib.core.model.callback.SimpleCallback;
import sdk.chat.lib.ui.chat.listener.ChatEventListener;
import sdk.chat.lib.ui.chat.listener.MessagesCallback;
import sdk.chat.lib.ui.chat.listener.RoomCallback;

/**
 * Stand-in for the chat SDK's client together with the chat server it talks to, which cannot be
 * had. It holds the account, its rooms, their members and messages in memory and answers each
 * request from that state: a number can chat when it is a 050 number, a one-to-one room is named
 * after its two members, a sent message gets the next sequence of its room. Logging in starts the
 * server's HTTP part (ChatHttpServer) on this machine.
 * Only the members the chat module calls.
 */
public class ChatPreferences {

    // ---- listener types of the SDK

    public interface ContactChangeListener {
        void onChange();
    }

    public interface CallLogListener {
        void onCallLogChanged(String roomId, ChatMessage latestMessage);
    }

    public interface ChangeListener {
        void onChanged();
    }

    /** The account's chat settings on the server. */
    public static class Settings {
        boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** The connection to the server. */
    public static class Session {
        boolean connected;

        public boolean isConnected() {
            return connected;
        }
    }

    /** The account the client logs in with. */
    public static class Account {
        String userId;
        String password;
        String cookie;
        String pushToken;

        public String getUserId() {
            return userId;
        }

        public String getPassword() {
            return password;
        }

        public String getCookie() {
            return cookie;
        }
    }

    /** A room as the server keeps it. */
    static class ServerRoom {
        final String roomId;
        final boolean oneToOne;
        final List<String> members = new ArrayList<String>();
        final List<ChatMessage> messages = new ArrayList<ChatMessage>();
        String name;
        long nextSequence = 1;

        ServerRoom(String roomId, boolean oneToOne) {
            this.roomId = roomId;
            this.oneToOne = oneToOne;
        }
    }

    public static String notifiedRoomId;
    public static String pushRoomId;

    private static final ChatPreferences instance = new ChatPreferences();
    private static final Settings settings = new Settings();
    private static final Session session = new Session();
    private static final Account account = new Account();

    private static final Map<String, ServerRoom> rooms = new LinkedHashMap<String, ServerRoom>();
    /** Per room of the account: its unread count, the ids deleted on this device, local records. */
    private static final Map<String, Integer> unread = new HashMap<String, Integer>();
    private static final Map<String, Set<String>> deletedIds = new HashMap<String, Set<String>>();
    private static final Map<String, List<ChatMessage>> records = new HashMap<String, List<ChatMessage>>();
    private static final Map<String, String> roomNames = new HashMap<String, String>();
    private static final Map<String, String> privateRooms = new HashMap<String, String>();
    private static final List<String> blocked = new ArrayList<String>();

    private static final List<ChatEventListener> chatListeners = new CopyOnWriteArrayList<ChatEventListener>();
    private static final List<ChatListener> roomListListeners = new CopyOnWriteArrayList<ChatListener>();
    private static final List<ChatEventListener> roomListeners = new CopyOnWriteArrayList<ChatEventListener>();
    private static final List<chatkit.sdk.base.view.impl.listener.ChatEventListener> memberListeners =
            new CopyOnWriteArrayList<chatkit.sdk.base.view.impl.listener.ChatEventListener>();
    private static final List<imschat.lib.core.client.service.listener.ChatEventListener> sessionListeners =
            new CopyOnWriteArrayList<imschat.lib.core.client.service.listener.ChatEventListener>();
    private static final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
    private static final List<ContactChangeListener> contactListeners = new CopyOnWriteArrayList<ContactChangeListener>();
    private static CallLogListener callLogListener;

    private static Activity resumedActivity;
    private static boolean paused;
    private static String activeRoomId;
    private static SQLiteDatabase database;

    public static ChatPreferences getInstance() {
        return instance;
    }

    public Account getAccount() {
        return account;
    }

    public static Context getAppContext() {
        return ChatClientFactory.getClient().getContext();
    }

    public static Settings getSettings() {
        return settings;
    }

    public static Session getSession() {
        return session;
    }

    // ---- account and session

    public static synchronized void setLoginInfo(String userId, String password, String pushToken) {
        account.userId = Utilities.normalize050Prefix(userId);
        account.password = password;
        account.pushToken = pushToken;
    }

    public static boolean isLoggedIn() {
        return session.connected && account.cookie != null;
    }

    /**
     * Logs in with the account set by setLoginInfo; without one the login fails.
     */
    public static void login() {
        List<String> roomIds;
        synchronized (ChatPreferences.class) {
            if (account.userId == null || account.userId.length() == 0) {
                for (ChatEventListener listener : chatListeners) {
                    listener.onLoginError(1);
                }
                return;
            }
            session.connected = true;
            account.cookie = Utilities.md5(account.userId + ":" + account.password);
            roomIds = getRoomIds();
        }
        Context context = getAppContext();
        if (context != null) {
            ChatHttpServer.ensureStarted(ChatServerSettings.getServerUrl(context));
        }
        for (imschat.lib.core.client.service.listener.ChatEventListener listener : sessionListeners) {
            listener.onLogin(account.userId, settings.enabled, false, new ArrayList<String>(),
                    new ArrayList<ChatRoomItem>(), new ArrayList<chatkit.sdk.base.net.model.ChatMemberItem>());
        }
        for (ChatEventListener listener : chatListeners) {
            listener.onLogin(account.userId, true, false, roomIds, new ArrayList<sdk.chat.lib.core.model.RoomItem>(),
                    new ArrayList<sdk.chat.lib.core.model.MessageItem>());
        }
    }

    public static void disconnect() {
        session.connected = false;
        account.cookie = null;
        for (ChatEventListener listener : chatListeners) {
            listener.onConnectionClosed();
        }
    }

    /**
     * The account's own entry; its blocked flag carries whether the account may chat.
     */
    public static synchronized User getCurrentUser() {
        String userId = account.userId == null ? "" : account.userId;
        return new User(new ChatUserData(userId, userId, settings.enabled, false));
    }

    public static void enableMessage(ChatOperationCallback callback) {
        setEnabled(true, callback);
    }

    public static void disableMessage(ChatOperationCallback callback) {
        setEnabled(false, callback);
    }

    private static void setEnabled(boolean enabled, ChatOperationCallback callback) {
        if (!isLoggedIn()) {
            callback.onFailure(1);
            return;
        }
        settings.enabled = enabled;
        callback.onSuccess();
    }

    /**
     * Sends the notification setting stored in ChatSettingsStore.
     */
    public static void enableNotify(ChatOperationCallback callback) {
        if (!isLoggedIn()) {
            callback.onFailure(1);
            return;
        }
        callback.onSuccess();
    }

    public static boolean isPopupEnabled(Context context) {
        return ChatSettingsStore.isNotifyPopupEnabled(context);
    }

    public static boolean isSoundEnabled(String roomId) {
        Context context = getAppContext();
        return context == null || ChatSettingsStore.isNotifyEnabled(context);
    }

    /**
     * Drops everything the client knows.
     */
    public static synchronized void resetDatabase() {
        rooms.clear();
        unread.clear();
        deletedIds.clear();
        records.clear();
        roomNames.clear();
        privateRooms.clear();
        blocked.clear();
        settings.enabled = true;
        if (database != null) {
            database.close();
            database = null;
            getAppContext().deleteDatabase("chat_history.db");
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getAppContext().openOrCreateDatabase("chat_history.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    // ---- listeners

    public static void addChatListener(ChatEventListener listener) {
        chatListeners.add(listener);
    }

    public static void removeChatListener(ChatEventListener listener) {
        chatListeners.remove(listener);
    }

    public static void addChatListener(ChatListener listener) {
        if (!roomListListeners.contains(listener)) {
            roomListListeners.add(listener);
        }
    }

    public static void removeChatListener(ChatListener listener) {
        roomListListeners.remove(listener);
    }

    public static void addRoomListener(ChatEventListener listener) {
        if (!roomListeners.contains(listener)) {
            roomListeners.add(listener);
        }
    }

    public static void removeRoomListener(ChatEventListener listener) {
        roomListeners.remove(listener);
    }

    public static void addListener(chatkit.sdk.base.view.impl.listener.ChatEventListener listener) {
        if (!memberListeners.contains(listener)) {
            memberListeners.add(listener);
        }
    }

    public static void removeListener(chatkit.sdk.base.view.impl.listener.ChatEventListener listener) {
        memberListeners.remove(listener);
    }

    public static void addListener(imschat.lib.core.client.service.listener.ChatEventListener listener) {
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    public static void removeListener(imschat.lib.core.client.service.listener.ChatEventListener listener) {
        sessionListeners.remove(listener);
    }

    public static void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public static void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    public static void addContactChangeListener(ContactChangeListener listener) {
        if (!contactListeners.contains(listener)) {
            contactListeners.add(listener);
        }
    }

    public static void removeContactChangeListener(ContactChangeListener listener) {
        contactListeners.remove(listener);
    }

    public static void setCallLogListener(CallLogListener listener) {
        callLogListener = listener;
    }

    // ---- the screens in front

    public static void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        ChatClientFactory.getClient().setContext(activity);
    }

    public static void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public static void onActivityResume(Activity activity) {
        onActivityResumed(activity);
    }

    public static void onActivityPause(Activity activity) {
        onActivityPaused(activity);
    }

    public static void attachActivity(Activity activity) {
        onActivityResumed(activity);
    }

    public static void detachActivity(Activity activity) {
        onActivityPaused(activity);
    }

    public static void registerActivity(Activity activity) {
        onActivityResumed(activity);
    }

    public static void unregisterActivity(Activity activity) {
        onActivityPaused(activity);
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static void setActiveRoomId(String roomId) {
        activeRoomId = roomId;
    }

    public static boolean isRoomOpen(String roomId) {
        return roomId != null && roomId.equals(activeRoomId) && !paused;
    }

    // ---- phone book: the client reads the contacts on demand, so nothing is ever pending

    public static boolean isPhonebookUpdatePending() {
        return false;
    }

    public static boolean isPhonebookChanged() {
        return false;
    }

    public static boolean isPhonebookUpdating() {
        return false;
    }

    public static boolean isContactLoading() {
        return false;
    }

    public static void updatePhonebook() {
        for (ContactChangeListener listener : contactListeners) {
            listener.onChange();
        }
        for (ChangeListener listener : changeListeners) {
            listener.onChanged();
        }
    }

    // ---- users

    /**
     * The chat is for 050 numbers: those can chat, other numbers cannot.
     */
    static boolean isChatNumber(String number) {
        String digits = Utilities.fixIntPrefix(Utilities.normalize050Prefix(number)).replace("-", "");
        return digits.matches("050\\d{8}");
    }

    public static void checkTelnoExists(String number, CheckTelnoCallback callback) {
        if (!isLoggedIn()) {
            callback.onNG(1);
            return;
        }
        callback.onOK(isChatNumber(number));
    }

    public static synchronized boolean isBlocked(String userId) {
        return blocked.contains(Utilities.normalize050Prefix(userId));
    }

    public static synchronized List<String> getBlockedUsers() {
        return new ArrayList<String>(blocked);
    }

    public static List<String> getBlockedUserIds() {
        return getBlockedUsers();
    }

    public static void blockUser(String userId, BlockCallback callback) {
        if (!isLoggedIn()) {
            callback.onNG(1);
            return;
        }
        setBlocked(userId, true);
        callback.onOK();
    }

    public static void blockUser(String userId, SimpleCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(1);
            return;
        }
        setBlocked(userId, true);
        callback.onSuccess();
    }

    public static void unblockUser(String userId, SimpleCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(1);
            return;
        }
        setBlocked(userId, false);
        callback.onSuccess();
    }

    private static synchronized void setBlocked(String userId, boolean value) {
        String id = Utilities.normalize050Prefix(userId);
        blocked.remove(id);
        if (value) {
            blocked.add(id);
        }
    }

    public static boolean isBlankId(String contactId) {
        return contactId == null || contactId.length() == 0;
    }

    /**
     * The contact rows of the users' numbers; users not in the contacts are left out.
     */
    public static List<Long> getPhoneIds(List<String> userIds) {
        List<Long> ids = new ArrayList<Long>();
        for (String userId : userIds) {
            Cursor cursor = ChatClientFactory.getClient().queryContactCursor(Utilities.fixIntPrefix(userId));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ids;
    }

    public static void deleteUserData(String userId) {
        ChatClientFactory.getClient().updateUser(userId, false);
    }

    // ---- rooms

    private static List<ServerRoom> myRooms() {
        List<ServerRoom> mine = new ArrayList<ServerRoom>();
        for (ServerRoom room : rooms.values()) {
            if (room.members.contains(account.userId)) {
                mine.add(room);
            }
        }
        return mine;
    }

    public static synchronized List<String> getRoomIds() {
        List<String> ids = new ArrayList<String>();
        for (ServerRoom room : myRooms()) {
            ids.add(room.roomId);
        }
        return ids;
    }

    private static ChatMessage visibleLast(ServerRoom room) {
        Set<String> deleted = deletedIds.get(room.roomId);
        for (int i = room.messages.size() - 1; i >= 0; i--) {
            ChatMessage message = room.messages.get(i);
            if (deleted == null || !deleted.contains(message.getMessageId())) {
                return new ChatMessage(message);
            }
        }
        return null;
    }

    /**
     * The room as the account sees it: the other members, the last messages and what is unread.
     */
    private static ChatRoom toChatRoom(ServerRoom server) {
        List<String> others = new ArrayList<String>();
        List<Boolean> flags = new ArrayList<Boolean>();
        for (String member : server.members) {
            if (!member.equals(account.userId)) {
                others.add(member);
                flags.add(server.oneToOne ? blocked.contains(member) : Boolean.TRUE);
            }
        }
        ChatRoom room = new ChatRoom(server.roomId, others, flags);
        room.oneToOne = server.oneToOne;
        room.setName(roomNames.containsKey(server.roomId) ? roomNames.get(server.roomId) : server.name);
        Set<String> deleted = deletedIds.get(server.roomId);
        int from = Math.max(0, server.messages.size() - 20);
        for (ChatMessage message : server.messages.subList(from, server.messages.size())) {
            if (deleted == null || !deleted.contains(message.getMessageId())) {
                room.addMessage(new ChatMessage(message));
            }
        }
        List<ChatMessage> local = records.get(server.roomId);
        if (local != null) {
            for (ChatMessage message : local) {
                room.addMessage(new ChatMessage(message));
            }
        }
        room.setLastMessage(visibleLast(server));
        Integer count = unread.get(server.roomId);
        room.unreadCount = count == null ? 0 : count;
        room.setDisplayName(getDisplayName(room));
        return room;
    }

    public static void loadRooms(RoomCallback callback) {
        List<ChatRoom> list = new ArrayList<ChatRoom>();
        synchronized (ChatPreferences.class) {
            for (ServerRoom room : myRooms()) {
                list.add(toChatRoom(room));
            }
        }
        callback.onRoomsLoaded(list);
    }

    /**
     * Calls back only for a room of the account.
     */
    public static void loadRoom(String roomId, RoomCallback callback) {
        ChatRoom room = getRoom(roomId);
        if (room != null) {
            callback.onRoomLoaded(room);
        }
    }

    public static void getChatRoom(String roomId, RoomCallback callback) {
        loadRoom(roomId, callback);
    }

    public static synchronized ChatRoom getRoom(String roomId) {
        ServerRoom server = rooms.get(roomId);
        if (server == null || !server.members.contains(account.userId)) {
            return null;
        }
        return toChatRoom(server);
    }

    /**
     * The contact name (or number) of a one-to-one partner; for a group its name, else the
     * members' names.
     */
    public static String getDisplayName(ChatRoom room) {
        if (!room.oneToOne && room.getName() != null && room.getName().length() > 0) {
            return room.getName();
        }
        StringBuilder builder = new StringBuilder();
        for (String userId : new ArrayList<String>(room.getUserIds())) {
            String name = Utilities.queryDisplayName(userId);
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(name == null || name.length() == 0 ? Utilities.fixIntPrefix(userId) : name);
        }
        return builder.toString();
    }

    /**
     * The contact photo of a one-to-one partner, else null.
     */
    public static Bitmap getDisplayImage(ChatRoom room) {
        if (!room.oneToOne || room.getUserIds().isEmpty()) {
            return null;
        }
        MbUser user = new MbUser(room.getUserIds().get(0));
        user.loadAvatar();
        return user.getAvatar();
    }

    private static String oneToOneRoomId(String a, String b) {
        return a.compareTo(b) < 0 ? a + b : b + a;
    }

    /**
     * Finds or makes the one-to-one room with the user. Error 1: not logged in, 101: the number
     * cannot chat.
     */
    public static void create11PrivateRoom(String userId, CreateRoomCallback callback) {
        String other = Utilities.normalize050Prefix(userId.replace("-", ""));
        String roomId;
        boolean isBlocked;
        synchronized (ChatPreferences.class) {
            if (!isLoggedIn()) {
                roomId = null;
                isBlocked = false;
            } else if (!isChatNumber(other) || other.equals(account.userId)) {
                callback.onError(101);
                return;
            } else {
                roomId = oneToOneRoomId(account.userId, other);
                ServerRoom room = rooms.get(roomId);
                if (room == null) {
                    room = new ServerRoom(roomId, true);
                    room.members.add(account.userId);
                    room.members.add(other);
                    rooms.put(roomId, room);
                }
                privateRooms.put(Utilities.fixIntPrefix(other), roomId);
                isBlocked = blocked.contains(other);
            }
        }
        if (roomId == null) {
            callback.onError(1);
        } else {
            callback.onSuccess(roomId, isBlocked);
        }
    }

    public static void createRoom(String userId, CreateRoomCallback callback) {
        create11PrivateRoom(userId, callback);
    }

    private static synchronized ServerRoom newGroup(List<String> userIds, List<String> joined, List<Boolean> blockedFlags) {
        ServerRoom room = new ServerRoom("g" + UUID.randomUUID().toString().replace("-", ""), false);
        room.members.add(account.userId);
        for (String userId : userIds) {
            String id = Utilities.normalize050Prefix(userId.replace("-", ""));
            if (isChatNumber(id) && !room.members.contains(id)) {
                room.members.add(id);
                joined.add(id);
                blockedFlags.add(blocked.contains(id));
            }
        }
        rooms.put(room.roomId, room);
        return room;
    }

    public static void createGroupRoom(List<String> userIds, CreateGroupRoomCallback callback) {
        if (!isLoggedIn()) {
            callback.onNG(1);
            return;
        }
        List<String> joined = new ArrayList<String>();
        List<Boolean> blockedFlags = new ArrayList<Boolean>();
        ServerRoom room = newGroup(userIds, joined, blockedFlags);
        callback.onOK(room.roomId, joined, blockedFlags);
    }

    public static void createGroupPrivateRoom(List<String> userIds, GroupRoomCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(1);
            return;
        }
        List<String> joined = new ArrayList<String>();
        List<Boolean> blockedFlags = new ArrayList<Boolean>();
        ServerRoom room = newGroup(userIds, joined, blockedFlags);
        callback.onSuccess(room.roomId, joined, blockedFlags);
    }

    public static void addUsersToPrivateRoom(String roomId, String[] userIds, AddUsersCallback callback) {
        List<String> added = new ArrayList<String>();
        boolean[] rejected = new boolean[userIds.length];
        synchronized (ChatPreferences.class) {
            ServerRoom room = rooms.get(roomId);
            if (!isLoggedIn() || room == null || room.oneToOne) {
                callback.onError(1);
                return;
            }
            for (int i = 0; i < userIds.length; i++) {
                String id = Utilities.normalize050Prefix(userIds[i]);
                if (isChatNumber(id) && !room.members.contains(id)) {
                    room.members.add(id);
                    added.add(userIds[i]);
                } else {
                    rejected[i] = true;
                }
            }
        }
        for (String userId : added) {
            for (ChatEventListener listener : roomListeners) {
                listener.onPrivateRoomUserAdded(roomId, Utilities.normalize050Prefix(userId), false, account.userId);
            }
            for (chatkit.sdk.base.view.impl.listener.ChatEventListener listener : memberListeners) {
                listener.onParticipantAdded(roomId, Utilities.normalize050Prefix(userId), false, account.userId);
            }
        }
        callback.onSuccess(added.toArray(new String[0]), rejected);
    }

    /**
     * Records since when the room's messages are fetched; this client fetches them all.
     */
    public static void setRoomSyncTime(String roomId, Date since, boolean keepMessages) {
        refreshRoom(roomId, since, keepMessages);
    }

    public static void refreshRoom(String roomId, Date since, boolean keepMessages) {
        for (ChatEventListener listener : chatListeners) {
            listener.onRoomRefreshed(roomId);
        }
    }

    /**
     * The account leaves the room.
     */
    public static void unsubscribeRoom(String roomId, SimpleCallback callback) {
        synchronized (ChatPreferences.class) {
            ServerRoom room = rooms.get(roomId);
            if (!isLoggedIn() || room == null) {
                callback.onError(1);
                return;
            }
            room.members.remove(account.userId);
            unread.remove(roomId);
        }
        callback.onSuccess();
    }

    public static void deleteRoom(String roomId, ResultCallback callback) {
        synchronized (ChatPreferences.class) {
            ServerRoom room = rooms.get(roomId);
            if (!isLoggedIn() || room == null) {
                callback.onError(1);
                return;
            }
            room.members.remove(account.userId);
            unread.remove(roomId);
        }
        callback.onSuccess();
    }

    public static synchronized void clearPrivateRoom(String number) {
        privateRooms.remove(number);
    }

    public static synchronized void saveRoomMapping(String userId, String roomId) {
        privateRooms.put(Utilities.fixIntPrefix(userId), roomId);
    }

    public static synchronized void saveRoomName(String name, String roomId) {
        roomNames.put(roomId, name);
    }

    public static synchronized String loadRoomName(String roomId) {
        return roomNames.get(roomId);
    }

    public static synchronized void updateRoomName(String roomId, String name) {
        roomNames.put(roomId, name);
        ServerRoom room = rooms.get(roomId);
        if (room != null) {
            room.name = name;
        }
    }

    public static synchronized void resetRoomName(String roomId) {
        roomNames.remove(roomId);
        ServerRoom room = rooms.get(roomId);
        if (room != null) {
            room.name = null;
        }
    }

    public static synchronized void setUnreadCount(String roomId, int count) {
        unread.put(roomId, count);
    }

    /**
     * @return the unread messages of all rooms of the account
     */
    public static synchronized int getUnreadTotal() {
        int total = 0;
        for (ServerRoom room : myRooms()) {
            Integer count = unread.get(room.roomId);
            total += count == null ? 0 : count;
        }
        return total;
    }

    /**
     * A message whose details changed on this device (e.g. its text): the room list hears of it.
     */
    public static void updateLastMessage(ChatMessage message) {
        if (callLogListener != null && message.getRoomId() != null) {
            callLogListener.onCallLogChanged(message.getRoomId(), message);
        }
    }

    // ---- messages

    /**
     * Up to max messages before the given one (all latest when it is null), oldest first.
     */
    public static void getOldMessages(ChatMessage before, ChatRoom room, int max, MessagesCallback callback) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        synchronized (ChatPreferences.class) {
            ServerRoom server = rooms.get(room.getRoomId());
            if (server != null) {
                Set<String> deleted = deletedIds.get(server.roomId);
                for (ChatMessage message : server.messages) {
                    boolean older = before == null || (before.getSequence() > 0
                            ? message.getSequence() < before.getSequence() : message.getTime() < before.getTime());
                    if (older && (deleted == null || !deleted.contains(message.getMessageId()))) {
                        result.add(new ChatMessage(message));
                    }
                }
            }
        }
        if (result.size() > max) {
            result = new ArrayList<ChatMessage>(result.subList(result.size() - max, result.size()));
        }
        callback.onMessagesLoaded(result);
    }

    public static synchronized List<String> getDeletedMessageIds(String roomId) {
        Set<String> deleted = deletedIds.get(roomId);
        return deleted == null ? new ArrayList<String>() : new ArrayList<String>(deleted);
    }

    /**
     * A message kept on this device only.
     */
    public static synchronized void saveMessageRecord(MessageRecord record) {
        ChatMessage message = new ChatMessage();
        message.setRoomId(record.roomId);
        message.setSenderId(record.senderId);
        message.setBody(record.body);
        message.setType(record.type);
        message.setTime(Long.parseLong(record.time) / 1000L);
        message.setLocalId(UUID.randomUUID().toString());
        message.status = 11;
        List<ChatMessage> list = records.get(record.roomId);
        if (list == null) {
            list = new ArrayList<ChatMessage>();
            records.put(record.roomId, list);
        }
        list.add(message);
    }

    /**
     * Hides all current messages of the room on this device.
     */
    public synchronized void clearRoom(String roomId) {
        ServerRoom room = rooms.get(roomId);
        if (room == null) {
            return;
        }
        Set<String> deleted = deletedIds.get(roomId);
        if (deleted == null) {
            deleted = new HashSet<String>();
            deletedIds.put(roomId, deleted);
        }
        for (ChatMessage message : room.messages) {
            deleted.add(message.getMessageId());
        }
    }

    public static void deleteRoomMessages(String roomId) {
        synchronized (ChatPreferences.class) {
            records.remove(roomId);
        }
        instance.clearRoom(roomId);
    }

    public static synchronized void deleteRoomData(String roomId) {
        unread.remove(roomId);
        roomNames.remove(roomId);
    }

    /**
     * Delivers a message to the server: it gets an id and the room's next sequence, status 10,
     * and the other members' copies. Status 11 when it cannot be sent.
     *
     * @return whether the server took it
     */
    public static boolean send(ChatMessage message) {
        ChatMessage stored;
        synchronized (ChatPreferences.class) {
            ServerRoom room = rooms.get(message.getRoomId());
            if (!isLoggedIn() || !settings.enabled || room == null || !room.members.contains(account.userId)
                    || (room.oneToOne && room.members.size() == 2 && blocked.contains(room.members.get(
                    room.members.get(0).equals(account.userId) ? 1 : 0)))) {
                message.status = 11;
                return false;
            }
            message.setMessageId(UUID.randomUUID().toString());
            message.setSequence(room.nextSequence++);
            if (message.getLocalPath() != null) {
                message.setMediaUrl(message.getLocalPath());
            }
            message.status = 10;
            stored = new ChatMessage(message);
            room.messages.add(stored);
        }
        for (ChatEventListener listener : chatListeners) {
            listener.onChat(new ChatEvent(new ChatMessage(stored)));
        }
        return true;
    }

    /**
     * @return the file of the message media with this name, or null
     */
    static synchronized String findMedia(String fileName) {
        for (ServerRoom room : rooms.values()) {
            for (ChatMessage message : room.messages) {
                if (message.getMediaUrl() != null && message.getFileName().equals(fileName)) {
                    return message.getMediaUrl();
                }
            }
        }
        return null;
    }

    /**
     * Hides the message on this device.
     */
    public static synchronized boolean delete(ChatMessage message) {
        if (message.getRoomId() == null || rooms.get(message.getRoomId()) == null) {
            return false;
        }
        Set<String> deleted = deletedIds.get(message.getRoomId());
        if (deleted == null) {
            deleted = new HashSet<String>();
            deletedIds.put(message.getRoomId(), deleted);
        }
        deleted.add(message.getMessageId());
        List<ChatMessage> local = records.get(message.getRoomId());
        if (local != null) {
            for (int i = local.size() - 1; i >= 0; i--) {
                if (local.get(i).getMessageId().equals(message.getMessageId())) {
                    local.remove(i);
                }
            }
        }
        return true;
    }
}
