package com.altaria.android.ims.call.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;

import com.garrebex.voip.android.client.CommonCallLogItemActivity;
import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;
import com.altaria.android.ims.chat.ChatManager;
import com.altaria.android.ims.chat.ChatRoomOpener;
import app.ui.MessageDialog.MessageDialogBuilder;
import app.ui.WaitDialog.WaitDialogBuilder;
import app.util.DialogHelper;
import app.util.Logger;

import chatlib.core.api.callback.ChatRoomListener;
import chatlib.core.api.callback.ChatRoomResultListener;
import chatlib.core.api.callback.request.ChatRoomRequest;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatDetailActivity;

public class CallLogChatItemActivity extends CommonCallLogItemActivity {

    private ChatRoomOpener chatManager;
    /**
     * Set in onResume and cleared in onPause; it decides whether dialogs show now or wait.
     */
    private boolean inForeground = false;   // アプリがフォアグランドにあるかどうかのフラグ
    /**
     * -1 means nothing is pending. Only one dialog is held; a later deferral overwrites an earlier
     * one.
     */
    private int pendingDialogId = -1;
    private Bundle pendingDialogBundle = null;

    protected class ChatViewHolder extends CallLogItemActivity.ViewHolder {
        ImageButton chatButton;
    }

    @Override
    public Dialog createDialog(int id, Bundle args, final DialogHelper manager) {
        switch (id) {
            case R.id.waiting_dialog:
                return new WaitDialogBuilder(this, manager).build();
            case R.id.error_dialog:
                MessageDialogBuilder b = new MessageDialogBuilder(this, manager);
                // The error dialog needs args carrying "message".
                b.setMessage(args.getString("message"));
                return b.build();
        }
        return super.createDialog(id, args, manager);
    }

    @Override
    protected ChatViewHolder createViewHolder() {
        return new ChatViewHolder();
    }

    /**
     * CallLogListのアダプター
     *
     * @param c カーソル
     * @return CallLogChatCursorAdapter
     */
    @Override
    protected CursorAdapter createAdapter(Cursor c) {
        return new CallLogChatCursorAdapter(c);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatManager = ChatManager.getInstance().getRoomOpener();
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The flag is set before the pending dialog is retried, so showDialogOrDefer shows it
        // instead of deferring it again.
        inForeground = true;
        super.onResume();
        if (-1 != pendingDialogId) {
            showDialogOrDefer(pendingDialogId, pendingDialogBundle);
        }
    }

    /**
     * ダイアログを表示する。バックグラウンドの場合は表示を保留する。
     *
     * @param dialogId ダイアログの id
     * @param bundle   show に渡すバンドル
     */
    private void showDialogOrDefer(int dialogId, Bundle bundle) {
        if (inForeground) {
            DialogHelper.show(this, dialogId, bundle);
            // The pending slot is cleared only when the dialog just shown is the pending one.
            if (dialogId == pendingDialogId) {
                pendingDialogId = -1;
                pendingDialogBundle = null;
            }
        } else {
            pendingDialogId = dialogId;
            pendingDialogBundle = bundle;
            Logger.info("CallLogChatItemActivity", "App is in background. Pending showDialog id: " + pendingDialogId);
        }
    }

    /**
     * CallLogListのAdapter
     */
    protected class CallLogChatCursorAdapter extends CallLogItemActivity.CallLogAdapter {

        public CallLogChatCursorAdapter(Cursor c) {
            super(c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            super.bindView(view, context, cursor);
            ChatViewHolder holder = (ChatViewHolder) view.getTag();
            // Position and row id are captured at bind time; clicks re-read the row from the list
            // at that position.
            final int position = cursor.getPosition();
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));

