package com.garrebex.voip.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.call.CallingStateMonitor;
import app.call.resolver.PlainResolver;
import app.device.ObjectCache;
import app.dialer.BaseDialerFragment;
import app.ui.CallLogActivity;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallLogChatItemActivity;
import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;
import com.altaria.android.ims.call.client.MainActivity;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallLogUris;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * The call log tab: a row written through the app's call log provider shows in the list, opens the
 * call's item screen, and is deleted from the delete screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class CallLogScreenTest {

    private Context context;
    private CallLogStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new CallLogStore();
        ObjectCache.put(2, new PlainResolver());
        ObjectCache.put(9, store);
        SpitzApplication.setObject(3, Boolean.FALSE);
        MainActivity.initSettings(context);
        try {
            CallingStateMonitor.getInstance();
        } catch (RuntimeException notYet) {
            CallingStateMonitor.init(RuntimeEnvironment.getApplication());
        }
        context.getContentResolver().delete(CallLogUris.CONTENT_URI, null, null);
    }

    /** The texts that a row shows (views left GONE or INVISIBLE, with all they hold, show none). */
    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void rowFromTheProviderShowsAndOpens() {
        CallLogRecord call = new CallLogRecord(CallLogUris.CallTypes.INCOMING);
        // A number without a national prefix: the phone-format tables are assets the build does not
        // package yet, and formatting a national number needs them.
        call.setNumber("8001234");
        call.setDate(System.currentTimeMillis());
        long id = store.addRecord(context, call);
        // As after the consent screen: with the call log permissions the tab merges the phone's log in.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CallLogActivity tab = new CallLogActivity();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = tab.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row, new ArrayList<>()).toString(),
                texts(row, new ArrayList<>()).stream().anyMatch(t -> t.contains("8001234")));
        // The number is in no contact, and its label says so.
        assertTrue(texts(row, new ArrayList<>()).toString(), texts(row, new ArrayList<>()).contains("Not in contacts"));

        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CallLogDefaultItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(CallLogUris.CONTENT_URI, id), opened.getData());

        CallLogDefaultItemActivity item = Robolectric.buildActivity(CallLogDefaultItemActivity.class, opened)
                .setup().get();
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(item.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("8001234")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a device: a drawable that is no image decodes to null
    public void rowsShowTheDefaultPhotoAndLeavingTheCallLogThrowsNothing() {
        CallLogRecord call = new CallLogRecord(CallLogUris.CallTypes.INCOMING);
        call.setNumber("8001234");
        call.setDate(System.currentTimeMillis());
        store.addRecord(context, call);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        CallLogActivity tab = new CallLogActivity();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = tab.getListView();
        ImageView photo = list.getAdapter().getView(0, null, list).findViewById(ResourceIds.ViewIds.photoId());
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
        // Back: the tab's view goes and its call log is released.
        host.pause().stop().destroy();
    }

    @Test
    public void chatItemScreenOpensOnTheEntryAsTheDefaultOneDoes() {
        CallLogRecord call = new CallLogRecord(CallLogUris.CallTypes.OUTGOING);
        call.setNumber("8005678");
        call.setDate(System.currentTimeMillis());
        long id = store.addRecord(context, call);
        Intent intent = new Intent(context, CallLogChatItemActivity.class)
                .setData(ContentUris.withAppendedId(CallLogUris.CONTENT_URI, id)).putExtra("CURRENT_TAB", 1);

        CallLogChatItemActivity item = Robolectric.buildActivity(CallLogChatItemActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = item.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row, new ArrayList<>()).contains("8005678"));
        // Chat is off for this account, so the row offers no chat button.
        assertEquals(View.GONE, row.findViewById(ResourceIds.ViewIds.getChatButtonId()).getVisibility());
        List<String> shown = texts(item.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("8005678")));
    }

    @Test
    public void secondTabListsOnlyOutgoingCalls() {
        long now = System.currentTimeMillis();
        for (int type : new int[] {CallLogUris.CallTypes.INCOMING, CallLogUris.CallTypes.MISSED,
                CallLogUris.CallTypes.OUTGOING}) {
            CallLogRecord call = new CallLogRecord(type);
            call.setNumber("800" + type);
            call.setDate(now + type);
            store.addRecord(context, call);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CallLogActivity tab = new CallLogActivity();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();
        assertEquals(2, tab.getListView().getAdapter().getCount());
        // Each tab's label names what it lists.
        assertEquals("Incoming and missed calls",
                ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.recentTabId())).getText().toString());
        assertEquals("Outgoing calls",
                ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.missedTabId())).getText().toString());

        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.missedTabId())).setChecked(true);
        ShadowLooper.idleMainLooper();
        ListView list = tab.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list), new ArrayList<>()).contains("8002"));
    }

    @Test
    public void rowsCheckedOnTheDeleteScreenAreDeleted() {
        CallLogRecord call = new CallLogRecord(CallLogUris.CallTypes.MISSED);
        call.setNumber("8001234");
        call.setDate(System.currentTimeMillis());
        store.addRecord(context, call);

        Intent intent = new Intent(context, CommonCallLogDeleteActivity.class).putExtra("CURRENT_TAB", 1);
        CommonCallLogDeleteActivity screen = Robolectric.buildActivity(CommonCallLogDeleteActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.getListView().getAdapter().getCount());

        CheckBox all = screen.findViewById(ResourceIds.ViewIds.checkAllBox());
        assertEquals("Select all", all.getText().toString());
        all.setChecked(true);
        screen.findViewById(ResourceIds.ViewIds.deleteButton()).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, store.getRecordIds(context, 1).size());
    }

    @Test
    public void callsOfEachKindShowWithTheirDayAndDuration() {
        ObjectCache.put(2, new app.jaltatix.CallServiceResolver()); // as the app puts it at its start
        long now = System.currentTimeMillis();
        long[][] calls = {{CallLogUris.CallTypes.INCOMING, now, 65000}, {CallLogUris.CallTypes.MISSED, now - 1, 0},
            {CallLogUris.CallTypes.OUTGOING, now - 86400000L, 3725000}};
        for (long[] each : calls) {
            CallLogRecord call = new CallLogRecord((int) each[0]);
            call.setNumber("800" + each[0]);
            call.setDate(each[1]);
            call.setDuration(each[2]);
            store.addRecord(context, call);
        }
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now);
        String yesterday = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now - 86400000L);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CallLogActivity tab = new CallLogActivity();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = tab.getListView();
        List<String> incoming = texts(list.getAdapter().getView(0, null, list), new ArrayList<>());
        assertTrue(incoming.toString(), incoming.containsAll(List.of("Today " + today, "8001", "01:05")));
        assertTrue(texts(list.getAdapter().getView(1, null, list), new ArrayList<>()).contains("8003"));

        ((RadioButton) tab.requireView().findViewById(ResourceIds.ViewIds.missedTabId())).setChecked(true);
        ShadowLooper.idleMainLooper();
        list = tab.getListView();
        List<String> outgoing = texts(list.getAdapter().getView(0, null, list), new ArrayList<>());
        assertTrue(outgoing.toString(), outgoing.containsAll(List.of("Yesterday " + yesterday, "8002", "01:02:05")));
    }

    /** A call's item screen, once its loader has filled it. */
    private CallLogDefaultItemActivity itemScreen(long id) throws InterruptedException {
        Intent intent = new Intent(context, CallLogDefaultItemActivity.class)
                .setData(ContentUris.withAppendedId(CallLogUris.CONTENT_URI, id)).putExtra("CURRENT_TAB", 1);
        CallLogDefaultItemActivity item = Robolectric.buildActivity(CallLogDefaultItemActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && item.getListView().getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return item;
    }

    private long addCall(int type, String number, long duration) {
        CallLogRecord call = new CallLogRecord(type);
        call.setNumber(number);
        call.setDate(System.currentTimeMillis());
        call.setDuration(duration);
        return store.addRecord(context, call);
    }

    @Test
    public void missedCallsNumberTappedShowsTheDialerAndTheCallIsCalledBack() throws Exception {
        ObjectCache.put(2, new app.jaltatix.CallServiceResolver()); // as the app puts it at its start
        long id = addCall(CallLogUris.CallTypes.MISSED, "8001234", 0);
        CallLogDefaultItemActivity item = itemScreen(id);
        ListView list = item.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

        Intent dial = shadowOf(item).getNextStartedActivity();
        assertEquals(BaseDialerFragment.ACTION_DIAL_INTENT, dial.getAction());
        assertEquals("8001234", dial.getStringExtra("EXTRA_NUMBER"));
        assertEquals(CallLogUris.CallTypes.CALLBACK, store.getRecordByUri(context,
                ContentUris.withAppendedId(CallLogUris.CONTENT_URI, id)).getType());
    }

    @Test
    public void calledBackCallsItemScreenShowsItsDateAndDuration() throws Exception {
        ObjectCache.put(2, new app.jaltatix.CallServiceResolver()); // as the app puts it at its start
        long id = addCall(CallLogUris.CallTypes.CALLBACK, "8001234", 65000);
        List<String> shown = texts(itemScreen(id).getWindow().getDecorView(), new ArrayList<>());
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(System.currentTimeMillis());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith(today)));
        assertTrue(shown.toString(), shown.contains("00:01:05"));
    }

    private static int colour(ImageView icon) {
        android.graphics.Bitmap picture = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void calledBackCallsIconIsToldApartFromTheOthers() throws Exception {
        long incoming = addCall(CallLogUris.CallTypes.INCOMING, "8001111", 0);
        addCall(CallLogUris.CallTypes.MISSED, "8002222", 0);
        long calledBack = addCall(CallLogUris.CallTypes.CALLBACK, "8003333", 0);
        // The item screens: an answered call and a called-back one.
        assertNotEquals(colour(itemScreen(incoming).findViewById(ResourceIds.ViewIds.callTypeIcon())),
                colour(itemScreen(calledBack).findViewById(ResourceIds.ViewIds.callTypeIcon())));

        // The delete screen: each kind of row in its own colour.
        CommonCallLogDeleteActivity screen = Robolectric.buildActivity(CommonCallLogDeleteActivity.class,
                new Intent(context, CommonCallLogDeleteActivity.class).putExtra("CURRENT_TAB", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = screen.getListView();
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            colours.add(colour(rows.getAdapter().getView(i, null, rows).findViewById(ResourceIds.ViewIds.typeIcon())));
        }
        assertEquals(3, colours.size());
    }
}
