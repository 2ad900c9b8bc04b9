package com.altaria.android.ims.call.client;

import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;

import app.ui.ContactFragment;

/**
 * The contact list that the call screen's menu opens, to look a number up during a call: it shows
 * the contacts tab's fragment on its own.
 */
public class SearchContactListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ContactFragment()).commit();
        }
    }
}
