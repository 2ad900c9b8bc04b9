/*
 * Shows the notification popup as a full-screen, title-less activity that can appear over the lock
 * screen and wake the display. It shares the button handling of PopupNotificationActivity, so its
 * layout must also hold the display and close button ids.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.altaria.android.ims.chat.lib.base.ChatActivity;

import chat.module.lib.core.ChatLayouts;

import chat.core.lib.base.settings.prefs.ChatPreferences;

public class PopupNotificationFullActivity extends ChatActivity {
  private static final String TAG = PopupNotificationFullActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ChatLayouts.anl_popup_notification_full);
  }

  @Override
  protected void onPause()
  {
    ChatPreferences.onActivityPause(this);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    ChatPreferences.onActivityResume(this);
    super.onResume();
    // Added on every resume, which lets the popup show above the keyguard and turns the screen on.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // Reuses the shared handlers: one fires the "roomid" PendingIntent, the other cancels
    // notification 5, and both finish this activity.
    PopupNotificationActivity.setupButtons(TAG, this);
  }

}
