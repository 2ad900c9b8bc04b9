/*
 * Header bar that inflates a layout resolved by LayoutInflaterHelper from an attribute into
 * itself. It then exposes the edit and right buttons as public fields for the screen to wire.
 * Inflation has to finish before getViews, or the lookups find nothing.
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

public class TitleWithEditButton extends RelativeLayout
{
	public Button rightButton;

	public Button editButton;
	//for xml loading
	private Context context_m;

	public TitleWithEditButton(Context context_m, AttributeSet attrs)
	{
		super(context_m, attrs);
		// Kept for the helper lookup, which casts it to Activity, so this view needs an Activity
		// context.
		this.context_m = context_m;
		inflateLayout();
		getViews();

	}

	// Loads Layout
	private void inflateLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutInflaterHelper.getInstance((Activity) context_m).resolveLayout(ChatAttrs.title_with_edit_button), this, true);
	}

	// Gets all views
	private void getViews()
	{
		// Both buttons come from the resolved layout; a layout without these ids leaves the fields
		// null.
		editButton = (Button) this.findViewById(ChatIds.bt_edit);
		rightButton = (Button) this.findViewById(ChatIds.bt_right);
		TextView headerTextView = (TextView) this.findViewById(ChatIds.tv_header);
	}

}
