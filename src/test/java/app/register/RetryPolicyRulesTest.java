package app.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import enabler.EnablerInfoPreference;
import ims.info.ImsFramework;
import sip.core2.Fuser;
import sip.core2.ProfileRegistry;

/**
 * The retry policy the registration loads (ServiceRetryPolicy): which refusals are retried and
 * when a registration is refreshed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetryPolicyRulesTest {

    private static ServiceRetryPolicy policyFor(int uiccType) {
        // A host whose framework settings are all unset: ints 0, flags off.
        Fuser host = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(), new Class<?>[] {Fuser.class},
                (proxy, method, args) -> {
                    if (!"getConfigValue".equals(method.getName()) || !"framework".equals(args[0])) return null;
                    switch (((Integer) args[1] >> 16) & 0x0f) { case 1: return 0; case 2: return false; default: return null; }
                });
        ImsFramework framework = new ImsFramework(host, null,
                new EnablerInfoPreference(RuntimeEnvironment.getApplication()));
        framework.setIntFor("framework", CoreConfig.I_UICC_TYPE, uiccType);
        ServiceRetryPolicy policy = new ServiceRetryPolicy();
        policy.setConfig(framework);
        return policy;
    }

    @Test
    public void refusedRegistrationIsRetriedUnlessTheServerRejectsTheUser() {
        ServiceRetryPolicy sip = policyFor(ProfileRegistry.SIP);
        assertTrue(sip.isRetryAllowed(403));
        assertTrue(sip.isRetryAllowed(503));
        assertFalse(sip.isRetryAllowed(401));
        assertFalse(sip.isRetryAllowed(404));

        // Later versions of the FMC profile retry an unknown user, never a refused credential.
        ServiceRetryPolicy fmc = policyFor(ProfileRegistry.NCOM_FMC_B_PLUS_3);
        assertTrue(fmc.isRetryAllowed(404));
        assertFalse(fmc.isRetryAllowed(401));
    }

    @Test
    public void registrationIsRefreshedOnceHalfItsLifetimeHasRunOut() {
        ServiceRetryPolicy policy = policyFor(ProfileRegistry.SIP);
        assertEquals(2600, policy.remainingTime(1000, 3600));
        assertEquals(-1, policy.remainingTime(1800, 3600));
    }
}
