package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrebex.voip.android.com050plus.R;

import java.util.ArrayList;

import chat.core.lib.base.settings.prefs.ChatPreferences;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;
import sdk.chat.lib.core.model.callback.SimpleCallback;

/**
 * The blocked users; tapping one offers to unblock them.
 */
public class ChatBlockListActivity extends Activity {
    private static ChatBlockListActivity instance;

    private ArrayAdapter<String> adapter;
    private final ArrayList<String> blockedIds = new ArrayList<String>();

    /**
     * @return the block list while it is open, else null
     */
    public static ChatBlockListActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_block_list);
        instance = this;
        ListView list = (ListView) findViewById(R.id.chat_block_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, blockedIds);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmUnblock(blockedIds.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void reload() {
        blockedIds.clear();
        for (String userId : ChatPreferences.getBlockedUsers()) {
            blockedIds.add(Utilities.fixIntPrefix(userId));
        }
        adapter.notifyDataSetChanged();
    }

    private void confirmUnblock(final String number) {
        new AlertDialog.Builder(this, ChatStyles.chat_alert_dialog)
                .setMessage(ChatStrings.unblock_would_u_like)
                .setPositiveButton(ChatStrings.unblock_in_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatPreferences.unblockUser(Utilities.normalize050Prefix(number), new SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reload();
                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode) {
                                Utilities.showAlertDialog(ChatBlockListActivity.this,
                                        getString(ChatStrings.anl_chat_popup_5090));
                            }
                        });
                    }
                })
                .setNegativeButton(ChatStrings.cancel, null)
                .show();
    }
}
