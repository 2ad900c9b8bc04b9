/*
 * Compound view that inflates a fixed room-member layout into itself and looks up its member list
 * and TitleWithEditButton header when constructed.
 */
package jp.co.obbetec.mb050chatmodule.chat.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;

public class ChatMember_2_2 extends RelativeLayout
{

	public ChatMember_2_2(Context context_m, AttributeSet attrs)
	{
		super(context_m, attrs);

		setupViews();

	}

	private void setupViews()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the layout's views become children of this RelativeLayout.
		inflater.inflate(ChatLayouts.anl_activity_chat_room_2_2, this, true);
		ListView memberList = (ListView) this.findViewById(ChatIds.lvMember);
		TitleWithEditButton titleWithEditButton = (TitleWithEditButton) this.findViewById(ChatIds.title);
	}

}
