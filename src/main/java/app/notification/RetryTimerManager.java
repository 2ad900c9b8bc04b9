/*
 * Tracks the deadline for the next retry and the count that drives its back-off. onRetryResponse
 * picks the path: mode 1 waits a given number of seconds, mode 2 asks computeDelay, and any other
 * mode calls resetRetry. computeDelay chooses by the spec code read once in the constructor: a
 * fixed setting for one code, capped doubling for another, and for the rest either the
 * SessionTimer interval (timer X) or capped doubling. updateTimerXMode must run before
 * onRetryResponse(2) for timer X to apply. release must come last, because the delay methods use
 * the fields it nulls.
 */
package app.notification;

import app.util.Logger;
import sip.core2.ConfigBase;
import sip.core2.ErrorInfo;
import sip.core2.FrameworkSettingNames;
import sip.core2.ImsFramework;
import sip.core2.ProfileRegistry;

public class RetryTimerManager {
    private int retryMode;
    private int retryCount;
    /**
     * Wall-clock time in ms from System.currentTimeMillis. The value -1 means no deadline is set,
     * as after resetRetry.
     */
    private long retryDeadlineMillis;
    /**
     * timerXMode is set only by updateTimerXMode and cleared by resetRetry. firstRetryPending lets
     * timer X apply once, until resetRetry or a mode 1 response re-arms it.
     */
    private boolean timerXMode = false;
    private boolean firstRetryPending = true;
    private FrameworkSettingNames retryPolicy;
    private ConfigBase frameworkCore;
    private int retrySpec;
    private SessionTimer retryListener;

    public RetryTimerManager(ImsFramework imsFramework, SessionTimer retryTimerListener)
    {
        retryPolicy = imsFramework.getLocalHandler();
        frameworkCore = imsFramework.getEnabler("framework.core").getStore();
        // The spec is read only once, here. Later changes to setting 65537 do not alter which
        // delay path computeDelay takes.
        retrySpec = retryPolicy.getInt(65537);
        this.retryListener = retryTimerListener;

        Logger.info("RetryTimerMgr", "spec=[" + ProfileRegistry.formatCode(retrySpec) + "]");

        // Puts the fields in their start state: count 0, deadline -1, timer X off, first retry
        // pending.
        this.resetRetry();
    }

    private long computeDelay()
    {
        long secs;
        // Trial is tested first, then incubation, so timerXMode matters only in the public branch.
        // Example for the doubling branches with base 10 and max 60: counts 0 to 4 give 10, 20,
        // 40, 60 (capped from 80) and 60 seconds. Math.pow gives a double, Math.min caps it, and
        // the cast drops any fraction.
        if (isTrial()){
            // trial mode
            secs = trialDelay();
            Logger.debug("RetryTimerMgr", "Trial: timerN=[" + secs + "]");
        }
        else if (isIncubation()){
            // incubation mode
            secs = (long) Math.min(maxDelay(), baseDelay() * Math.pow(2.0, retryCount));
            Logger.debug("RetryTimerMgr", "Incubation: timerBase=[" + baseDelay() + "]," +
                    " timerMax=[" + maxDelay() + "], count=[" + retryCount + "], time=[" + secs + "]");
        }
        else{
            // public mode
            if (timerXMode) {
                // Timer X mode
                secs = timerXDelay();
                // The timer X delay comes from the SessionTimer given to the constructor, not from
                // the retry settings.
                Logger.debug("RetryTimerMgr", "Public: timerX=[" + secs + "]");
            }
            else{
                // Normal retry mode
                secs = (long)Math.min(maxDelay(), baseDelay() * Math.pow(2.0, retryCount));
                Logger.debug("RetryTimerMgr", "Public: timerBase=[" + baseDelay() + "]," +
                        " timerMax=[" + maxDelay() + "]," +
                        " count=[" + retryCount + "]," +
                        " time=[" + secs + "]");
            }
        }

        return secs;

    }

    /**
     * Re-read on every call, so a changed setting applies from the next retry. The int setting
     * widens to long.
     */
    private long baseDelay()
    {
        long baseDelay = retryPolicy.getInt(65560);
        Logger.debug("RetryTimerMgr", "timerBase=[" + baseDelay+ "]");
        return baseDelay;
    }

    private long maxDelay()
    {
        long maxDelay = retryPolicy.getInt(65561);
        Logger.debug("RetryTimerMgr", "timerMax=[" + maxDelay + "]");
        return maxDelay;
    }

    private long trialDelay()
    {
        // Read from the framework.core store, not from the local handler the other delays use.
        long trialDelay = frameworkCore.getInt(65545);
        Logger.debug("RetryTimerMgr", "timerN=[" + trialDelay + "]");
        return trialDelay;
    }

