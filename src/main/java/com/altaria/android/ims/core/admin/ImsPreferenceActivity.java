/*
 * Lists the IMS settings screens, opens the one chosen, and lets the options menu start, stop or
 * shut down the IMS service. buildItems makes one map per screen, with a display name under "name"
 * and a launch Intent under "intent". onViewInflated binds the names to a simple list, and
 * onListItemClick takes the Intent back out of the clicked map and launches it through
 * resultLauncher. When that screen finishes, its result code comes back to handleActivityResult,
 * where 1001 marks a changed setting. The service Intents come from the ImsServiceLauncher fetched
 * from ObjectCache in onCreate.
 */
package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.admin.Com9903Activity;
import com.altaria.android.ims.call.admin.Com9905Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.IntentActions;
import app.device.ObjectCache;
import app.notification.ResourceRegistry;
import app.util.AppUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImsPreferenceActivity extends BaseListActivity implements IntentActions {
	
	/**
	 * Set in onCreate; onMenuItemSelected needs it for each of the three service commands.
	 */
	private ImsServiceLauncher serviceController;
	
	/**
	 * Registered as a field initialiser so that registration happens before the activity is
	 * created, as the Activity Result API requires; every result is passed on with request code 0.
	 */
	private ActivityResultLauncher<Intent> resultLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					handleActivityResult(0, result.getResultCode(), result.getData());
				}
			});

	/**
	 * resultLauncher always passes request code 0, so only the result code decides the outcome. A
	 * screen that set 1001 after a change leads to the extra info line; any other code, such as a
	 * plain back press, logs only the debug line.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		Logger.debug("ImsPreferenceActivity", "onActivityResult: " + "requestCode=[" + requestCode + "], " + "resultCode=[" + resultCode + "]");
		
		// 1001 is set by the settings screens after a change
		if (requestCode == 0 && resultCode == 1001) {
	    	Logger.info("ImsPreferenceActivity", "onActivityResult" + ": restart IMS service");
		}
	}
	
	/**
	 * Builds seven entries in the order the list shows them, from network to hgw. Each map must
	 * keep the "name" key for the adapter and the "intent" key for onListItemClick, so a new
	 * screen needs both.
	 */
	protected List<Map<String, Object>> buildItems() {
		
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> networkItem;
		Map<String, Object> userItem;
		Map<String, Object> authItem;
		Map<String, Object> tlsItem;
		Map<String, Object> stackItem;
		Map<String, Object> coreItem;
		Map<String, Object> hgwItem;
		
		networkItem = new HashMap<String, Object>();
		networkItem.put("name", getString(ResourceRegistry.StringIds.networkSettingsTitle()));
		networkItem.put("intent", new Intent(ImsPreferenceActivity.this, ImsNetworkPrefActivity.class));
		items.add(networkItem);
		
		userItem = new HashMap<String, Object>();
		userItem.put("name", getString(ResourceRegistry.StringIds.userSettingsTitle()));
		userItem.put("intent", new Intent(ImsPreferenceActivity.this, Com9903Activity.class));
		items.add(userItem);
		
		authItem = new HashMap<String, Object>();
		authItem.put("name", getString(ResourceRegistry.StringIds.authSettingsTitle()));
		authItem.put("intent", new Intent(ImsPreferenceActivity.this, ImsAuthPrefActivity.class));
		items.add(authItem);
		
		tlsItem = new HashMap<String, Object>();
		tlsItem.put("name", getString(ResourceRegistry.StringIds.tlsSettingsTitle()));
		tlsItem.put("intent", new Intent(ImsPreferenceActivity.this, Com9905Activity.class));
		items.add(tlsItem);
		
		stackItem = new HashMap<String, Object>();
		stackItem.put("name", getString(ResourceRegistry.StringIds.stackSettingsTitle()));
		stackItem.put("intent", new Intent(ImsPreferenceActivity.this, ImsStackPrefActivity.class));
		items.add(stackItem);
		
		coreItem = new HashMap<String, Object>();
		coreItem.put("name", getString(ResourceRegistry.StringIds.coreSettingsTitle()));
		coreItem.put("intent", new Intent(ImsPreferenceActivity.this, ImsCorePrefActivity.class));
		items.add(coreItem);
		
		hgwItem = new HashMap<String, Object>();
		hgwItem.put("name", getString(ResourceRegistry.StringIds.hgwSettingsTitle()));
		hgwItem.put("intent", new Intent(ImsPreferenceActivity.this, ImsHgwPrefActivity.class));
		items.add(hgwItem);
		
		return items;
	}

	/*
	 * OVERRIDE
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setListContent(ResourceRegistry.LayoutIds.imsPreferenceLayout(), ResourceRegistry.MenuItemIds.preferenceList());
        
        // The cached entry under 1 is cast to ImsServiceLauncher, so it must hold one when this
        // screen is created.
        serviceController = (ImsServiceLauncher) ObjectCache.get(1);
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	boolean ret;
    	
    	Logger.info("ImsPreferenceActivity", "onCreateOptionsMenu");
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceRegistry.MenuIds.imsPreferenceMenu(), menu);
     
        ret = true;
        return ret;
    }

    @Override
    public void onDestroy() {
    	
    	Logger.info("ImsPreferenceActivity", "onDestroy");
    	
    	super.onDestroy();

    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

    	Intent service = null;
    	
    	Logger.info("ImsPreferenceActivity", "onMenuItemSelected. id=[" + item.getItemId() + "], FIRST=[" + android.view.Menu.FIRST + "]");
    	
    	// Each of the three service items only picks an Intent, and the single startService call
    	// below sends whichever one was chosen.
    	if (item.getItemId() == ResourceRegistry.MenuItemIds.menuStart()) {
    		
    		Logger.info("ImsPreferenceActivity", "be91_menu_start");
    			
            service = serviceController.getStartIntent(this);	// boot
            
    	} else if (item.getItemId() == ResourceRegistry.MenuItemIds.menuStop()) {
    		
    		Logger.info("ImsPreferenceActivity", "be91_menu_stop");
    		
    		service = serviceController.getStopIntent(this);	// stop
            
    	} else if (item.getItemId() == ResourceRegistry.MenuItemIds.menuShutdown()) {
    		
    		Logger.warn("ImsPreferenceActivity", "be91_menu_shutdown");
    		
    		service = serviceController.getShutdownIntent(this);	// shutdown

    	} else {
    		
    		// Every other item goes to the superclass and returns here, so startService is reached
    		// only with one of the three service Intents.
    		return super.onMenuItemSelected(featureId, item);
    		
    	}
    	
		startService(service);

    	return true;
        
    }

    @Override
    public void onPause() {
    	
    	Logger.info("ImsPreferenceActivity", "onPause");
    	
    	super.onPause();

    }

    @Override
    public void onResume() {
    	
    	super.onResume();

    }
    
    @Override
    public void onViewInflated(View view) {
    	
        super.onViewInflated(view);
        
        // SimpleAdapter copies each map's "name" value into android.R.id.text1 of the stock
        // one-line row, while the maps stay the list items that onListItemClick reads back.
        setListAdapter(new SimpleAdapter(this, buildItems(), android.R.layout.simple_list_item_1, new String[] {"name"}, new int[] {android.R.id.text1}));
        
        // Typing on this screen filters the rows by their visible name text.
        getListView().setTextFilterEnabled(true);
        
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// getItemAtPosition returns the map built in buildItems, so its "intent" entry is the
    	// screen to open.
    	Map<String, Object> map = (Map<String, Object>) l.getItemAtPosition(position); 
    	
    	// Launching through resultLauncher instead of startActivity is what sends the screen's
    	// result code back to handleActivityResult.
    	AppUtils.launchActivityForResult(this, (Intent)map.get("intent"), resultLauncher);
    	
    }
    
}
