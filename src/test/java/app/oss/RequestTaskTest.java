package app.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.auth.BasicOssHttpResponse.ResultCode;
import app.auth.PasswordStateResponse;
import app.call.ComUtil;
import app.form.StartKnrMenu;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.standin.OssStandInServer;
import pcall.network.PlainHttpClientFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A request sent by RequestTask off the main thread, its answer handed to the listener on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class RequestTaskTest {

    @Test
    public void answerReachesTheListenerOnTheMainThread() throws Exception {
        OssStandInServer server = new OssStandInServer();
        server.start();
        try {
            server.addAccount("05012345678", "secret12");
            Context context = RuntimeEnvironment.getApplication();
            FreshProcess.keys();
            new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                    new BaseComApplication.SettingsAccessor(context))).start();
            assertTrue(ComUtil.updateIntSettingForCall(context, PrefKeys.OSS_SERVER_PORT, server.getPort()));

            final Map<String, Object>[] answer = new Map[1];
            Pw1Activity activity = Robolectric.buildActivity(Pw1Activity.class).setup().get();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("no050", "05012345678");
            params.put("pw050", "secret12");
            new RequestTask(activity, new ResponseListener() {
                public void onResponse(Map<String, Object> response) {
                    answer[0] = response;
                }

                public void onError(OssHttpException e) {
                    throw new AssertionError(e);
                }
            }, false).start(new StartKnrMenu(context, new PlainHttpClientFactory().createClient(), "compatibility", params));

            for (int i = 0; i < 100 && answer[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            PasswordStateResponse account = new PasswordStateResponse(new HashMap<String, Object>(answer[0]));
            assertEquals(ResultCode.NO_ERR, account.resolveResult());
            assertEquals(PasswordStateResponse.PasswordState.AUTHENTICATED, account.getPasswordState());
        } finally {
            server.stop();
        }
    }
}