    private long timerXDelay() {
        // Throws NullPointerException after release, because retryListener is then null.
        long retryX = retryListener.getRetryInterval();
        return retryX;
    }

    private boolean isIncubation()
    {
        // An exact code match; isTrial below works the same way with another code.
        return (retrySpec == ProfileRegistry.NCOM_FMC_C_PLUS_3);
    }

    private boolean isRetryPolicyActive()
    {
        // Gates only updateTimerXMode; computeDelay never calls this method.
        return (ProfileRegistry.isNcomFmcB(retrySpec) &&
                ProfileRegistry.getIndex(retrySpec) >= 3);
    }

    private boolean isTrial()
    {
        return (retrySpec == ProfileRegistry.NCOM_FMC_C_PLUS_5);
    }

    /**
     * Get the time, in the future, when
     * the next retry request will be made
     *
     * @return the retry deadline in millis
     */
    public long getRetryDeadline(){
        return retryDeadlineMillis;
    }

    /**
     * Get the retry mode
     *
     * @return the retry mode
     */
    public int getRetryMode(){
        return retryMode;
    }

    /**
     * resetRetry
     */
    public void resetRetry()
    {
        Logger.debug("RetryTimerMgr", "resetRetry");
        retryMode = 0;
        retryCount = 0;
        retryDeadlineMillis = -1;
        timerXMode = false;
        firstRetryPending = true;
    }

    /**
     * updateTimerXMode
     */
    public void updateTimerXMode(final ErrorInfo error) {
        // While the gate is closed this method changes nothing, so timerXMode stays false, as
        // resetRetry left it.
        if (isRetryPolicyActive()) {
            boolean isTransportError = false;
            if (error != null) {
                // Only error types -2 and -8 count, and a null error counts as neither.
                isTransportError = (-2 == error.getType() || -8 == error.getType() );
            }
            // Only the first retry after such an error uses timer X
            if (isTransportError && firstRetryPending) {
                // The count goes back to 0 so that doubling after the timer X retry restarts at
                // base. Example: a type -2 error after a reset turns timer X on, and a second such
                // error turns it off, because firstRetryPending is now false.
                retryCount = 0;
                timerXMode = true;
                firstRetryPending = false;
            } else {
                timerXMode = false;
            }
            Logger.info("RetryTimerMgr", "timerx mode updated [" + timerXMode + "]");

        }
    }

    /**
     * Release 'self' resources
     */
    public void release() {
        // Release member variables
        retryPolicy = null;
        // After this, onRetryResponse(2) throws NullPointerException, so call release only when no
        // further retry will be scheduled.
        frameworkCore = null;
        retryListener = null;
    }

    /**
     * Schedules the next retry for the given mode
     *
     * @param retryMode 1 retries after the given delay, 2 uses an increasing delay, any other value resets
     * @param retryAfterSecs delay in seconds for mode 1
     */
    public void onRetryResponse(int retryMode, long retryAfterSecs)
    {

        // Stored before the switch, but resetRetry in the default branch sets it back to 0.
        // getRetryMode therefore reports only 0, 1 or 2.
        this.retryMode = retryMode;

        switch(retryMode)
        {
            case 1:
            {
                retryCount = 0;
                // Restarts doubling at base and re-arms timer X for the next matching error.
                firstRetryPending = true;
                Logger.debug("RetryTimerMgr", "mode=[RETRY_AFTER]," +
                        " delta=[" + retryAfterSecs + "]," +
                        " retryCount=[" + retryCount + "]");
                // Here 1000 * retryAfterSecs is long arithmetic, so large values do not wrap at
                // int range; 30 seconds gives now + 30000 ms. A negative value puts the deadline
                // in the past.
                retryDeadlineMillis = System.currentTimeMillis() + (1000 * retryAfterSecs);
                break;
            }

            case 2:
            {
                // Uses the count before it is raised, so the first mode 2 response after a reset
                // waits the base delay.
                long deltaSecs = computeDelay();
                Logger.debug("RetryTimerMgr", "mode=[RETRY_INCREMENT]," +
                        " secs=[" + deltaSecs + "]," +
                        " retryCount=[" + retryCount + "]");
                retryDeadlineMillis = System.currentTimeMillis() + (1000 * deltaSecs);
                // A timer X retry does not advance the count, so the next doubled delay still
                // starts from base.
                if (!timerXMode) {
                    retryCount++;
                }
                break;
            }

            default:
            {
                resetRetry();
                break;
            }
        }
    }
}
