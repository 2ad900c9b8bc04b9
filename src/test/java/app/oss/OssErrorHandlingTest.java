package app.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.TimingATask;

import app.call.ComUtil;
import app.form.PublishTicketRequester;
import app.jaltatix.ConfigKeys;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract.DataTypes;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.standin.OssStandInServer;
import pcall.network.BaseRequest.ErrorLevel;
import pcall.network.PlainHttpClientFactory;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Failed account server requests: the failure reported by the service's request task carries its
 * error level, and the error handler maps it to a message and says whether it was handled.
 */
@RunWith(RobolectricTestRunner.class)
public class OssErrorHandlingTest {
    private OssStandInServer server;
    private Context context;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new OssStandInServer();
        server.start();
        server.addAccount("05012345678", "secret12");
        context = RuntimeEnvironment.getApplication();
        pointAt(server.getPort());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The app's OSS server setting points at this machine. */
    private void pointAt(int port) {
        setting(PrefKeys.OSS_SERVER_ADDR, "127.0.0.1");
        setting(PrefKeys.OSS_SERVER_PORT, port);
        setting(PrefKeys.IS_SECURE, false);
        setting(PrefKeys.HTTP_REQUEST_TIMEOUT, 1);
        setting(PrefKeys.IF_VERSION, "1.0");
        setting(PrefKeys.AP_VERSION, "1.0.0");
    }

    private void setting(int key, Object value) {
        ImsSettingsItem.Builder item;
        if (value instanceof Integer) {
            item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, key, PrefKeys.getName(key), DataTypes.INT).setDefaultInt((Integer) value);
        } else if (value instanceof Boolean) {
            item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, key, PrefKeys.getName(key), DataTypes.BOOL).setDefaultBool((Boolean) value);
        } else {
            item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, key, PrefKeys.getName(key), DataTypes.STRING).setDefaultString((String) value);
        }
        SettingsDatabase.saveItem(context, item.build());
    }

    /** Sends a ticket request the way the service does and returns the failure it reports. */
    private OssHttpException ticketFailure() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("no050", "05012345678");
        params.put("pw050", "secret12");
        final OssHttpException[] failure = new OssHttpException[1];
        TimingATask task = new TimingATask(Looper.getMainLooper(), new TimingATask.TaskCallback() {
            @Override
            public void onResponse(Map<String, Object> values) {
            }

            @Override
            public void onError(OssHttpException e) {
                failure[0] = e;
            }
        });
        task.sendRequest(new PublishTicketRequester(context, new PlainHttpClientFactory().createClient(), "compatibility", params));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return failure[0];
    }

    private final OssHttpErrorHandler handler = new OssHttpErrorHandler(RuntimeEnvironment.getApplication(), ConfigKeys.ServiceCode.COM0601, false) {
        @Override
        protected void onHandled() {
            calls.add("handled: " + getErrorMessage());
        }

        @Override
        protected void onFailed() {
            calls.add("failed: " + getErrorMessage());
        }

        @Override
        protected void onTimeout() {
            calls.add("timeout: " + getErrorMessage());
        }
    };

    @Test
    public void httpErrorStatusIsHandledWithItsMessage() {
        server.setMaintenance(true);
        OssHttpException e = ticketFailure();

        assertEquals(ErrorLevel.ERROR_RESP, e.getReason());
        assertEquals(503, e.getStatusCode());
        assertTrue(handler.handle(e));
        assertEquals("[handled: " + String.format(context.getString(R.string.oss_app_err_sc_5xx), 503) + "]", calls.toString());
    }

    @Test
    public void refusedConnectionIsLeftToRetry() {
        server.stop();
        server = null;
        OssHttpException e = ticketFailure();

        assertEquals(ErrorLevel.IO_ERROR, e.getReason());
        assertTrue(e.getCause() instanceof ConnectException);
        assertFalse(handler.handle(e));
        assertEquals("[failed: " + context.getString(R.string.oss_app_err_conn_9814) + "]", calls.toString());
    }

    @Test
    public void silentServerIsATimeout() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        try {
            ComUtil.updateIntSettingForCall(context, PrefKeys.OSS_SERVER_PORT, silent.getLocalPort());
            OssHttpException e = ticketFailure();

            assertTrue(e.getCause() instanceof SocketTimeoutException);
            assertFalse(handler.handle(e));
            assertEquals(ErrorLevel.NO_RESP, e.getReason());
            assertEquals("[timeout: " + context.getString(R.string.oss_app_err_trans_to_9811) + "]", calls.toString());
        } finally {
            silent.close();
        }
    }
}
