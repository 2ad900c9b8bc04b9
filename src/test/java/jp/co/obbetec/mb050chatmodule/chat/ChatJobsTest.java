package jp.co.obbetec.mb050chatmodule.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.chat.ChatManager;
import com.altaria.android.ims.chat.ChatRoomOpener;
import com.altaria.android.ims.chat.provider.ChatDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.FragmentActivity;

import chat.core.lib.base.settings.prefs.ChatPreferences;
import chat.module.lib.core.ChatIds;
import chatmodule.sdk.base.core.util.ui.ChatUiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import chatmodule.sdk.base.core.data.store.ChatStorage;
import chatlib.core.api.callback.ChatRoomListener;
import chatsdk.core.module.chat.ui.adapter.MemberListAdapter;
import chatlib.core.api.callback.request.ChatRoomRequest;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatDetailActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatGroupSettingActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatRoomListFragment;
import jp.co.obbetec.mb050chatmodule.chat.activity.EditFixedPhrases;
import jp.co.obbetec.mb050chatmodule.chat.activity.ImageFullScreenActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.MemberListActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.PhotoListActivity;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;
import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;
import jp.co.obbetec.mb050chatmodule.chat.controls.ChatActionHolder;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.utils.CacheFileUtils;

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

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void roomOfTheAccountIsListed() throws Exception {
        openRoomWith("05011112222");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatRoomListFragment()).commitNow();
        final ListView list = host.findViewById(ChatIds.lvMember);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, host.findViewById(ChatIds.chat_member_2_2).getVisibility());
    }

    @Test
    public void sentMessageIsStoredAndShown() throws Exception {
        final String roomId = openRoomWith("05011112222");
        final ChatDetailActivity activity = Robolectric.buildActivity(ChatDetailActivity.class,
                new Intent(context, ChatDetailActivity.class).putExtra("chatRoomID", roomId)).setup().get();
        idleUntil(() -> activity.getChatRoom() != null);

        ((EditText) activity.findViewById(ChatIds.agcnn_chat_text)).setText("Hello 050");
        activity.findViewById(ChatIds.agcnn_chat_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<ChatMessage> stored = ChatPreferences.getRoom(roomId).getMessages();
        assertEquals("Hello 050", stored.get(stored.size() - 1).getBody());
        ListView list = activity.findViewById(ChatIds.agcnn_list_message);
        ChatMessage shown = (ChatMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("Hello 050", shown.getBody());
        assertEquals(10, shown.status);
    }

    @Test
    public void pickedPhotoIsSentToTheRoom() throws Exception {
        final String roomId = openRoomWith("05011112222");
        final ChatDetailActivity activity = Robolectric.buildActivity(ChatDetailActivity.class,
                new Intent(context, ChatDetailActivity.class).putExtra("chatRoomID", roomId)).setup().get();
        idleUntil(() -> activity.getChatRoom() != null);
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = File.createTempFile("photo", ".jpg");

        activity.findViewById(ChatIds.select_photo_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<NTPhoto> selected = new ArrayList<NTPhoto>();
        selected.add(new NTPhoto(photo.getPath()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selectedlist", selected));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PhotoListActivity.class.getName(), picker.getComponent().getClassName());
        List<ChatMessage> stored = ChatPreferences.getRoom(roomId).getMessages();
        ChatMessage sent = stored.get(stored.size() - 1);
        assertEquals("image", sent.getType());
        assertEquals(photo.getPath(), sent.getAttachment());
        assertEquals(10, sent.status);
    }

    @Test
    public void cameraVideoThatCannotBeFittedShowsError5600() throws Exception {
        final String roomId = openRoomWith("05011112222");
        final ChatDetailActivity activity = Robolectric.buildActivity(ChatDetailActivity.class,
                new Intent(context, ChatDetailActivity.class).putExtra("chatRoomID", roomId)).setup().get();
        idleUntil(() -> activity.getChatRoom() != null);
        File video = File.createTempFile("video", ".mp4");
        RandomAccessFile out = new RandomAccessFile(video, "rw");
        out.setLength(ChatDetailActivity.maxUploadSize.get() + 1L);
        out.close();

        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK,
                new Intent().putExtra("FILE_TYPE", 2).putExtra("FILE_PATH", video.getPath()));
        idleUntil(() -> "Chat error 5600.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        assertEquals("Chat error 5600.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deletingAPhotoKeepsOtherSavedMedia() throws Exception {
        final String roomId = openRoomWith("05011112222");
        final ChatDetailActivity activity = Robolectric.buildActivity(ChatDetailActivity.class,
                new Intent(context, ChatDetailActivity.class).putExtra("chatRoomID", roomId)).setup().get();
        idleUntil(() -> activity.getChatRoom() != null);
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/050plus");
        dir.mkdirs();
        File saved = new File(dir, "saved.jpg");
        assertTrue(saved.createNewFile());

        String photo = File.createTempFile("photo", ".jpg").getPath();
        shadowOf(activity.showMessageMenu(new ChatMessage(roomId, "05000000001", "", "image", photo), null)).clickOnItem(1);
        java.util.concurrent.FutureTask<Void> queued = new java.util.concurrent.FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(5, TimeUnit.SECONDS);

        assertTrue(saved.exists());
    }

    @Test
    public void memberListStartsAChatWithATypedNumber() throws Exception {
        ChatActionHolder.getInstance().setActionType(0);
        Intent intent = new Intent(context, MemberListActivity.class).putExtra("roomId", "")
                .putStringArrayListExtra("otherUsers", new ArrayList<String>());
        final MemberListActivity activity = Robolectric.buildActivity(MemberListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Members", ((TextView) activity.findViewById(ChatIds.tv_header)).getText().toString());

        ((EditText) activity.findViewById(ChatIds.et_search_member)).setText("05011112222");
        ((CheckBox) activity.findViewById(ChatIds.rd_select_member)).setChecked(true);
        activity.findViewById(ChatIds.bt_right).performClick();
        idleUntil(() -> activity.isFinishing());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ChatPreferences.getRoomIds().contains(ChatActionHolder.getInstance().getRoomId()));
    }

    @Test
    public void checkedContactWithoutIdStaysCheckedWhenRebound() {
        Intent intent = new Intent(context, MemberListActivity.class).putExtra("roomId", "")
                .putStringArrayListExtra("otherUsers", new ArrayList<String>());
        MbUser user = new MbUser();
        user.phone = "05011112222";
        ArrayList<MbUser> users = new ArrayList<MbUser>(Collections.singletonList(user));
        MemberListAdapter adapter = new MemberListAdapter(Robolectric.buildActivity(MemberListActivity.class, intent).setup().get(), users);
        View row = adapter.getView(0, null, null);
        CheckBox box = ((MemberListAdapter.ViewHolder) row.getTag()).checkBox;
        box.setChecked(true);
        adapter.updateChecked(box, users);

        adapter.getView(0, row, null);
        assertTrue(box.isChecked());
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

        // Its tap goes through ChatNotificationReceiver, which opens the room (no call active,
        // as the app sets at start).
        SpitzApplication.setObject(3, Boolean.FALSE);
        SpitzApplication.setObject(15, Boolean.FALSE);
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        context.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(roomId, opened.getStringExtra("chatRoomID"));
    }

    @Test
    public void otherPushMessagesShowNoChatNotification() {
        opener.handlePushIntent(new Intent().putExtra("item", "{}"));

        assertFalse(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() > 0);
    }

    @Test
    public void imageNotCachedIsDownloadedFromTheServer() throws Exception {
        String roomId = openRoomWith("05011112222");
        File photo = new File(context.getFilesDir(), "Tom&Jerry 1+1.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ChatPreferences.send(new ChatMessage(roomId, "05011112222", "", "image", photo.getPath()));

        Robolectric.buildActivity(ImageFullScreenActivity.class,
                new Intent(context, ImageFullScreenActivity.class).putExtra("ImageFilename", photo.getName())).setup();
        idleUntil(() -> CacheFileUtils.findCachedFile(context, 1, photo.getName()) != null);

        assertNotNull(CacheFileUtils.findCachedFile(context, 1, photo.getName()));
    }

    @Test
    public void closedImageScreenShowsNoLateTimeout() {
        ChatUiUtils.ensureImageLoader(context);
        ImageLoader.getInstance().pause();
        try {
            Robolectric.buildActivity(ImageFullScreenActivity.class, new Intent(context, ImageFullScreenActivity.class)
                    .putExtra("ImageFilename", "closed.png")).setup().pause().stop().destroy();
            Dialog progress = ShadowDialog.getLatestDialog();
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            assertSame(progress, ShadowDialog.getLatestDialog());
        } finally {
            ImageLoader.getInstance().resume();
        }
    }

    public static class CountingRoomList extends ChatRoomListFragment {
        int changes;

        @Override
        public void onChange() {
            changes++;
            super.onChange();
        }
    }

    @Test
    public void destroyedRoomListHearsNoContactChange() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        CountingRoomList list = new CountingRoomList();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        host.pause().stop().destroy();

        ChatPreferences.updatePhonebook();
        assertEquals(0, list.changes);
    }
}
