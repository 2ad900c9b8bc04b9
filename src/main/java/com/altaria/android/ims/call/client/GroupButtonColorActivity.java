package com.altaria.android.ims.call.client;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.provider.AppContract;
import com.garrebex.voip.android.com050plus.R;

import java.util.Arrays;

import app.call.ColorPalette;

/**
 * Picks the colour of a group's button from the palette. The choice is stored by group id in
 * AppContract.ContactGroups, where the group list reads it, and the screen closes.
 */
public class GroupButtonColorActivity extends BaseActivity {

    private long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_button_color);

        groupId = getIntent().getLongExtra("group_id", -1);
        String display = getIntent().getStringExtra("group_display");
        int count = getIntent().getIntExtra("group_count", 0);
        ((TextView) findViewById(R.id.group_color_title))
                .setText(getString(R.string.group_color_title, display, count));

        GridView grid = findViewById(R.id.group_color_grid);
        grid.setAdapter(new ArrayAdapter<Integer>(this, R.layout.group_color_item,
                Arrays.asList(ColorPalette.colorResIds)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                int color = Color.parseColor(getString(ColorPalette.getColorResId(position)));
                view.setBackgroundColor(color);
                ((TextView) view).setText(null);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveColor(position);
                finish();
            }
        });
    }

    /** Updates the group's row, or adds one when the group has no colour yet. */
    private void saveColor(int paletteIndex) {
        ContentValues values = new ContentValues();
        values.put(AppContract.ContactGroups.COLUMN_COLOR, paletteIndex);
        String[] args = {String.valueOf(groupId)};
        int updated = getContentResolver().update(AppContract.ContactGroups.CONTENT_URI, values,
                AppContract.ContactGroups.COLUMN_GROUP_ID + " = ?", args);
        if (updated == 0) {
            values.put(AppContract.ContactGroups.COLUMN_GROUP_ID, groupId);
            getContentResolver().insert(AppContract.ContactGroups.CONTENT_URI, values);
        }
    }
}
