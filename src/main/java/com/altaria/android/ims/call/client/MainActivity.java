/*
 * Runs the main tabbed screen of the calling client. On create it takes a call service resolver
 * and a service launcher from the application object table, registers default settings once,
 * starts the background service and builds a pager whose pages are fragments chosen by tab IDs
 * from a string array. Tab taps, launch intents and the new-intent action all end in selectTab,
 * which maps a tab ID to a pager index; the mediator then fires onTabChanged, so opening the call
 * log can clear a notification. A menu button shows a popup filled through the options menu
 * callbacks, and its exit item leads to a confirm dialog, an application shutdown and a delayed
 * finish.
 */
package com.altaria.android.ims.call.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ResourceIds.ArrayIds;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

import app.util.DialogHelper;
import app.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import sip.core2.ProfileRegistry;

import app.call.CallingStateMonitor;
import app.call.NotificationUtil;
import app.call.SettingStore;
import app.call.resolver.CallServiceResolver;
import app.call.resolver.ResolverHelper;
import app.voip.bridge.ImsServiceLauncher;
import app.contacts.ui.ImsActions;
import checks.SettingsChecker;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;

/**
 * The activity is its own confirm listener for the exit dialog and supplies its own tab fragments
 * through the inner adapter. The rawtypes suppression covers the raw Class values the resolver
 * returns.
 */
@SuppressWarnings("rawtypes")
public class MainActivity extends BaseActivity implements ImsActions, ConfirmDialogFactory.ConfirmListener {
    /**
     * Holds the last value reported by the call state listener. It is static, so every instance
     * shares it and it keeps its value after this activity is destroyed; it stays false until the
     * monitor reports.
     */
    public static boolean callable = false;

    /**
     * Taken from application object 2 in onCreate. It supplies the fragment class for each tab,
     * the receiver activity for menu item 12 and the phone state sender used in onResume.
     */
    private CallServiceResolver callServiceResolver = null;
    /**
     * The singleton monitor is kept so the same instance can be unregistered; the field is set to
     * null once that has been done.
     */
    private CallingStateMonitor callingStateMonitor;

    /**
     * Taken from application object 1 in onCreate. initServices asks it for a start intent, so it
     * must be set before initServices runs.
     */
    private ImsServiceLauncher serviceLauncher = null;

    /**
     * Looked up by the current tab ID when the menu button is pressed. A popup found here is
     * reused; when none is found, a new one is built and filled.
     */
    private HashMap<String, PopupMenu> menuCache = new HashMap<String, PopupMenu>();
    /**
     * Created in setupPager. selectTab and getCurrentTabId both read it, so neither may run before
     * setupPager.
     */
    private TabPagerAdapter pagerAdapter = null;
    /**
     * One-shot flag read in onTabChanged. When it is set, the next tab change under the matching
     * profile skips the call log handling and clears the flag.
     */
    protected boolean skipTabSelect = false;

    /**
     * Registered with the CallingStateMonitor singleton in onCreate. It is unregistered in onPause
     * when the activity is finishing, or otherwise in onDestroy. Only the call-active change is
     * acted on.
     */
    private final CallingStateMonitor.CallStateListener callStateListener = new CallingStateMonitor.CallStateListener() {
        @Override
        public void onCallActiveChanged(boolean callable) {
            // The class name is needed because the parameter has the same name as the static field
            // and hides it.
            MainActivity.callable = callable;
            Logger.info("MainActivity", "CallingStateMonitor.onChanged. callable=[" + callable + "]");
        }

        @Override
        public void onDeviceCallActiveChanged(boolean empty) {
        }

        @Override
        public void onUnregisteringChanged(boolean unregistering) {
        }
    };

