/*
 * A Button subclass that disables a configured group of related views before running its own click
 * listener. setOnClickListener stores the caller's listener and installs a private ClickHandler
 * instead, so every click first disables the group and then delegates. The button never re-enables
 * the group on its own; callers must invoke enableRelatedButtons.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class OssButton extends Button {

    private List<View> relatedButtons;

    /**
     * Caller's listener, stored here and run by ClickHandler after the group is disabled.
     */
    private OnClickListener clickListener;

    /**
     * Disables the group before delegating, so the group is already off while the caller's
     * listener runs.
     */
    private class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            disableRelatedButtons();
            if (OssButton.this.clickListener != null) {
                OssButton.this.clickListener.onClick(v);
            }
        }

    }

    /**
     * Only the layout-inflation constructors exist, so the button is meant to be declared in XML.
     */
    public OssButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OssButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * このボタン押下時に一時的に無効化する関連ボタンを設定する
     * @param buttons 関連ボタン
     */
    public void setRelatedButtons(List<View> buttons) {
        this.relatedButtons = buttons;
    }


    public List<View> getRelatedButtons() {
        return this.relatedButtons;
    }

    /**
     * 「関連ボタン」を無効化します。
     */
    public void disableRelatedButtons() {
        // With no list set, both disable and enable do nothing; each view in the list is changed,
        // the clicked button too if it is in the list.
        if (null != this.relatedButtons) {
            for (View button : this.relatedButtons) {
                button.setEnabled(false);
            }
        }
    }

    /**
     * 「関連ボタン」を有効化します。
     */
    public void enableRelatedButtons() {
        if (null != this.relatedButtons) {
            for (View button : this.relatedButtons) {
                button.setEnabled(true);
            }
        }
    }

    /**
     * Passing null still installs the wrapper, so clicks keep disabling the related buttons.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
        super.setOnClickListener(new ClickHandler());
    }

}
