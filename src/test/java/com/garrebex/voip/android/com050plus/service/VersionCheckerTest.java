package com.garrebex.voip.android.com050plus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.garrebex.voip.android.com050plus.R;

import app.update.UpdateXmlContents;
import oss.VersionCheckUtil;
import oss.standin.OssStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Version check: the descriptor is fetched from the stand-in and a newer version is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    private OssStandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new OssStandInServer();
        server.start();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("version_check", Context.MODE_PRIVATE).edit()
                .putString("check_url", "http://127.0.0.1:" + server.getPort() + "/version/update.xml").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionIsReported() {
        server.setLatestVersion(5, 3600000L);
        UpdateXmlContents contents = new VersionChecker(context).checkVersion();

        assertEquals(5, contents.versionCode);
        assertTrue(VersionChecker.VersionCheckTrigger.LAUNCH.isUpdateRequired(context, contents));
        assertEquals(3600000L, VersionCheckUtil.getCheckInterval(context));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(Shadows.shadowOf(nm).getNotification(R.id.version_notify));
    }

    @Test
    public void sameVersionOrNoAnswerIsNotAnUpdate() {
        server.setLatestVersion(1, 3600000L);
        assertFalse(VersionChecker.VersionCheckTrigger.MANUAL.isUpdateRequired(context,
                new VersionChecker(context).checkVersion()));

        // No server on the port: no contents, nothing reported.
        context.getSharedPreferences("version_check", Context.MODE_PRIVATE).edit()
                .putString("check_url", "http://127.0.0.1:1/version/update.xml").commit();
        assertNull(new VersionChecker(context).checkVersion());
    }
}