            holder.photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    handleItemClick((Cursor) getListView().getItemAtPosition(position), id);
                }
            });

            holder.iconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    handleItemClick((Cursor) getListView().getItemAtPosition(position), id);
                }
            });

            // チャットボタン
            final String number = holder.numberView.getText().toString();
            if (canUseChat(number)) {
                // The chat button follows photoView's visibility rather than being forced visible.
                holder.chatButton.setVisibility(holder.photoView.getVisibility());
                holder.chatButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Logger.debug("CallLogChatItemActivity", "number=["+number+"]");
                        DialogHelper.show(CallLogChatItemActivity.this,
                                R.id.waiting_dialog, null);
                        new ChatRoomCallback(number).createRoom();
                    }
                });
            } else {
                // Recycled rows may still show the button from an earlier bind, so it is hidden
                // explicitly.
                holder.chatButton.setVisibility(View.GONE);
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            View view = super.newView(context, cursor, parent);
            ChatViewHolder holder = (ChatViewHolder) view.getTag();
            // The chat button is looked up once per new row and kept in the holder that bindView
            // casts from the tag.
            holder.chatButton = (ImageButton) view.findViewById(ViewIds.getChatButtonId());
            view.setTag(holder);
            return view;
        }
    }

    /**
     * チャットルームが開ける状態かどうかを返す。
     *
     * @param number 発着の電話番号
     * @return チャットルームが作成できる状態の場合は true
     */
    private boolean canUseChat(String number) {
        // オプションチェック
        if(!chatManager.isChatOptionEnabled()) {
            // Both the chat option and the number's category must pass before the button appears.
            return false;
        }
        // カテゴリチェック
        if(!getCallManager().isChatCategory(CallLogChatItemActivity.this, number)) {
            return false;
        }
        return true;
    }

    /**
     * 指定の一意IDに対応するチャットルームを開く。
     *
     */
    private void openChatRoom(final String roomId) {
        startActivity(new Intent(CallLogChatItemActivity.this, ChatDetailActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("chatRoomID", roomId));

    }

    private class ChatRoomCallback implements ChatRoomResultListener, ChatRoomListener {

        String phoneNumber;

        public ChatRoomCallback(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * @param error   リクエストエラーの内容。
         * @param enabled 利用可能であれば true、それ以外は false。
         */
        @Override
        public void onChatAvailability(ChatRoomRequest error, boolean enabled) {
            Logger.debug("CallLogChatItemActivity", "Callback: Error=["+error+"]" +
                    " enabled=["+enabled+"]");
            if (enabled) {
                // Passes this as the listener so the result arrives in onChatRoomResult.
                chatManager.openRoom(phoneNumber, false, this);
            } else {
                // Dialog work is posted to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DialogHelper.dismiss(CallLogChatItemActivity.this, R.id.waiting_dialog);
                        Bundle b = new Bundle();
                        b.putString("message",
                                getString(StringIds.getChatRoomErrorMessageId()));
                        // Goes through showDialogOrDefer, so while the activity is in the
                        // background the error waits for onResume.
                        showDialogOrDefer(R.id.error_dialog, b);
                    }
                });
            }
        }

        /**
         * @param error   リクエストエラーの内容。
         * @param roomId ルーム一意ID
         */
        @Override
        public void onChatRoomResult(ChatRoomRequest error, String roomId) {
            Logger.debug("CallLogChatItemActivity", "Callback: Error=["+error+"]" +
                    " RoomID=["+roomId+"]");
            DialogHelper.dismiss(CallLogChatItemActivity.this, R.id.waiting_dialog);
            // A null or empty room id is treated as failure.
            if (!TextUtils.isEmpty(roomId)) {
                openChatRoom(roomId);
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        b.putString("message",
                                getString(StringIds.getChatRoomErrorMessageId()));
                        showDialogOrDefer(R.id.error_dialog, b);
                    }
                });
            }

        }

        public void createRoom() {
            // Availability is checked first; a room is opened only if onChatAvailability reports
            // it enabled.
            chatManager.checkAvailability(phoneNumber, this);
        }
    }
}