    /**
     * Forwards the tag of each newly selected tab to onTabChanged. Reselecting the tab that is
     * already selected does nothing, so tapping the current tab again never clears the
     * notification.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tags come from the setup methods. The settings tab sets no tag, so selecting it
            // passes null, which matches none of the checks in onTabChanged.
            onTabChanged((String) tab.getTag());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Wires the menu button to a popup menu built from this activity's own options menu callbacks.
     * Items added in onCreateOptionsMenu therefore appear here, and clicks on them reach
     * onOptionsItemSelected.
     */
    private void setupMenuButton() {
        View mMenuButton = findViewById(ViewIds.menuButton());

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, not at setup time, so the lookup follows whichever page the
                // pager is showing.
                final String tabId = getCurrentTabId();
                final Activity activity = MainActivity.this;

                Logger.verbose("MainActivity", "createMenuPopup activity: " + activity.getComponentName());

                PopupMenu popup = menuCache.get(tabId);

                if (popup == null) {
                    popup = new PopupMenu(activity, view);

                    // Icons must be forced on before the popup is shown, because a popup menu
                    // hides item icons by default.
                    forceShowIcons(popup);

                    // Fill the menu through the options menu callbacks
                    activity.onCreatePanelMenu(0, popup.getMenu());

                    // Routes the popup's clicks through onOptionsItemSelected, so popup items and
                    // options menu items share one handler keyed by item ID.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Logger.verbose("MainActivity", "onMenuItemClick: " + item.toString());

                            onOptionsItemSelected(item);

                            return false;
                        }
                    });
                }

                // Runs on every press, including when a popup is reused, so item state can be
                // updated before each show.
                activity.onPrepareOptionsMenu(popup.getMenu());

                // Show the menu
                popup.show();
            }
        });
    }

    /**
     * Loads a drawable styled by the activity theme; the text-and-icon branch of the tab setup
     * uses it for tab icons.
     */
    private Drawable loadDrawable(int id) {
        return getResources().getDrawable(id, getTheme());
    }

    /**
     * Registers the default value of every listed setting key in the namespace, but only when the
     * stored defaults hash differs from the hash in resources. isInitDone guards the work and
     * setInitDone records the hash last, so if any call throws partway through, the hash is not
     * written and the whole registration runs again at the next start. The method is static, so it
     * works with any context.
     */
    public static void initSettings(Context context) {
        if (isInitDone(context)) {
            Logger.info("MainActivity", "skip initSettings");
            return;
        }

        Logger.debug("MainActivity", "initSettings");
        SettingStore store = null;
        final String namespace = "spitz.call";

        // Register the default value of each setting
        store = new SettingStore(context, namespace, 2);
        // Each call pairs a numeric key with a string resource holding its default, and the method
        // name states the type: int, boolean, string or long. Every call passes false as the
        // second argument.
        store.putIntDefault(65537, false, StringIds.settingDefault65537());
        store.putIntDefault(65538, false, StringIds.settingDefault65538());
        store.putBooleanDefault(131073, false, StringIds.settingDefault131073());
        store.putBooleanDefault(131074, false, StringIds.settingDefault131074());
        store.putStringDefault(196609, false, StringIds.settingDefault196609());
        store.putStringDefault(196610, false, StringIds.settingDefault196610());
        store.putIntDefault(65539, false, StringIds.settingDefault65539());
        store.putIntDefault(65540, false, StringIds.settingDefault65540());
        store.putIntDefault(65541, false, StringIds.settingDefault65541());
        store.putIntDefault(65542, false, StringIds.settingDefault65542());
        store.putIntDefault(65543, false, StringIds.settingDefault65543());
        store.putIntDefault(65544, false, StringIds.settingDefault65544());
        store.putIntDefault(65545, false, StringIds.settingDefault65545());
        store.putIntDefault(65546, false, StringIds.settingDefault65546());
        store.putIntDefault(65547, false, StringIds.settingDefault65547());
        store.putIntDefault(65548, false, StringIds.settingDefault65548());
        store.putIntDefault(65549, false, StringIds.settingDefault65549());
        store.putIntDefault(65550, false, StringIds.settingDefault65550());
        store.putIntDefault(65551, false, StringIds.settingDefault65551());
        store.putIntDefault(65552, false, StringIds.settingDefault65552());
        store.putIntDefault(65553, false, StringIds.settingDefault65553());
        store.putIntDefault(65554, false, StringIds.settingDefault65554());
        store.putIntDefault(65555, false, StringIds.settingDefault65555());
        store.putBooleanDefault(131075, false, StringIds.settingDefault131075());
        store.putIntDefault(65558, false, StringIds.settingDefault65558());
        store.putIntDefault(65559, false, StringIds.settingDefault65559());
        store.putIntDefault(65560, false, StringIds.settingDefault65560());
        store.putIntDefault(65556, false, StringIds.settingDefault65556());
        store.putIntDefault(65583, false, StringIds.settingDefault65583());
        store.putIntDefault(65584, false, StringIds.settingDefault65584());
        store.putBooleanDefault(131093, false, StringIds.settingDefault131093());
        store.putIntDefault(65598, false, StringIds.settingDefault65598());
        store.putIntDefault(65587, false, StringIds.settingDefault65587());
        store.putIntDefault(65588, false, StringIds.settingDefault65588());
        store.putIntDefault(65589, false, StringIds.settingDefault65589());
        store.putIntDefault(65590, false, StringIds.settingDefault65590());
        store.putIntDefault(65591, false, StringIds.settingDefault65591());
        store.putIntDefault(65592, false, StringIds.settingDefault65592());
        store.putIntDefault(65593, false, StringIds.settingDefault65593());
        store.putIntDefault(65557, false, StringIds.settingDefault65557());
        store.putIntDefault(65594, false, StringIds.settingDefault65594());
        store.putIntDefault(65595, false, StringIds.settingDefault65595());
        store.putIntDefault(65596, false, StringIds.settingDefault65596());
        store.putIntDefault(65597, false, StringIds.settingDefault65597());
        store.putIntDefault(65561, false, StringIds.settingDefault65561());
        store.putIntDefault(65562, false, StringIds.settingDefault65562());
        store.putIntDefault(65563, false, StringIds.settingDefault65563());
        store.putBooleanDefault(131076, false, StringIds.settingDefault131076());
        store.putBooleanDefault(131077, false, StringIds.settingDefault131077());
        store.putIntDefault(65564, false, StringIds.settingDefault65564());
        store.putIntDefault(65565, false, StringIds.settingDefault65565());
        store.putBooleanDefault(131078, false, StringIds.settingDefault131078());
        store.putBooleanDefault(131079, false, StringIds.settingDefault131079());
        store.putIntDefault(65566, false, StringIds.settingDefault65566());
        store.putIntDefault(65567, false, StringIds.settingDefault65567());
        store.putIntDefault(65568, false, StringIds.settingDefault65568());
        store.putIntDefault(65569, false, StringIds.settingDefault65569());
        store.putIntDefault(65570, false, StringIds.settingDefault65570());
        store.putIntDefault(65571, false, StringIds.settingDefault65571());
        store.putBooleanDefault(131080, false, StringIds.settingDefault131080());
        store.putBooleanDefault(131081, false, StringIds.settingDefault131081());
        store.putBooleanDefault(131082, false, StringIds.settingDefault131082());
        store.putBooleanDefault(131083, false, StringIds.settingDefault131083());
        store.putBooleanDefault(131084, false, StringIds.settingDefault131084());
        store.putBooleanDefault(131085, false, StringIds.settingDefault131085());
        store.putIntDefault(65572, false, StringIds.settingDefault65572());
        store.putIntDefault(65573, false, StringIds.settingDefault65573());
        store.putIntDefault(65574, false, StringIds.settingDefault65574());
        store.putIntDefault(65575, false, StringIds.settingDefault65575());
        store.putIntDefault(65576, false, StringIds.settingDefault65576());
        store.putIntDefault(65577, false, StringIds.settingDefault65577());
        store.putBooleanDefault(131086, false, StringIds.settingDefault131086());
        store.putBooleanDefault(131087, false, StringIds.settingDefault131087());
        store.putIntDefault(65578, false, StringIds.settingDefault65578());
        store.putIntDefault(65579, false, StringIds.settingDefault65579());
        store.putBooleanDefault(131088, false, StringIds.settingDefault131088());
        store.putBooleanDefault(131089, false, StringIds.settingDefault131089());
        store.putIntDefault(65580, false, StringIds.settingDefault65580());
        store.putIntDefault(65581, false, StringIds.settingDefault65581());
        store.putIntDefault(65582, false, StringIds.settingDefault65582());
        store.putBooleanDefault(131090, false, StringIds.settingDefault131090());
        store.putBooleanDefault(131091, false, StringIds.settingDefault131091());
        store.putIntDefault(65585, false, StringIds.settingDefault65585());
        store.putIntDefault(65586, false, StringIds.settingDefault65586());
        store.putBooleanDefault(131092, false, StringIds.settingDefault131092());
        store.putStringDefault(196611, false, StringIds.settingDefault196611());
        store.putBooleanDefault(131094, false, StringIds.settingDefault131094());
        store.putIntDefault(1114129, false, StringIds.settingDefault1114129());
        store.putIntDefault(1114130, false, StringIds.settingDefault1114130());
        store.putBooleanDefault(131095, false, StringIds.settingDefault131095());
        store.putBooleanDefault(131096, false, StringIds.settingDefault131096());
        store.putBooleanDefault(131097, false, StringIds.settingDefault131097());
        store.putBooleanDefault(131098, false, StringIds.settingDefault131098());
        store.putIntDefault(1114170, false, StringIds.settingDefault1114170());
        store.putIntDefault(1114171, false, StringIds.settingDefault1114171());
        store.putIntDefault(1114172, false, StringIds.settingDefault1114172());
        store.putIntDefault(1114173, false, StringIds.settingDefault1114173());
        store.putIntDefault(1114174, false, StringIds.settingDefault1114174());
        store.putIntDefault(1114175, false, StringIds.settingDefault1114175());
        store.putIntDefault(1114176, false, StringIds.settingDefault1114176());
        store.putIntDefault(1114177, false, StringIds.settingDefault1114177());
        store.putIntDefault(1114178, false, StringIds.settingDefault1114178());
        store.putIntDefault(1114179, false, StringIds.settingDefault1114179());
        store.putIntDefault(1114180, false, StringIds.settingDefault1114180());
        store.putIntDefault(1114181, false, StringIds.settingDefault1114181());
        store.putIntDefault(1114182, false, StringIds.settingDefault1114182());
        store.putIntDefault(1114183, false, StringIds.settingDefault1114183());
        store.putStringDefault(1245188, false, StringIds.settingDefault1245188());
        store.putIntDefault(1114184, false, StringIds.settingDefault1114184());
        store.putBooleanDefault(131099, false, StringIds.settingDefault131099());
        store.putIntDefault(1114131, false, StringIds.settingDefault1114131());
        store.putIntDefault(1114132, false, StringIds.settingDefault1114132());
        store.putBooleanDefault(131100, false, StringIds.settingDefault131100());
        store.putBooleanDefault(131101, false, StringIds.settingDefault131101());
        store.putIntDefault(1114133, false, StringIds.settingDefault1114133());
        store.putIntDefault(1114134, false, StringIds.settingDefault1114134());
        store.putBooleanDefault(131102, false, StringIds.settingDefault131102());
        store.putIntDefault(1114135, false, StringIds.settingDefault1114135());
        store.putIntDefault(1114136, false, StringIds.settingDefault1114136());
        store.putBooleanDefault(131103, false, StringIds.settingDefault131103());
        store.putBooleanDefault(131104, false, StringIds.settingDefault131104());
        store.putIntDefault(1114137, false, StringIds.settingDefault1114137());
        store.putIntDefault(1114138, false, StringIds.settingDefault1114138());
        store.putBooleanDefault(131105, false, StringIds.settingDefault131105());
        store.putIntDefault(1114139, false, StringIds.settingDefault1114139());
        store.putIntDefault(1114140, false, StringIds.settingDefault1114140());
        store.putBooleanDefault(131106, false, StringIds.settingDefault131106());
        store.putBooleanDefault(131107, false, StringIds.settingDefault131107());
        store.putIntDefault(1114141, false, StringIds.settingDefault1114141());
        store.putIntDefault(1114142, false, StringIds.settingDefault1114142());
        store.putBooleanDefault(131108, false, StringIds.settingDefault131108());
        store.putIntDefault(1114143, false, StringIds.settingDefault1114143());
        store.putIntDefault(1114144, false, StringIds.settingDefault1114144());
        store.putBooleanDefault(131109, false, StringIds.settingDefault131109());
        store.putBooleanDefault(131110, false, StringIds.settingDefault131110());
        store.putIntDefault(1114145, false, StringIds.settingDefault1114145());
        store.putIntDefault(1114146, false, StringIds.settingDefault1114146());
        store.putBooleanDefault(131111, false, StringIds.settingDefault131111());
        store.putIntDefault(1114147, false, StringIds.settingDefault1114147());
        store.putIntDefault(1114148, false, StringIds.settingDefault1114148());
        store.putBooleanDefault(131112, false, StringIds.settingDefault131112());
        store.putBooleanDefault(131113, false, StringIds.settingDefault131113());
        store.putIntDefault(1114149, false, StringIds.settingDefault1114149());
        store.putIntDefault(1114150, false, StringIds.settingDefault1114150());
        store.putBooleanDefault(131114, false, StringIds.settingDefault131114());
        store.putIntDefault(1114151, false, StringIds.settingDefault1114151());
        store.putIntDefault(1114152, false, StringIds.settingDefault1114152());
        store.putBooleanDefault(131115, false, StringIds.settingDefault131115());
        store.putBooleanDefault(131116, false, StringIds.settingDefault131116());
        store.putIntDefault(1114153, false, StringIds.settingDefault1114153());
        store.putIntDefault(1114154, false, StringIds.settingDefault1114154());
        store.putBooleanDefault(131117, false, StringIds.settingDefault131117());
        store.putIntDefault(1114155, false, StringIds.settingDefault1114155());
        store.putIntDefault(1114156, false, StringIds.settingDefault1114156());
        store.putBooleanDefault(131118, false, StringIds.settingDefault131118());
        store.putBooleanDefault(131119, false, StringIds.settingDefault131119());
        store.putIntDefault(1114157, false, StringIds.settingDefault1114157());
        store.putIntDefault(1114158, false, StringIds.settingDefault1114158());
        store.putBooleanDefault(131120, false, StringIds.settingDefault131120());
        store.putIntDefault(1114159, false, StringIds.settingDefault1114159());
        store.putIntDefault(1114160, false, StringIds.settingDefault1114160());
        store.putBooleanDefault(131121, false, StringIds.settingDefault131121());
        store.putBooleanDefault(131122, false, StringIds.settingDefault131122());
        store.putIntDefault(1114161, false, StringIds.settingDefault1114161());
        store.putIntDefault(1114162, false, StringIds.settingDefault1114162());
        store.putIntDefault(1114163, false, StringIds.settingDefault1114163());
        store.putIntDefault(1114164, false, StringIds.settingDefault1114164());
        store.putIntDefault(1114165, false, StringIds.settingDefault1114165());
        store.putIntDefault(1114166, false, StringIds.settingDefault1114166());
        store.putBooleanDefault(131123, false, StringIds.settingDefault131123());
        store.putBooleanDefault(131124, false, StringIds.settingDefault131124());
        store.putIntDefault(1114167, false, StringIds.settingDefault1114167());
        store.putIntDefault(1114168, false, StringIds.settingDefault1114168());
        // A second store over the same namespace; only the third constructor argument differs.
        store = new SettingStore(context, namespace, 1);
        store.putBooleanDefault(1179649, false, StringIds.settingDefault1179649());
        store.putIntDefault(1114113, false, StringIds.settingDefault1114113());
        store.putIntDefault(1114114, false, StringIds.settingDefault1114114());
        store.putLongDefault(1507329, false, StringIds.settingDefault1507329());
        store.putIntDefault(1114115, false, StringIds.settingDefault1114115());
        store.putIntDefault(1114116, false, StringIds.settingDefault1114116());
        store.putIntDefault(1114117, false, StringIds.settingDefault1114117());
        store.putIntDefault(1114118, false, StringIds.settingDefault1114118());
        store.putStringDefault(1245186, false, StringIds.settingDefault1245186());
        store.putIntDefault(1114119, false, StringIds.settingDefault1114119());
        store.putStringDefault(1245187, false, StringIds.settingDefault1245187());
        store.putIntDefault(1114120, false, StringIds.settingDefault1114120());
        store.putIntDefault(1114121, false, StringIds.settingDefault1114121());
        store.putIntDefault(1114122, false, StringIds.settingDefault1114122());
        store.putIntDefault(1114123, false, StringIds.settingDefault1114123());
        store.putIntDefault(1114124, false, StringIds.settingDefault1114124());
        store.putIntDefault(1114125, false, StringIds.settingDefault1114125());
        store.putIntDefault(1114126, false, StringIds.settingDefault1114126());
        store.putIntDefault(1114127, false, StringIds.settingDefault1114127());
        store.putIntDefault(1114128, false, StringIds.settingDefault1114128());
        store.putIntDefault(1114169, false, StringIds.settingDefault1114169());

        // Unlike the calls above, this sets the current value of key 65587 to 0 rather than only
        // its default. It does so each time the registration runs.
        store.setSettingInt(65587, 0);

        // Records the current hash. From then on isInitDone returns true and initSettings returns
        // at once, until the resource hash changes.
        setInitDone(context);
    }

    /**
     * Compares the defaults hash decoded from the string resource with the string value stored
     * under item 1245185 of the namespace. Any exception thrown while reading or comparing counts
     * as not done, so initSettings then registers all defaults again instead of failing.
     */
    private static boolean isInitDone(Context context) {
        try {
            String defval = SettingsDatabase.decodeValue(context.getString(StringIds.defaultValuesHash()));
            String settings = SettingsDatabase.getItem(context, "spitz.call", 1245185).getStringValue();

            boolean done = SettingsChecker.isSame(defval, settings, false);
            Logger.debug("MainActivity", "isInitDone: done=[" + done + "]");
            Logger.verbose("MainActivity", "isInitDone: defval.xml=[" + defval + "], settings=[" + settings + "]");

            return done;

        } catch (Exception e) {
            Logger.debug("MainActivity", "isInitDone got exception: done=[false]");
            return false;
        }
    }

    /**
     * Saves item 1245185 under the name S_DEFVAL_HASH, with the decoded resource hash as its
     * default string. isInitDone reads the string value of this same item on later starts.
     */
    private static void setInitDone(Context context) {
        Logger.debug("MainActivity", "setInitDone");

        SettingsDatabase.saveItem(context,
                new ImsSettingsItem.Builder("spitz.call", 1, 1245185, "S_DEFVAL_HASH", 11)
                        .setRestart(false)
                        .setDefaultString(SettingsDatabase.decodeValue(context.getString(StringIds.defaultValuesHash())))
                        .build());
    }

    /**
     * Makes the popup draw item icons. From Android Q the public setForceShowIcon is used. On
     * older versions, the popup's private mPopup helper is read by reflection and its
     * setForceShowIcon(boolean) is invoked. Any failure in the reflection is printed and
     * swallowed, so the popup still shows, only without icons.
     */
    private void forceShowIcons(PopupMenu popup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);

        } else {
            // Older platforms reach the hidden popup helper through reflection
            try {
                Field field = Class.forName(popup.getClass().getName()).getDeclaredField("mPopup");

                // The field is private, so access checks must be lifted before it can be read.
                field.setAccessible(true);

                Object menuPopupHelper = field.get(popup);
                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                        boolean.class);

                setForceIcons.invoke(menuPopupHelper, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the notification posted under ID 4098 and resets the count kept by
     * NotificationUtil.resetMissedCount. onTabChanged calls it when the Calllog tab is opened.
     */
    protected void clearMissedNotification() {
        Logger.debug("MainActivity", "clearMissedNotification");

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        manager.cancel(4098);
        NotificationUtil.resetMissedCount(this);
    }

    /**
     * The TabLayoutMediator calls this once per position to style the tab from the tab ID at that
     * index of the array. An ID outside the five known ones gets no tag, text or view, but its
     * padding is still cleared.
     */
    private void configureTab(String[] tabIds, LayoutInflater inflater, TabLayout.Tab tab, int position) {
        if (tabIds[position].equals("Dialer")) {
            MainActivity.this.setupDialerTab(tab, inflater);

        } else if (tabIds[position].equals("Calllog")) {
            MainActivity.this.setupCallLogTab(tab, inflater);

        } else if (tabIds[position].equals("Contacts")) {
            MainActivity.this.setupContactsTab(tab, inflater);

        } else if (tabIds[position].equals("Setting")) {
            MainActivity.this.setupSettingsTab(tab, inflater);

        } else if (tabIds[position].equals("Favorites")) {
            MainActivity.this.setupFavoritesTab(tab, inflater);
        }

        // Remove the padding
        ViewCompat.setPaddingRelative(tab.view, 0, 0, 0, 0);
    }

    /**
     * Icon-only tab view, used when a tab has neither a layout resource nor a label resource.
     */
    protected class TabIconView extends ImageView {
        public TabIconView(int resId) {
            super(MainActivity.this);
            setImageResource(resId);
        }
    }

    /**
     * Styles the call log tab in one of three ways. A positive layout ID inflates that layout as a
     * custom view. Otherwise a positive label ID gives the stock text plus icon and returns early
     * without a custom view. Otherwise a bare icon view is used. For example, with layout ID 0 and
     * a positive label ID, the tab shows text and icon, and refreshTabs skips it because it has no
     * custom view.
     */
    protected void setupCallLogTab(TabLayout.Tab tab, LayoutInflater inflater) {
        // onTabChanged receives this tag, so it must match the string checked there.
        tab.setTag("Calllog");

        View tabView;

        if (LayoutIds.callLogTab() > 0) {
            // The cast needs the layout's root to be a LinearLayout; any other root throws
            // ClassCastException here.
            tabView = (LinearLayout) inflater.inflate(LayoutIds.callLogTab(), null);

        } else if (StringIds.callLogTabLabel() > 0) {
            Drawable drawable = loadDrawable(DrawableIds.callLogTabIcon());

            tab.setText(getString(StringIds.callLogTabLabel()));
            tab.setIcon(drawable);

            return;

        } else {
            tabView = new TabIconView(DrawableIds.callLogTabIcon());
        }

        tab.setCustomView(tabView);
    }

    /**
     * Same three-way choice as the call log tab, using the contacts layout, label and icon.
     */
    protected void setupContactsTab(TabLayout.Tab tab, LayoutInflater inflater) {
        tab.setTag("Contacts");

        View tabView;

        if (LayoutIds.contactsTab() > 0) {
            tabView = (LinearLayout) inflater.inflate(LayoutIds.contactsTab(), null);

        } else if (StringIds.contactsTabLabel() > 0) {
            Drawable drawable = loadDrawable(DrawableIds.contactsTabIcon());

            tab.setText(getString(StringIds.contactsTabLabel()));
            tab.setIcon(drawable);

            return;

        } else {
            tabView = new TabIconView(DrawableIds.contactsTabIcon());
        }

        tab.setCustomView(tabView);
    }

    /**
     * Same three-way choice as the call log tab, using the dialer layout, label and icon.
     */
    protected void setupDialerTab(TabLayout.Tab tab, LayoutInflater inflater) {
        tab.setTag("Dialer");

        View tabView;

        if (LayoutIds.dialerTab() > 0) {
            tabView = (LinearLayout) inflater.inflate(LayoutIds.dialerTab(), null);

        } else if (StringIds.dialerTabLabel() > 0) {
            Drawable drawable = loadDrawable(DrawableIds.dialerTabIcon());
            
            tab.setText(getString(StringIds.dialerTabLabel()));
            tab.setIcon(drawable);

            return;

        } else {
            tabView = new TabIconView(DrawableIds.dialerTabIcon());
        }

        tab.setCustomView(tabView);

    }

    /**
     * Same three-way choice with the favorites layout and label, but both fallback branches use
     * the contacts icon.
     */
    protected void setupFavoritesTab(TabLayout.Tab tab, LayoutInflater inflater) {
        tab.setTag("Favorites");

        View tabView;

        if (LayoutIds.favoritesTab() > 0) {
            tabView = (LinearLayout) inflater.inflate(LayoutIds.favoritesTab(), null);

        } else if (StringIds.favoritesTabLabel() > 0) {
            Drawable drawable = loadDrawable(DrawableIds.contactsTabIcon());

            tab.setText(getString(StringIds.favoritesTabLabel()));
            tab.setIcon(drawable);

            return;

        } else {
            tabView = new TabIconView(DrawableIds.contactsTabIcon());
        }

        tab.setCustomView(tabView);
    }

    /**
     * The settings tab is always a custom view inflated from the settings layout, and it sets no
     * tag. Its click listener leads to onMenuSelected.
     */
    protected void setupSettingsTab(TabLayout.Tab tab, LayoutInflater inflater) {
        tab.setCustomView(inflater.inflate(LayoutIds.settingsTab(), null));

        tab.getCustomView().setOnClickListener(
                (view) -> onMenuButtonClick(view));
    }

    /**
     * Adapts the view click signature to the argument-less onMenuSelected hook; the view is
     * ignored.
     */
    private void onMenuButtonClick(View v) {
        onMenuSelected();
    }

    /**
     * Builds the pager and links it to the tab strip. Swiping is turned off, so pages change only
     * through tab taps and selectTab. The tab ID array is read here from the same resource as in
     * the adapter, so position i in both refers to the same tab. selectDefaultTab runs after
     * attach, once the tabs and pages exist.
     */
    protected void setupPager() {
        pagerAdapter = new TabPagerAdapter(this);

        ViewPager2 pager = getPager();

        pager.setUserInputEnabled(false);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tabLayout());

        // A null ripple color and a null indicator remove the stock highlight. The selected state
        // of custom tab views is set separately by refreshTabs.
        tabLayout.setTabRippleColor(null);
        tabLayout.setSelectedTabIndicator(null);
        tabLayout.addOnTabSelectedListener(tabListener);

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String[] tabIds = getResources().getStringArray(ArrayIds.tabIds());

        // With autoRefresh true, the tabs are rebuilt when the adapter's data changes. With
        // smoothScroll false, tapping a tab jumps straight to its page.
        new TabLayoutMediator(tabLayout, pager, true, false,
                (tab, position) -> configureTab(tabIds, inflater, tab, position)).attach();

        selectDefaultTab();
    }

    /** Marks the tab view of the current page as selected and the others as not. */
    protected void refreshTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tabLayout());
        int current = getPager().getCurrentItem();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Tabs set up with stock text and icon have no custom view and are left unchanged.
            View view = tabLayout.getTabAt(i).getCustomView();
            if (view != null) {
                view.setSelected(i == current);
            }
        }
    }

    /**
     * Maps the pager's current position back to its tab ID through the adapter, so it works only
     * after setupPager has created the adapter.
     */
    protected String getCurrentTabId() {
        return pagerAdapter.tabIdAt(getPager().getCurrentItem());
    }

    /**
     * Returns the first resumed fragment in the manager's list, or null when none is resumed, for
     * example while the activity itself is paused.
     */
    protected Fragment getResumedFragment() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        for (Fragment f : fragments) {
            if (f.isResumed()) {
                return f;
            }
        }

        return null;
    }

    /**
     * Looked up on every call rather than stored; every caller gets the same view from the content
     * layout.
     */
    protected ViewPager2 getPager() {
        return findViewById(ViewIds.viewPager());
    }

    /**
     * Builds one page per entry of the tab ID array and asks the resolver for each tab's fragment
     * class.
     */
    private class TabPagerAdapter extends FragmentStateAdapter {
        private String[] tabIds;

        public TabPagerAdapter(FragmentActivity activity) {
            super(activity);

            tabIds = getResources().getStringArray(ArrayIds.tabIds());
        }

        /**
         * Linear search. An unknown or null ID returns 0, so selectTab falls back to the first tab
         * instead of failing. For example, with IDs Dialer, Calllog and Contacts,
         * indexOf("Contacts") is 2 and indexOf("Inbox") is 0.
         */
        protected int indexOf(String tabId) {
            for (int i = 0; i < tabIds.length; i++) {
                if (tabIds[i].equals(tabId)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * There is no bounds check, so the position must come from the pager, which stays below
         * getItemCount.
         */
        protected String tabIdAt(int position) {
            return tabIds[position];
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Contacts and Favorites both map to the resolver's contact class, so those two pages
            // are separate instances of the same fragment type.
            String tabId = tabIds[position];
            Class clazz = null;
            Fragment fragment = null;

            if ("Contacts".equals(tabId)) {
                clazz = callServiceResolver.getContactClass();

            } else if ("Dialer".equals(tabId)) {
                clazz = callServiceResolver.getDialerClass();

            } else if ("Calllog".equals(tabId)) {
                clazz = callServiceResolver.getMissedCallClass();

            } else if ("Setting".equals(tabId)) {
                clazz = callServiceResolver.getServiceClass();

            } else if ("Favorites".equals(tabId)) {
                clazz = callServiceResolver.getContactClass();
            }

            if (clazz != null) {
                try {
                    // The class needs an accessible no-argument constructor. If it fails, the
                    // class name is logged and no fragment is built.
                    fragment = (Fragment) clazz.newInstance();

                } catch (Exception e) {
                    Logger.warn("MainActivity", "Failed to instantiate class: " + clazz.getName());
                }
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            // One page per tab ID, so an empty array gives no pages.
            return tabIds.length;
        }
    }


    /**
     * Runs for each newly selected tab and acts only when ProfileRegistry.isNcomFmc accepts the
     * label from ResolverHelper. If skipTabSelect is set, that change is consumed and the flag is
     * cleared; otherwise moving to Calllog clears the notification. For example, with the flag
     * true, tapping Calllog clears nothing and resets the flag; switching away and back to Calllog
     * later does clear it.
     */
    protected void onTabChanged(String tabId) {
        Logger.info("MainActivity", "onTabChanged: tabId=[" + tabId + "]");

        if (ProfileRegistry.isNcomFmc(ResolverHelper.getLabel(this))) {
            if (skipTabSelect) {
                skipTabSelect = false;

            } else {
                if ("Calllog".equals(tabId)) {
                    clearMissedNotification();
                }
            }
        }
    }

    /**
     * The start tab comes from a string resource; an ID that is not in the tab array lands on the
     * first tab.
     */
    protected void selectDefaultTab() {
        selectTab(getString(StringIds.defaultTabId()));
    }

    /**
     * Registers default settings, then starts the service from the launcher's intent as a
     * foreground service. A null intent means nothing is started. serviceLauncher must be set
     * before this runs.
     */
    protected void initServices() {
        initSettings(this);

        Intent intent = serviceLauncher.getStartIntent(this);

        if (intent != null) {
            Logger.verbose("MainActivity", "onCreate: send intent to init service. intent=[" + intent + "]");
            serviceLauncher.startForegroundServiceCompat(this, intent);
        }
    }

    /*
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.verbose("MainActivity", "onCreate");

        setContentView(LayoutIds.mainActivity());

        setupMenuButton();

        SpitzApplication.setObject(7, false);

        // Both objects must be in the application table before this point; the casts throw if
        // another type is stored there.
        callServiceResolver = (CallServiceResolver)
                SpitzApplication.getObject(2);
        serviceLauncher = (ImsServiceLauncher) SpitzApplication.getObject(1);

        callingStateMonitor = CallingStateMonitor.getInstance();
        callingStateMonitor.registerListener(callStateListener);

        // Order matters: initServices needs serviceLauncher, and setupPager needs
        // callServiceResolver so the adapter can build its fragments.
        initServices();

        setupPager();
    }

    /**
     * Adds the dialer item (ID 12) and the exit item (ID 13) only when their icon resources are
     * positive. These IDs must match the ones handled in onOptionsItemSelected. The popup menu is
     * filled through this method too, by way of onCreatePanelMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.warn("MainActivity", "onCreateOptionsMenu");

        if (DrawableIds.dialerMenuIcon() > 0) {
            MenuItem item = menu.add(Menu.NONE,
                    12, Menu.NONE, getString(StringIds.dialerMenuTitle()));

            item.setIcon(DrawableIds.dialerMenuIcon());
        }

        if (DrawableIds.exitMenuIcon() > 0) {
            MenuItem item = menu.add(Menu.NONE,
                    13, Menu.NONE, getString(StringIds.exitMenuTitle()));

            item.setIcon(DrawableIds.exitMenuIcon());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.info("MainActivity", "onDestroy");

        // onPause may already have unregistered and nulled the field; that null is what stops a
        // second unregister here.
        if (callingStateMonitor != null) {
            callingStateMonitor.unregisterListener(callStateListener);
            callingStateMonitor = null;
        }
    }

    /**
     * getIntent() is not replaced here, so onResume keeps reading the intent the activity was
     * launched with. Only ACTION_CURRENT_TAB is acted on in this path.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.verbose("MainActivity", "onNewIntent: " + intent.toUri(0).toString());

        String action = intent.getAction();

        if (ImsActions.ACTION_CURRENT_TAB.equals(action)) {
            // A missing extra gives null, which selectTab resolves to the first tab.
            String tag = intent.getStringExtra("EXTRA_TAB_TAG");

            Logger.verbose("MainActivity", "Change the current tab: " + tag);
            selectTab(tag);
        }
    }

    /**
     * ID 12 opens the resolver's receiver class as an activity, and ID 13 asks for exit
     * confirmation. Any other ID goes to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        Logger.warn("MainActivity", "onOptionsItemSelected");

        if (id == 12) {
            startActivity(new Intent(this, callServiceResolver.getReceiverClass()));
            handled = true;

        } else if (id == 13) {
            Logger.warn("MainActivity", "onOptionsItemSelected: EXIT");
            showExitDialog();
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.info("MainActivity", "onPause");

        // While the activity is finishing, the listener is dropped early, so no call state updates
        // reach an activity that is going away.
        if (isFinishing()) {
            if (callingStateMonitor != null) {
                callingStateMonitor.unregisterListener(callStateListener);
                callingStateMonitor = null;
            }
        }
    }

    @Override
    protected void onRestart() {
        Logger.info("MainActivity", "onRestart");

        super.onRestart();
    }

    /**
     * Sends the phone state through the resolver, then handles a launch intent whose action is
     * ACTION_IMS_LOG.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.verbose("MainActivity", "onResume");

        // The idle phone state is sent only while application object 3 is false. The cast requires
        // a Boolean to be stored there.
        if (!(Boolean) SpitzApplication.getObject(3)) {
            callServiceResolver.sendPhoneState(this, false);
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        Logger.verbose("MainActivity", "onResume: action=[" + action + "]");

        if (ACTION_IMS_LOG.equals(action)) {
            // Move to the Call Log tab
            selectTab("Calllog");

            // Storing the rewritten intent means a later resume, such as returning from another
            // app, reads ACTION_MAIN and does not jump back to the call log tab.
            setIntent(intent.setAction(Intent.ACTION_MAIN));
        }
    }

    /**
     * Maps the ID to a position and jumps there without animation. The mediator then selects the
     * matching tab, which calls onTabChanged if the tab actually changed.
     */
    public void selectTab(String tabId) {
        int currentItem = pagerAdapter.indexOf(tabId);

        getPager().setCurrentItem(currentItem, false);
    }

    /*
     * Methods for the exit dialog
     */
    protected void showExitDialog() {
        // Dialog 100 is built in onCreateDialog by ConfirmDialogFactory, and this activity is the
        // ConfirmListener that receives the answer.
        DialogHelper.show(this, 100, null);
    }

    /**
     * On confirmation the application shuts down, dialog 0 covers the screen, and the activity
     * finishes 2500 ms later.
     */
    @Override
    public void onConfirm() {
        Logger.debug("MainActivity", "onExit");

        ((SpitzApplication) getApplication()).shutdown();
        DialogHelper.show(this, 0, null);

        // A main-looper handler makes finish run on the UI thread, whatever thread delivers the
        // confirmation.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();

            }
        }, 2500);
    }

    /**
     * Declining only logs, and the activity stays as it was.
     */
    @Override
    public void onDecline() {
        Logger.debug("MainActivity", "onCancelExit");
    }

    /**
     * Builds dialogs by ID for DialogHelper. ID 0 is a translucent no-title dialog made
     * non-cancelable through the helper, ID 100 is the exit confirmation, and any other ID goes to
     * the superclass.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
        Dialog dialogObj = null;
        switch (id) {
            case 0:
                dialogObj = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialogHelper.setCancelable(false);
                break;

            case 100:
                dialogObj = (new ConfirmDialogFactory()).createDialog(this, dialogHelper);
                break;

            default:
                dialogObj = super.onCreateDialog(id, args, dialogHelper);
                break;
        }
        return dialogObj;
    }

    /**
     * Called when the settings tab view is clicked. It does nothing here; a subclass can override
     * it to react.
     */
    protected void onMenuSelected() {

    }
}
