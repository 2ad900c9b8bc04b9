package jp.co.obbetec.mb050chatmodule.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altaria.android.ims.chat.ChatManager;
import com.altaria.android.ims.chat.ChatRoomOpener;
import com.altaria.android.ims.chat.provider.ChatDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import chat.module.lib.core.ChatIds;
import chatmodule.sdk.base.core.data.store.ChatStorage;
import chatlib.core.api.callback.ChatRoomListener;
import chatlib.core.api.callback.request.ChatRoomRequest;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatGroupSettingActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.EditFixedPhrases;

/**
 * The chat module's jobs, each through the screens and entry points the app uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatJobsTest {
    private Context context;
    private ChatRoomOpener opener;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ChatDataProvider.class, "com.altaria.android.ims.chat.provider");
        opener = ChatManager.getInstance().getRoomOpener();
        opener.cancel();
        opener.sendLoginInfo("push-token", "account", "05000000001", "secret");
    }

    private String openRoomWith(String number) {
        final String[] roomId = new String[1];
        opener.openRoom(number, false, new ChatRoomListener() {
            @Override
            public void onChatRoomResult(ChatRoomRequest error, String id) {
                roomId[0] = id;
            }
        });
        assertNotNull(roomId[0]);
        return roomId[0];
    }

    @Test
    public void membersOfARoomAreListed() {
        String roomId = openRoomWith("05011112222");
        Intent intent = new Intent(context, ChatGroupSettingActivity.class).putExtra("chatRoomID", roomId)
                .putExtra("roomName", "").putExtra("roomGeneratedName", "int5011112222");
        ChatGroupSettingActivity activity = Robolectric.buildActivity(ChatGroupSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(ChatIds.lv_participants);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Participants(1)", ((TextView) activity.findViewById(ChatIds.tv_participants_list_title)).getText().toString());
    }

    @Test
    public void fixedPhraseIsSaved() {
        EditFixedPhrases activity = Robolectric.buildActivity(EditFixedPhrases.class).setup().get();
        Button edit = activity.findViewById(ChatIds.bt_Edit);
        edit.performClick();
        ((EditText) activity.findViewById(ChatIds.Mess1)).setText("  On   my way ");
        edit.performClick();

        assertEquals("On my way", ChatStorage.loadFixedPhrases(context).items[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatPushShowsTheNotification() {
        String roomId = openRoomWith("05011112222");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, "com.example.Front");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        opener.handlePushIntent(new Intent().putExtra("chat_notification_key", "key").putExtra("chat_room_id", roomId));

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5);
        assertNotNull(notification);
        assertEquals("New chat message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void otherPushMessagesShowNoChatNotification() {
        opener.handlePushIntent(new Intent().putExtra("item", "{}"));

        assertFalse(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() > 0);
    }
}
