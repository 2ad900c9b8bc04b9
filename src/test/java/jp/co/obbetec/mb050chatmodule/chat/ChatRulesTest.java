package jp.co.obbetec.mb050chatmodule.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.altaria.android.ims.chat.provider.ChatDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chat.module.lib.core.ChatIds;
import chatmodule.sdk.base.core.data.store.ChatStorage;
import imschat.lib.core.client.service.manager.ChatSettingsStore;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatGroupSettingActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatSettingsActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.EditFixedPhrases;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Rules the chat screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRulesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ChatDataProvider.class, "com.altaria.android.ims.chat.provider");
    }

    private static ChatMessage message(String body, int type, long seconds) {
        ChatMessage message = new ChatMessage();
        message.setBody(body);
        message.messageType = type;
        message.setTime(seconds);
        return message;
    }

    @Test
    public void noticesFollowTheOrdinaryMessages() {
        List<ChatMessage> messages = new ArrayList<ChatMessage>(Arrays.asList(
                message("notice12", 12, 1), message("late", 0, 9), message("notice11", 11, 2), message("early", 0, 5)));

        Utilities.sortMessagesByPriority(messages);

        assertEquals("early", messages.get(0).getBody());
        assertEquals("late", messages.get(1).getBody());
        assertEquals("notice11", messages.get(2).getBody());
        assertEquals("notice12", messages.get(3).getBody());
    }

    @Test
    public void onlyPhoneNumbersAndWebAddressesBecomeLinks() {
        String html = Utilities.linkifyText("call 090-1234-5678 or http://chat.example/a <b> 42");

        assertTrue(html.contains("<a href=\"tel:090-1234-5678\">"));
        assertTrue(html.contains("<a href=\"http://chat.example/a\">"));
        assertTrue(html.contains("&lt;b&gt;&nbsp;42"));
    }

    @Test
    public void linksAfterAShortDigitRunAreKept() {
        String html = Utilities.linkifyText("10 min: 090-1234-5678 or http://chat.example/a");

        assertTrue(html.contains("<a href=\"tel:090-1234-5678\">"));
        assertTrue(html.contains("<a href=\"http://chat.example/a\">"));
    }

    private ChatGroupSettingActivity groupSetting() {
        Intent intent = new Intent(context, ChatGroupSettingActivity.class).putExtra("chatRoomID", "g1")
                .putExtra("roomName", "Team").putExtra("roomGeneratedName", "Taro,Hanako ");
        return Robolectric.buildActivity(ChatGroupSettingActivity.class, intent).setup().get();
    }

    @Test
    public void groupNameOfMoreThan20CharactersIsRefused() {
        ChatGroupSettingActivity activity = groupSetting();
        ((EditText) activity.findViewById(ChatIds.edt_name)).setText("abcdefghijklmnopqrstu");
        activity.findViewById(ChatIds.bt_right).performClick();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyGroupNameFallsBackToTheGeneratedName() {
        ChatGroupSettingActivity activity = groupSetting();
        ((EditText) activity.findViewById(ChatIds.edt_name)).setText("");
        activity.findViewById(ChatIds.bt_right).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Taro,Hanako ", shadowOf(activity).getResultIntent().getStringExtra("roomName"));
    }

    @Test
    public void unchangedLongGeneratedNameIsSaved() {
        Intent intent = new Intent(context, ChatGroupSettingActivity.class).putExtra("chatRoomID", "g1")
                .putExtra("roomName", "").putExtra("roomGeneratedName", "Taro,Hanako,Jiro,Saburo");
        ChatGroupSettingActivity activity = Robolectric.buildActivity(ChatGroupSettingActivity.class, intent).setup().get();
        activity.findViewById(ChatIds.bt_right).performClick();

        assertTrue(activity.isFinishing());
        assertEquals("Taro,Hanako,Jiro,Saburo", shadowOf(activity).getResultIntent().getStringExtra("roomName"));
    }

    @Test
    public void phrasesOfOnlyZerosAndSpacesAreNotSaved() {
        EditFixedPhrases activity = Robolectric.buildActivity(EditFixedPhrases.class).setup().get();
        Button edit = activity.findViewById(ChatIds.bt_Edit);
        edit.performClick();
        ((EditText) activity.findViewById(ChatIds.Mess1)).setText("0 ０ ");
        edit.performClick();

        assertFalse(activity.isFinishing());
        assertEquals("", ChatStorage.loadFixedPhrases(context).items[0]);
    }

    @Test
    public void popupIsOffWhileNotificationsAreOff() {
        ChatSettingsStore.setNotifyEnabled(context, false);
        ChatSettingsStore.setNotifyPopupEnabled(context, true);

        ChatSettingsActivity activity = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();

        CheckedTextView popup = activity.findViewById(ChatIds.tv_NotifPopup);
        assertFalse(popup.isEnabled());
        assertFalse(ChatSettingsStore.isNotifyPopupEnabled(context));
    }
}
