/*
 * Shows a title-less popup over a transparent window background, with two buttons that both close
 * it. The display button fires the PendingIntent carried in the launching intent's extras, and the
 * close button cancels notification id 5. setupButtons is static and looks the buttons up on
 * whichever Activity it is given, so the full-screen popup reuses it. It is called from onResume,
 * after the layout exists, and it rebinds both listeners on every resume. onCreate reveals an
 * extra confirmation message only when the launching intent names one of three camera or video
 * screens as the foreground activity.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.altaria.android.ims.chat.lib.base.ChatActivity;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;

import chat.core.lib.base.settings.prefs.ChatPreferences;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * 通知ポップアップ
 */
public class PopupNotificationActivity extends ChatActivity {
  private static final String TAG = PopupNotificationActivity.class.getSimpleName();

  private TextView confirmMessageView;

  /**
   * Binds the buttons on the given activity, so that activity must already have called
   * setContentView with a layout holding both ids; tag is used only when logging a failed send.
   */
  public static void setupButtons(final String tag, final Activity activity)
  {
    View button = activity.findViewById(ChatIds.button_display);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // The "roomid" extra is read as a PendingIntent, not an id; when the key is absent get()
        // yields null and the button just closes the popup.
        PendingIntent pendingIntent = (PendingIntent)activity.getIntent().getExtras().get("roomid");
        if (pendingIntent != null)
        {
          try
          {
            pendingIntent.send();
          } catch (PendingIntent.CanceledException e)
          {
            // A cancelled PendingIntent is only logged, and the popup still finishes below.
            Utilities.logWarningWithException(tag, "PendingIntent.send() failed", e);
          }
        }
        activity.finish();
      }
    });

    button = activity.findViewById(ChatIds.button_close);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted under id 5 before closing.
        manager.cancel(5);
        activity.finish();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must come before setContentView, otherwise Android rejects the window feature request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A transparent window background lets the screen behind show around the popup layout.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView(ChatLayouts.anl_popup_notification);

    TextView messageView = findViewById(ChatIds.textView_message);
    confirmMessageView = findViewById( ChatIds.textView_message_confirm );

    // The comparison is against fully qualified class names, so renaming or moving one of these
    // activities silently stops the confirm message from appearing.
    String foregroundActivity = getIntent().getStringExtra( "ForegroundActivity" );
    if( foregroundActivity.equals( "jp.co.obbetec.mb050chatmodule.chat.activity.ConfirmVideoViewActivity" )
            || foregroundActivity.equals( "jp.co.obbetec.mb050chatmodule.chat.activity.VideoEditingActivity" )
            || foregroundActivity.equals( "jp.co.obbetec.mb050chatmodule.chat.activity.CameraActivity" ) )
    {
      confirmMessageView.setVisibility( View.VISIBLE );
    }
  }

  @Override
  protected void onPause()
  {
    // ChatPreferences is told about the pause before the framework pause runs, and about the
    // resume after it.
    ChatPreferences.onActivityPause(this);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    ChatPreferences.onActivityResume(this);
    super.onResume();

    // Rebinding on every resume replaces the previous listeners instead of adding to them.
    setupButtons(TAG, this);
  }

}
