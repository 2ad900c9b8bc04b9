package com.altaria.android.ims.call.admin;

import app.notification.ResourceRegistry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.altaria.android.ims.call.BaseListActivity;
import com.garrebex.voip.android.com050plus.R;

import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin menu opened from the main screen's options menu. Each row opens one admin screen; a row
 * whose screen class cannot be loaded is left out.
 */
public class Com9901CActivity extends BaseListActivity {

	/** Screen classes in display order; their row names are R.array.com9901_items in the same order. */
	private static final String[] SCREENS = {
		"com.altaria.android.ims.call.admin.Com9902CActivity",
		"com.altaria.android.ims.call.admin.Com9903Activity",
		"com.altaria.android.ims.call.admin.Com9904Activity",
		"com.altaria.android.ims.call.admin.Com9905Activity",
		"com.altaria.android.ims.call.admin.Com9906Activity",
		"com.altaria.android.ims.call.admin.Com9909Activity",
		"com.altaria.android.ims.call.admin.Com9912Activity",
		"com.altaria.android.ims.call.admin.Com9913Activity",
		"com.altaria.android.ims.call.admin.Com9914Activity",
		"com.altaria.android.ims.call.admin.Com9915Activity",
		"com.altaria.android.ims.call.admin.Com9916Activity",
		"com.altaria.android.ims.call.admin.Com9917Activity",
		"com.altaria.android.ims.call.admin.Com9921Activity",
		"com.altaria.android.ims.call.admin.Com9922Activity",
		"com.altaria.android.ims.call.admin.Com9923Activity",
		"com.altaria.android.ims.call.admin.Com9926Activity",
	};

	private List<Map<String, Object>> buildItems() {
		String[] names = getResources().getStringArray(R.array.com9901_items);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < SCREENS.length; i++) {
			try {
				Class<?> screen = Class.forName(SCREENS[i]);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("name", names[i]);
				item.put("intent", new Intent(this, screen));
				items.add(item);
			} catch (ClassNotFoundException e) {
				Logger.debug("Com9901CActivity", "no screen " + SCREENS[i]);
			}
		}
		return items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListContent(ResourceRegistry.LayoutIds.listLayout(), ResourceRegistry.MenuItemIds.listMenu());
	}

	@Override
	public void onViewInflated(View view) {
		setListAdapter(new SimpleAdapter(this, buildItems(), android.R.layout.simple_list_item_1,
				new String[] {"name"}, new int[] {android.R.id.text1}));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Map<?, ?> map = (Map<?, ?>) l.getItemAtPosition(position);
		AppUtils.startActivitySafely(this, (Intent) map.get("intent"));
	}
}
