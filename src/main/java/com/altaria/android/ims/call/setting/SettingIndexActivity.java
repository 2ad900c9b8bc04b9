/*
 * Lists the available setting screens and opens the chosen one for a result. onViewInflated builds
 * the rows with buildSettingItems and binds only their names through a SimpleAdapter;
 * onListItemClick takes the Intent kept in the clicked row and launches it through
 * settingLauncher. Which rows appear depends on which classes load and whether the IMS launcher
 * reports ready, and the rows are rebuilt each time onViewInflated runs.
 */
package com.altaria.android.ims.call.setting;

import app.notification.ResourceRegistry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.admin.CallPreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.device.DeviceEnvironment;

import app.util.ActivityChecker;
import app.util.AppUtils;
import app.util.Logger;

import app.call.resolver.CallServiceResolver;
import app.voip.bridge.ImsServiceLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingIndexActivity extends BaseListActivity {
    /**
     * Registered as a field initializer, as registerForActivityResult requires. Every row shares
     * this launcher, so onSettingResult always gets request code 0 and cannot tell which screen
     * returned.
     */
    private ActivityResultLauncher<Intent> settingLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            SettingIndexActivity.this
                                    .onSettingResult(0, result.getResultCode(), result.getData());
                        }
                    });

    /**
     * Builds the entries in display order, and the position chosen in onListItemClick indexes straight
     * into this list. Entries looked up with Class.forName are left out silently when the class
     * cannot be loaded.
     */
    private List<Map<String, Object>> buildSettingItems() {
        // With IMS ready and every optional class present, the order is account, call setting,
        // sound, about, IMS admin, call preference, application preferences. With IMS not ready,
        // it shrinks to account, about, IMS admin, call preference.
        List<Map<String, Object>> options = new ArrayList<>();

        try {
            Class<?> settingClass =
                    Class.forName(
                            "com.altaria.android.ims.call.setting.AccountSettingActivity");

            Map<String, Object> map = new HashMap<>();
            map.put("name", getString(ResourceIds.StringIds.accountSettingTitle()));
            map.put("intent", new Intent(this, settingClass));
            options.add(map);
        } catch (Exception localException1) {
        }
        // Application object 1 is cast to ImsServiceLauncher; its readiness is read once and gates
        // the call setting, sound setting and application preference rows.
        boolean isImsActive = ((ImsServiceLauncher) SpitzApplication.getObject(1)).isReady(this);
        if (isImsActive) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", getString(ResourceIds.StringIds.callSettingTitle()));
            map.put("intent", new Intent(this, CallSettingPrefActivity.class));
            options.add(map);
            // The system sound settings row appears only where ActivityChecker reports that the
            // action can be handled.
            if (ActivityChecker.isActivityAvailable(this, "android.settings.SOUND_SETTINGS")) {
                map = new HashMap<>();
                map.put("name", getString(ResourceIds.StringIds.soundSettingTitle()));
                map.put("intent", new Intent("android.settings.SOUND_SETTINGS"));
                options.add(map);
            }
        }
        try {
            Class<?> settingClass =
                    Class.forName("com.altaria.android.ims.call.setting.AboutActivity");

            Map<String, Object> map = new HashMap<>();
            map.put("name", getString(ResourceIds.StringIds.aboutTitle()));
            map.put("intent", new Intent(this, settingClass));
            options.add(map);
        } catch (Exception localException2) {
        }
        // These two rows are added in every case; the admin row uses an implicit action built from
        // DeviceEnvironment.ACTION_PREFIX.
        Map<String, Object> map = new HashMap<>();
        map.put("name", getString(ResourceIds.StringIds.imsAdminTitle()));
        map.put("intent", new Intent(DeviceEnvironment.ACTION_PREFIX + "IMS_ADMIN"));
        options.add(map);

        map = new HashMap<>();
        map.put("name", getString(ResourceIds.StringIds.callPreferenceTitle()));
        map.put("intent", new Intent(this, CallPreferenceActivity.class));
        options.add(map);
        if (isImsActive) {
            try {
                Class<?> settingClass =
                        Class.forName(
                                "com.altaria.android.ims.call.admin.ApplicationPrefActivity");

                map = new HashMap<>();
                map.put("name", getString(ResourceIds.StringIds.applicationPrefTitle()));
                map.put("intent", new Intent(this, settingClass));
                options.add(map);
            } catch (Exception localException3) {

            }
        }
        return options;
    }

    /**
     * Only logs: settingLauncher always passes request code 0, and a result code of 1001 adds an
     * info line.
     */
    private void onSettingResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(
                "CallSettingActivity",
                new StringBuilder()
                        .append("onActivityResult: requestCode=[")
                        .append(requestCode)
                        .append("], resultCode=[")
                        .append(resultCode)
                        .append("]")
                        .toString());
        if ((requestCode == 0) && (resultCode == 1001)) {
            Logger.info("CallSettingActivity", "onActivityResult: restart IMS service");
        }
    }

    /**
     * Casts application object 2; a ClassCastException follows if it is not a CallServiceResolver.
     */
    protected CallServiceResolver getCallService() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout and menu only; the adapter is attached in onViewInflated.
        super.setListContent(ResourceRegistry.LayoutIds.settingList(), ResourceRegistry.MenuItemIds.settingIndex());
    }

    @Override
    public void onDestroy() {
        Logger.info("CallSettingActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.info("CallSettingActivity", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewInflated(View view) {
        // The adapter shows only the "name" value in text1. The "intent" value rides along in each
        // map for onListItemClick.
        SimpleAdapter adapter =
                new SimpleAdapter(
                        this,
                        buildSettingItems(),
                        android.R.layout.simple_list_item_1,
                        new String[] {"name"},
                        new int[] {android.R.id.text1});

        super.setListAdapter(adapter);
        // Typing filters rows through SimpleAdapter's filter on the name text. onListItemClick
        // reads the row with getItemAtPosition, which follows the filtered adapter, so positions
        // still resolve to the shown entry.
        super.getListView().setTextFilterEnabled(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each row is one of buildSettingItems' maps, so its intent value is the Intent built for
        // that screen, launched unchanged.
        Map<?, ?> map = (Map<?, ?>) l.getItemAtPosition(position);
        Intent intent = (Intent) map.get("intent");

        AppUtils.launchActivityForResult(this, intent, this.settingLauncher);
    }
}
