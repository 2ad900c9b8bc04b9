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
 * Call preference menu of the settings list: codec, control plane, user plane and sound engine
 * screens. A row whose screen class cannot be loaded is left out.
 */
public class CallPreferenceActivity extends BaseListActivity {

	/** Screen classes in display order; their row names are R.array.call_preference_items in the same order. */
	private static final String[] SCREENS = {
		"com.altaria.android.ims.call.admin.CodecMobilePrefActivity",
		"com.altaria.android.ims.call.admin.CodecWifiPrefActivity",
		"com.altaria.android.ims.call.admin.ControlPlanePrefActivity",
		"com.altaria.android.ims.call.admin.UserPlanePrefActivity",
		"com.altaria.android.ims.call.admin.ESoundPrefActivity",
	};

	private List<Map<String, Object>> buildItems() {
		String[] names = getResources().getStringArray(R.array.call_preference_items);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < SCREENS.length; i++) {
			try {
				Class<?> screen = Class.forName(SCREENS[i]);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("name", names[i]);
				item.put("intent", new Intent(this, screen));
				items.add(item);
			} catch (ClassNotFoundException e) {
				Logger.debug("CallPreferenceActivity", "no screen " + SCREENS[i]);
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
