/*
 * Edits the chat server WebSocket URL that ChatServerSettings stores. onCreate loads the stored
 * URL into an edit field and fills five preset rows. Tapping a preset copies its text into the
 * field, and reset writes a fixed secure default into the field. Nothing is persisted until save,
 * which stores any non-empty text and shows a dialog asking for a reboot. All listeners act only
 * on urlEdit, so the field is the single place where the pending value lives.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altaria.android.ims.chat.lib.base.ChatPreferenceActivity;

import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatIds;

import chat.core.lib.base.settings.prefs.ChatPreferences;
import chat.core.lib.base.settings.prefs.ChatServerSettings;

import jp.co.obbetec.mb050chatmodule.chat.controls.MessageDialog;
import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;

public class ServerUrlSettingActivity extends ChatPreferenceActivity {
    /**
     * The view fields are assigned in onCreate; the listener fields below are built at
     * construction but read these views only when clicked, by which time they are set.
     */
    Button saveButton;
    Button resetButton;
    EditText urlEdit;
    TextView presetView1;
    TextView presetView2;
    TextView presetView3;
    TextView presetView4;
    TextView presetView5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Server URL");

        // The layout is inflated through the LayoutInflaterHelper singleton and passed as a View
        // rather than as a resource id.
        setContentView(LayoutInflaterHelper.getInstance(this).getLayout(ChatLayouts.server_url_setting));

        saveButton = findViewById(ChatIds.btn_save_setting);
        saveButton.setOnClickListener(saveListener);

        resetButton = findViewById(ChatIds.btn_reset_setting);
        resetButton.setOnClickListener(resetListener);

        urlEdit = findViewById(ChatIds.edt_wss);
        // Tapping the field moves the caret to the end of the text.
        urlEdit.setOnClickListener(selectAllListener);

        // Preloading the stored value means pressing save without edits writes the same URL back.
        String server_url = ChatServerSettings.getServerUrl(this);
        urlEdit.setText(server_url);

        presetView1 = findViewById(ChatIds.tv_wws1);
        presetView1.setOnClickListener(presetListener1);
        // The preset's displayed text is also the value its listener copies, so editing this
        // string changes what gets applied.
        presetView1.setText("ws://dev1.chat-server.example:8000/chat");

        presetView2 = findViewById(ChatIds.tv_wws2);
        presetView2.setOnClickListener(presetListener2);
        presetView2.setText("ws://dev2.chat-server.example:8000/chat");

        presetView3 = findViewById(ChatIds.tv_wws3);
        presetView3.setOnClickListener(presetListener3);
        presetView3.setText("ws://203.0.113.78:8000/chat");

        presetView4 = findViewById(ChatIds.tv_wws4);
        presetView4.setOnClickListener(presetListener4);
        presetView4.setText("ws://203.0.113.79:8000/chat");

        presetView5 = findViewById(ChatIds.tv_wws5);
        presetView5.setOnClickListener(presetListener5);
        presetView5.setText("ws://localhost/chat");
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
    }

    /**
     * Places the caret after the last character, for example at position 4 for a four-character
     * URL; no text is selected.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            urlEdit.setSelection(urlEdit.getText().length());
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String server_url = urlEdit.getText().toString();
            // Only exactly empty text is skipped, with no message; a string of spaces is still
            // saved.
            if(!server_url.equals("")) {
                ChatServerSettings.setServerUrl(server_url, ServerUrlSettingActivity.this);
                // The dialog only tells the user a reboot is needed; this screen does not
                // reconnect with the new URL.
                new MessageDialog(ServerUrlSettingActivity.this, "Please reboot to enable the setting", null, "OK").show();
            }
        }
    };

    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reset only fills the field; the default is stored only if save is pressed
            // afterwards.
            urlEdit.setText("wss://msg.chat-service.example/chat");
        }
    };

    /**
     * The five preset listeners are identical except for which preset view they copy from.
     */
    private View.OnClickListener presetListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            urlEdit.setText(presetView1.getText());
        }
    };

    private View.OnClickListener presetListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            urlEdit.setText(presetView2.getText());
        }
    };

    private View.OnClickListener presetListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            urlEdit.setText(presetView3.getText());
        }
    };

    private View.OnClickListener presetListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            urlEdit.setText(presetView4.getText());
        }
    };

    private View.OnClickListener presetListener5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            urlEdit.setText(presetView5.getText());
        }
    };
}
