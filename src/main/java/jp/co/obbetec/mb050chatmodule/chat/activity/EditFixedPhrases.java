/*
 * Lets the user view and edit five stored fixed phrases through one button that switches between
 * viewing and editing. onResume loads the phrases from ChatStorage into five length-limited
 * fields, which stay disabled until the button is tapped. In edit mode the next tap normalizes
 * each field, drops empty ones, moves the rest to the front, clears the remaining slots, saves and
 * closes; if nothing meaningful is left, a message dialog appears and editing continues.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import chatmodule.sdk.base.core.data.store.ChatStorage;

import java.util.ArrayList;

import jp.co.obbetec.mb050chatmodule.chat.controls.MessageDialog;
import jp.co.obbetec.mb050chatmodule.chat.data.FixedPhraseList;
import jp.co.obbetec.mb050chatmodule.chat.utils.LayoutInflaterHelper;

public class EditFixedPhrases extends Activity {
    Button editButton;
    EditText[] phraseFields;
    FixedPhraseList phrases;
    Context context;

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Enabled fields mean edit mode is active, so this tap is the save tap; the keyboard
            // is hidden before the fields are read.
            if (phraseFields[0].isEnabled()) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(phraseFields[0].getWindowToken(), 0);

                ArrayList<String> list = new ArrayList<String>();
                boolean meaningfulPhrases = false;
                for (int i = 0; i < phraseFields.length; i++) {
                    String value = normalizeSpaces(phraseFields[i].getText().toString());
                    if (isMeaningful(value)) {
                        list.add(value);
                        meaningfulPhrases = true;
                    }
                }

                // Kept phrases move to the front in field order: fields "a", "", "b", "", "" are
                // stored as "a", "b", "", "", "". The stored items must hold at least as many
                // entries as there are fields.
                if (meaningfulPhrases) {
                    for (int i = 0; i < list.size(); i++) {
                        phrases.items[i] = list.get(i);
                    }

                    for (int i = list.size(); i < phraseFields.length; i++) {
                        phrases.items[i] = "";
                    }

                    ChatStorage.saveFixedPhrases(context, phrases);
                    finish();
                } else {
                    new MessageDialog(context, context.getString(ChatStrings.anl_chat_popup_5310), "", context.getString(ChatStrings.ok)).display();
                }
            } else {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(2, 0);
                editButton.setText(ChatStrings.fixed_phrase_ok);
                setFieldsEnabled(true);
                phraseFields[0].setSelection(phraseFields[0].getText().length());
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflaterHelper.getInstance(this).getLayout(ChatLayouts.edit_fixed_phrases));
        RelativeLayout today_category_list = (RelativeLayout) findViewById(ChatIds.rl_edit_title);
        RelativeLayout mess_rellayout = (RelativeLayout) findViewById(ChatIds.rl_edit_content);
        context = this;

        InputFilter[] filterArray = new InputFilter[1];
        // Caps each field at 500 characters.
        filterArray[0] = new InputFilter.LengthFilter(500);

        getWindow().setSoftInputMode(2);

        editButton = ((Button) findViewById(ChatIds.bt_Edit));

        EditText[] nArray = {
                ((EditText) findViewById(ChatIds.Mess1)),
                ((EditText) findViewById(ChatIds.Mess2)),
                ((EditText) findViewById(ChatIds.Mess3)),
                ((EditText) findViewById(ChatIds.Mess4)),
                ((EditText) findViewById(ChatIds.Mess5))};
        phraseFields = nArray;
        for (EditText f : phraseFields) {
            f.setFilters(filterArray);
        }

        setFieldsEnabled(false);
        editButton.setOnClickListener(buttonListener);
        if (phraseFields[0].getText().length() > 2) {
            phraseFields[0].setSelection(1);
        }
    }

    protected void onPause() {
        ChatPreferences.onActivityPaused(this);
        super.onPause();
    }

    protected void onResume() {
        // Reloaded on every resume, so the fields show the stored phrases again and any unsaved
        // typing is replaced when the activity returns to the foreground.
        phrases = ChatStorage.loadFixedPhrases(this);

        e.a.a_2.a(phrases.items.length, phraseFields.length);
        // Field i shows items[i], which needs items to have at least five entries.
        for (int i = 0; i < phraseFields.length; i++) {
            phraseFields[i].setText(phrases.items[i]);
        }
        ChatPreferences.onActivityResumed(this);
        super.onResume();
    }

    private void setFieldsEnabled(boolean en) {
        for (EditText field : phraseFields) {
            field.setEnabled(en);
        }
    }

    /**
     * A value counts as meaningful only if something remains after removing ASCII '0', full-width
     * '０' and surrounding spaces: "00 ０" becomes "" and is dropped, while "a0" becomes "a" and is
     * kept, with its zero still in the stored text.
     */
    private boolean isMeaningful(String value) {
        String tmp;
        if (value.length() > 0) {
            tmp = value.replace("0", "");
            tmp = tmp.replace("０", "");
            tmp = tmp.trim();
        } else {
            tmp = value;
        }
        return !tmp.equals("");
    }

    /**
     * Collapses every run of whitespace, line breaks included, into one space and trims the ends:
     * "  hi\n\n there " becomes "hi there".
     */
    private String normalizeSpaces(String value) {
        String tmp = value;
        if (value.length() > 0) {
            tmp = value.replaceAll("\\s+", " ");
            tmp = tmp.trim();
        }
        return tmp;
    }
}
