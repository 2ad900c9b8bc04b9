package sip.core2;

import auth.AkaParams;
import auth.AuthIdentity;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The host of the framework (the IMS service): settings, timers that survive sleep, wake locks,
 * the subscriber credentials and the notices meant for the host.
 */
public interface Fuser extends ConfigStore {

    ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);

    /**
     * HA1 of digest authentication for the subscriber (RFC 2617), MD5-sess when full is set.
     */
    AuthIdentity getAuthIdentity(String realm, String nonce, String cnonce, boolean full);

    /**
     * Runs AKA (3GPP TS 33.102) for the challenge: RES, CK and IK, or AUTS to resynchronise.
     */
    AkaParams authenticate(byte[] rand, byte[] autn);

    boolean requestWakeLock(String lockName);

    boolean requestLimitedWakeLock(String lockName, int timeOut);

    boolean releaseWakeLock(String lockName);

    void onDialogState(DialogMessage notice);

    void onFrameworkNotice(FrameworkNotice notice);
}
