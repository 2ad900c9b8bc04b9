/*
 * Header bar that inflates a layout resolved by LayoutInflaterHelper from an attribute into
 * itself. It exposes the right button and header text as public fields. The constructor inflates
 * first and then looks up the views.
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

import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;

public class TitleWithStartButton extends RelativeLayout
{
	public Button rightButton;

	public TextView headerText;
	//for xml loading
	private Context context;

	public TitleWithStartButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Needed by inflateLayout, which casts it to Activity, so this view requires an Activity
		// context.
		this.context = context;
		inflateLayout();
		getViews();

	}

	// Loads Layout
	private void inflateLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutInflaterHelper.getInstance((Activity) context).resolveLayout(ChatAttrs.title_with_invite_button), this, true);
	}

	// Gets all views
	private void getViews()
	{
		// Both lookups depend on the resolved layout defining these ids; otherwise the fields stay
		// null.
		rightButton = (Button) this.findViewById(ChatIds.bt_right);
		headerText = (TextView) this.findViewById(ChatIds.tv_header);
	}
}
