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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin menu opened from the main screen's options menu. Each row opens one admin screen.
 */
public class Com9901CActivity extends BaseListActivity {

	/** Screen classes in display order; their row names are {@link #namesId()} in the same order. */
	protected Class<?>[] screens() {
		return new Class<?>[] {
			Com9902CActivity.class,
			Com9903Activity.class,
			Com9904Activity.class,
			Com9905Activity.class,
			Com9906Activity.class,
			Com9909Activity.class,
			Com9912Activity.class,
			Com9913Activity.class,
			Com9914Activity.class,
			Com9915Activity.class,
			Com9916Activity.class,
			Com9917Activity.class,
			Com9921Activity.class,
			Com9922Activity.class,
			Com9923Activity.class,
			Com9926Activity.class,
		};
	}

	protected int namesId() {
		return R.array.com9901_items;
	}

	private List<Map<String, Object>> buildItems() {
		String[] names = getResources().getStringArray(namesId());
		Class<?>[] screens = screens();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < screens.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", names[i]);
			item.put("intent", new Intent(this, screens[i]));
			items.add(item);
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
