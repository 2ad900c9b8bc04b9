/*
 * Compound view that inflates a layout resolved by LayoutInflaterHelper from an attribute into
 * itself. It then fills the begin-chat button label and a two-line prompt from string resources.
 * Its public fields expose the button, the background and the text to the screen that holds it.
 */
package jp.co.obbetec.mb050chatmodule.chat.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.module.lib.core.ChatAttrs;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatStrings;

import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;

public class ChatMember_2_1 extends RelativeLayout
{
	public Button beginChatButton;
	//for xml loading
	public Context context;
	public RelativeLayout background;
	public TextView beginChatText;

	public ChatMember_2_1(Context context_m, AttributeSet attrs)
	{
		super(context_m, attrs);
		// Stored before setupViews runs, because setupViews reads it for the helper and the
		// strings.
		this.context = context_m;
		setupViews();

	}

	private void setupViews()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context is cast to Activity, so this view only works when inflated within an
		// Activity.
		inflater.inflate(LayoutInflaterHelper.getInstance((Activity) context).resolveLayout(ChatAttrs.activity_chat_create_room), this, true);
		beginChatButton = (Button) this.findViewById(ChatIds.bt_begin_chat);
		beginChatButton.setText(context.getText(ChatStrings.bt_begin_chat).toString());

		background = (RelativeLayout) this.findViewById(ChatIds.rlbg);

		beginChatText = (TextView) this.findViewById(ChatIds.tv_begin_chat);
		// Joins two string resources with a line break to form the two-line prompt.
		beginChatText.setText(context.getString(ChatStrings.tv_begin_chat_fline) + "\n" + context.getString(ChatStrings.tv_begin_chat_secondline));
	}

}
