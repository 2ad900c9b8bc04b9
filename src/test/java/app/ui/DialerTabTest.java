package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.call.CallingStateMonitor;
import app.call.resolver.PlainResolver;
import app.device.ObjectCache;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.garrebex.voip.android.com050plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/**
 * The dialer tab: digits typed on its keys go, on the call key, to the phone's call action, with
 * '#' percent-encoded; its delete key takes back the last digit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class DialerTabTest {

    @Before
    public void setUp() {
        ObjectCache.put(2, new PlainResolver());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SpitzApplication.setObject(3, Boolean.FALSE);
        try {
            CallingStateMonitor.getInstance();
        } catch (RuntimeException notYet) {
            CallingStateMonitor.init(app);
        }
    }

    private static void type(View root, int... keys) {
        for (int key : keys) {
            root.findViewById(key).performClick();
        }
    }

    private static View openDialer(FragmentActivity host) {
        DialerFragment tab = new DialerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ShadowLooper.idleMainLooper();
        return tab.requireView();
    }

    @Test
    public void typedNumberGoesToTheCallPath() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View root = openDialer(host);

        type(root, R.id.sp21_btn_num_0, R.id.sp21_btn_num_3, R.id.sp21_btn_num_1, R.id.sp21_btn_num_pound);
        root.findViewById(R.id.sp21_btn_tel).performClick();
        Intent dialled = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        assertEquals("tel:031%23", dialled.getDataString());
        // The typed number is cleared once handed on.
        assertEquals("", ((TextView) root.findViewById(R.id.sp21_dial_field)).getText().toString());
    }

    @Test
    public void tapOnTheDeleteKeyTakesBackTheLastDigit() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View root = openDialer(host);

        type(root, R.id.sp21_btn_num_0, R.id.sp21_btn_num_5);
        // a finger on the middle of the delete key, as the screen shows it
        View delete = root.findViewById(R.id.sp21_btn_delete);
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        float x = at[0] + delete.getWidth() / 2f, y = at[1] + delete.getHeight() / 2f;
        host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("0", ((TextView) root.findViewById(R.id.sp21_dial_field)).getText().toString());
    }

    @Test
    public void skinDialKeysTakeTheirLaidOutHeight() {
        oss.OssUtil.setSkinDialEnabled(RuntimeEnvironment.getApplication(), true);
        View root = openDialer(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        TextView key = root.findViewById(R.id.sp21_btn_num_5);
        assertEquals(key.getHeight(), key.getMaxHeight());
    }
}
