/*
 * Runs an IMS framework as a numbered state machine over one core enabler and a map of other
 * enablers. startFramework moves to state 1 and starts the core, and onNotice passes each
 * TransitionEvent to controlStateMachine, which starts or recovers the other enablers once the
 * core reports 300 and then settles in state 3. Quick recovery runs on its own RecoveryThread,
 * launched by requestQuickRecovery under recoveryLock, and chooses a retry, restart or recover
 * path from the current state. Stop, halt and quickStop bring the enablers down and end in
 * shutdownWithReason, which returns to state 0 and notifies the Fuser. Settings live in an ImsInfo
 * store, the inner SipStack shares the framework's helpers with the stack and turns its callbacks
 * into wake-lock calls and listener fan-out, and TLS uses a trust manager that wraps the platform
 * default and adds validity and name checks against the pcscf address.
 */
package ims.info;

import logging.LoggerFactory;

import app.log2.LogSink;
import app.net.Connector;
import auth.AuthManager;
import messagebus.Bus;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.core.CompositeKey;
import sip.core.SessionListener;
import sip.core.SipOutboundManager;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core.TransactionId;
import sip.core.TransactionListener;
import sip.core.TransactionLayer;
import sip.core.TransactionManager;
import sip.core2.DialogMessage;
import sip.core2.ErrorInfo;
import sip.core2.Fuser;
import sip.core2.FrameworkException;
import sip.core2.FrameworkException2;
import sip.core2.ProfileRegistry;
import sip.core2.RecoveryCause;
import sip.core2.SessionInfo;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;
import sip.core2.SipErrorMessage;
import sip.core2.SipMessage;
import sip.core2.StateNames;
import sip.core2.TransitionEvent;
import sip.core2.FrameworkNotice;
import sip.core2.CodeTable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class ImsFramework extends sip.core2.ImsFramework implements SessionManager2.SessionCallback {
    /**
     * Set by the stop, halt and quickStop paths and cleared on start and restart; state 3 reads it
     * to tell a requested core stop from an unexpected one, and stopFramework reads it to turn
     * away a second stop request.
     */
    private boolean stopping = false;

    /**
     * The enabler registered with id "framework.core"; addEnabler removes it from the enablers
     * map, so every loop over that map leaves the core out, and getEnabler returns it by id.
     */
    private CodeTable coreEnabler;
    /**
     * Latest recovery thread, replaced by each startRecoveryThread; it is read from other threads
     * without a lock, so readers copy it to a local or check it for null first.
     */
    private RecoveryThread recoveryThread;
    /**
     * True only while pauseQuickRecovery is waiting on recoveryMonitor; cancelOngoingRecovery acts
     * only while it is set.
     */
    private volatile boolean recoveryPaused;

    private KeepAliveTransport transportManager;
    private RecoveryTxnManager requestManager;
    private AuthManager keepAlive;
    private PcscfProxy pcscfManager;
    private ImsInfo infoStore;
    private SipStack sipStack;
    private InfoProvider callback;

    /**
     * Guarded by synchronizing on the set itself; the SipStack callbacks iterate it under the same
     * lock, so adds and removes cannot interleave with a fan-out.
     */
    private Set<TransactionListener> listeners = new HashSet<TransactionListener>();

    /**
     * Serializes requestQuickRecovery and cancelRecovery callers; the recovery thread itself never
     * takes it, which is why both methods check isRecoveryThread before locking.
     */
    private volatile ReentrantLock recoveryLock = new ReentrantLock();

    /**
     * Monitor shared by the pause timer task and pauseQuickRecovery for wait and notifyAll.
     */
    private Object recoveryMonitor = new Object();
    /**
     * Pending OPTIONS timeout; only the synchronized startOptionsTimer and cancelOptionsTimer
     * replace or cancel it.
     */
    private ScheduledFuture<?> optionsTimer = null;
    private SessionInfo timerService;
    private ScheduledFuture<?> pauseTimer = null;
    /**
     * Cleared when a new recovery thread starts and set by cancelQuickRecovery or by an
     * interrupted pause; shouldRecover returns false while it is set.
     */
    private volatile boolean recoveryCanceled = false;
    private SessionManager2 config;
    /**
     * Static, so the platform's X509 trust manager is looked up once and shared by every instance.
     */
    private static X509TrustManager defaultTrustManager;

    protected static final LogSink LOG = LoggerFactory.getLogger(ImsFramework.class);

    /**
     * Helpers are built in order: the info store, then StackConfig as timerService, which the
     * transport, transaction, pcscf and auth helpers all take, and finally SipStack, whose create
     * and get methods hand out those same helpers.
     */
    public ImsFramework(Fuser stateListener, Bus bus,SessionManager2 config) {
        super(stateListener,bus);
        this.recoveryThread = null;
        this.recoveryPaused = false;

        this.config = config;
        this.infoStore = new ImsInfo(this);
        this.timerService = new StackConfig(this);
        this.transportManager = new KeepAliveTransport(this,this.timerService);
        this.requestManager = new RecoveryTxnManager(this,this.timerService);
        this.pcscfManager = new PcscfProxy(this,this.timerService);
        this.keepAlive = new AuthManager(this,this.timerService);
        this.sipStack = new SipStack();

        // createSslSocketFactory returns null on any failure, and that null is passed to the
        // transport manager as it stands.
        SSLSocketFactory factory = createSslSocketFactory();
        this.transportManager.setSslSocketFactory(factory);

        // The pcscf manager uses the AuthManager held in keepAlive as its auth handler.
        this.pcscfManager.setAuthHandler(this.keepAlive);
    }

    /**
     * Recovery counts as canceled when the flag is set or when the current recovery thread has
     * been interrupted; the thread is copied to a local so a concurrent replacement cannot change
     * it between the null check and isInterrupted.
     */
    private boolean isRecoveryCanceled() {
        if (this.recoveryCanceled) {
            return true;
        }

        Thread thread = this.recoveryThread;
        return thread != null && thread.isInterrupted();
    }

    /**
     * The callers in this class check recoveryThread for null before calling this.
     */
    private boolean isRecoveryThreadAlive() {
        return Thread.State.TERMINATED != this.recoveryThread.getState();
    }

    /**
     * Scans under the enablers lock and returns true for an empty map; the core enabler is not in
     * the map, so callers check it on its own.
     */
    private boolean allEnablersStopped() {
        synchronized (this.enablers) {
            for (String key : this.enablers.keySet()) {
                CodeTable enabler = this.enablers.get(key);
                if (!CodeTable.isStopped(enabler.getState())) {
                    LOG.logInfo("enabler [" + key + "] is not stopped");
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Checked after the teardown steps in the recover and restart paths, so ports, keep-alives and
     * notices are still reset when recovery is then skipped.
     */
    private boolean shouldRecover() {
        // network state 2 means no network
        if (2 == getInt(65540)) {
            LOG.logDebug("skip recovery, no network");
            return false;
        }

        if (isRecoveryCanceled()) {
            LOG.logDebug("skip recovery, quick recovery canceled");
            return false;
        }

        return true;
    }

    /**
     * Null-safe equality: two nulls are equal, one null against a string is not.
     */
    private static boolean equalStrings(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * oldState is captured before the addresses and routes are rebuilt, and the switch reads the
     * state again afterwards; in state 2 or 3 recovery only runs when the state was already 3 on
     * entry, so a framework still starting its enablers in state 2 is only logged. Example: state
     * 6 goes to retryCoreRecovery, state 1 to restartCoreEnabler, state 3 to recoverCoreEnabler,
     * state 0 is ignored.
     */
    private void quickRecover(int cause2) {
        int oldState = getState();

        LOG.logInfo("quickRecover: state=[" + StateNames.nameOf(
                getState()) + "]");
        // The pcscf address is brought up to date before the server SipUris are built and sent to
        // the stack.
        updatePcscfAddress();

        this.sipStack.sendViaTcp(buildServerInfo());

        this.sipStack.sendViaTls(buildServerInfoWithPort());

        String local = getString(196612);
        int port = getIntFor("framework", 65552);

        // A loopback or null local address clears the static route with (null, -1, -1); otherwise
        // the route uses the configured port and the next one, for example 5060 and 5061.
        if (isLoopbackHost(local)) {
            this.sipStack.addStaticRoute(null, -1, -1);
        } else {
            this.sipStack.addStaticRoute(local, port, port + 1);
        }

        switch (getState()) {
            case 6:  // '\006'
                LOG.logInfo("quickRecover: retry quick recover. state=[" + StateNames.nameOf(getState()) + "]");
                retryCoreRecovery(cause2);
                break;
            case 1:  // '\001'
                LOG.logInfo("quickRecover: restart core. state=[" + StateNames.nameOf(getState()) + "]");
                restartCoreEnabler(cause2);
                break;
            case 2:  // '\002'
            case 3:  // '\003'
                LOG.logInfo("quickRecover: start quick recover. state=[" + StateNames.nameOf(getState()) + "]");
                if (3 == oldState)
                    recoverCoreEnabler(cause2);
                break;
            default:
                LOG.logInfo("quickRecover: ignore quick recover. state=[" + StateNames.nameOf(getState()) + "]");
                break;
        }
    }

    /**
     * Tears down the OPTIONS timer, keep-alives and port, then posts notice 15: with a core error
     * for cause 1, none for cause 2, and without error for any other cause. It stops there when
     * the state is 5 or 0 or shouldRecover refuses; otherwise it moves to state 6, posts a
     * SipErrorMessage with flag 0 and calls core recover, whose result arrives later in
     * controlStateMachine case 6.
     */
    private void recoverCoreEnabler(int cause2) {
        try {
            LOG.logInfo("quickRecover: recover core enabler");
            cancelOptionsTimer();
            this.sipStack.resetState();
            this.sipStack.closePort(-1);
            switch (cause2) {
                case 1:
                    ErrorInfo error = new ErrorInfo("framework.core", -2);
                    dispatchNotice(new FrameworkNotice(15, error));
                    break;
                case 2:
                    // nothing to do
                    break;
                default:
                    dispatchNotice(new FrameworkNotice(15, null));
            }
            if (getState() == 5 || getState() == 0) {
                return;
            }
            if (!shouldRecover()) {
                return;
            }
            requestStateTransition(6, true);
            onNotice(new SipErrorMessage("framework", null, 0, cause2));
            this.coreEnabler.recover();
        } catch (Exception e) {
            String str = "failed to recover core enabler. keep current state for the bearer recovery. state=[" + StateNames.nameOf(getState()) + "]";

            LOG.logError(str, e);
        }
    }

    /**
     * Asks the pcscf manager for its next address and only logs the result; the start-failure
     * paths call this before shutting down.
     */
    private void refreshPcscfAddress() {
        InetAddress pscfAddr = this.pcscfManager.nextPcscfAddress();
        LOG.logInfo("refresh pcscf ip address,next=[" + pscfAddr + "]");
    }

    /**
     * Unlike the recover paths, the core is halted first, then the timer, keep-alives and port are
     * torn down and notice 14 is posted, with a core error only for cause 1. If recovery is still
     * wanted the state returns to 1 and the core is started, so controlStateMachine case 1 then
     * starts the other enablers as in a normal start.
     */
    private void restartCoreEnabler(int cause2) {
        try {
            this.coreEnabler.halt();
            cancelOptionsTimer();
            this.sipStack.resetState();
            this.sipStack.closePort(-1);
            switch (cause2) {
                case 1:
                    ErrorInfo error = new ErrorInfo("framework.core", -2);
                    dispatchNotice(new FrameworkNotice(14, error));
                    break;
                default:
                    dispatchNotice(new FrameworkNotice(14, null));
            }
            if (!shouldRecover()) {
                return;
            }
            LOG.logInfo("quickRecover: start core enabler");
            // stopping is cleared before the core starts so that an unexpected core stop in state
            // 3 is treated as an accident again.
            setStopping(false);
            requestStateTransition(1, true);
            this.coreEnabler.start();
        } catch (Exception e) {
            // A failed restart moves to the next pcscf address and shuts down with code 3.
            LOG.logError("quickRecover: failed to restart core enabler", e);
            refreshPcscfAddress();
            shutdownWithCause(3);
        }
    }

    /**
     * Same sequence as recoverCoreEnabler, entered when the state is already 6; the
     * SipErrorMessage carries flag 1 instead of 0, and on failure every enabler is halted and the
     * framework shuts down with code 3.
     */
    private void retryCoreRecovery(int cause2) {
        try {
            LOG.logInfo("quickRecover: retry recovering core enabler");
            cancelOptionsTimer();
            this.sipStack.resetState();
            this.sipStack.closePort(-1);
            switch (cause2) {
                case 1:
                    ErrorInfo error = new ErrorInfo("framework.core", -2);
                    dispatchNotice(new FrameworkNotice(15, error));
                    break;
                case 2:
                    // nothing to do
                    break;
                default:
                    dispatchNotice(new FrameworkNotice(15, null));
            }
            if (getState() == 5 || getState() == 0) {
                return;
            }
            if (!shouldRecover()) {
                return;
            }
            requestStateTransition(6, true);
            onNotice(new SipErrorMessage("framework", null, 1, cause2));
            this.coreEnabler.recover();
        } catch (Exception e) {
            LOG.logError("failed to recover core enabler. halt framework", e);
            haltFramework();
            shutdownWithCause(3);
        }
    }

    /**
     * Holds the "recovery" wake lock for the whole quickRecover call and releases it in finally,
     * even if quickRecover throws.
     */
    private void recoverWithLock(int cause2) {
        try {
            notifyTaskStart("recovery");
            quickRecover(cause2);
        } finally {
            notifyTaskEnd("recovery");
        }
    }

    private void setRecoveryCanceled(boolean b) {
        this.recoveryCanceled = b;
    }

    /**
     * super.updateState decides whether the move is accepted; a notice is posted only when it is
     * accepted and poste is true. States map to notice codes 0→1, 1→11, 3→0, 4 and 5→12, 6→13;
     * states 2 and 7 have no code, so nothing is posted for them even when poste is true.
     */
    private void requestStateTransition(int nextState, boolean poste) {
        if (!super.updateState(nextState) || !poste) {
            return;
        }
        int code = -1;
        switch (nextState) {
            case 0:  // '\0'
                code = 1;
                break;
            case 1:  // '\001'
                code = 11;
                break;
            case 3:  // '\003'
                code = 0;
                break;
            case 4:  // '\004'
            case 5:  // '\005'
                code = 12;
                break;
            case 6:  // '\006'
                code = 13;
                break;
        }

        if (code != -1) {
            postStateNotice(code);
        }
    }

    private void setStopping(boolean b) {
        LOG.logInfo("setStopping:[" + this.stopping + "]->[" + b + "]");
        this.stopping = b;
    }

    /**
     * The timeout comes from key 65566 in milliseconds and a value of zero or less disables the
     * timer; any pending timer is canceled first so at most one runs, and without a Fuser nothing
     * is scheduled. On expiry OptionsTimeoutTask closes the stack port.
     */
    public synchronized void startOptionsTimer() {
        long timeout = getIntFor("framework", 65566);

        if (timeout <= 0)
            return;
        cancelOptionsTimer();

        if (LOG.isDebugEnabled())
            LOG.logInfo("starting OPTIONS request timeout timer");

        Fuser f = getFuser();
        if (f != null) {
            this.optionsTimer = ((Fuser) f).schedule(new OptionsTimeoutTask(), timeout,
                    TimeUnit.MILLISECONDS);
        } else {
            LOG.logNotice("failed to create OPTIONS requst timeout timer: no framework user");
        }
    }


    /**
     * Waits for the previous recovery thread to end with join, ignoring an interrupt, before
     * starting the next one; its index is the previous index plus one, giving thread names
     * "recovery-0", "recovery-1" and so on.
     */
    private void startRecoveryThread(int cause2) {
        if (this.recoveryThread != null &&
                Thread.State.TERMINATED != this.recoveryThread.getState()) {
            try {
                LOG.logInfo("join QuickRecoveryThread: " + this.recoveryThread.getName());
                this.recoveryThread.join();
            } catch (InterruptedException interruptedException) {
            }
        }

        // The cancel flag is cleared only after the old thread has ended, so a cancel aimed at the
        // old run does not stop the new one.
        setRecoveryCanceled(false);
        int threadIndex = (this.recoveryThread == null) ? 0 : this.recoveryThread.getIndex() + 1;

        this.recoveryThread = new RecoveryThread(threadIndex, cause2);
        this.recoveryThread.start();

        LOG.logInfo("QuickRecoveryThread name=[" + this.recoveryThread.getName() + "] start");

        // Polls up to ten times at 100 ms: it returns at once if the thread has ended, and
        // otherwise returns after one sleep as soon as the state read before that sleep was no
        // longer NEW, so the caller waits at most about one second for the thread to begin.
        for (int i = 0; i < 10; i++) {
            Thread.State state = this.recoveryThread.getState();
            if (Thread.State.TERMINATED == state) {
                return;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedException) {
            }

            if (Thread.State.NEW != state) {
                return;
            }
        }
    }

    /**
     * When the pcscf manager knows the stored address under key 262147, the stored value is
     * replaced with the manager's current address if they differ; when it does not know it, the
     * manager's address list is cleared. A failed write is only logged.
     */
    private void updatePcscfAddress() {
        InetAddress localAddress = getAddress(262147);

        if (this.pcscfManager.hasPcscfAddress(localAddress)) {
            InetAddress pcscfAddress = this.pcscfManager.getCurrentPcscfAddress();
            if (pcscfAddress != null && !pcscfAddress.equals(localAddress)) {
                try {
                    setAddressFor("framework", 262147, pcscfAddress);
                } catch (FrameworkException e) {
                    LOG.logError("Failed to update pcscf address", e);
                }
            }
        } else {
            this.pcscfManager.clearPcscfAddresses();
        }
    }

    private void validateConfig() {
        LOG.logInfo("validate config");
    }

    /**
     * The flag is set before the interrupt so that shouldRecover in the running thread already
     * sees the cancel when the interrupt wakes it from a wait or join.
     */
    private void cancelQuickRecovery() {
        if (this.recoveryThread != null) {
            LOG.logInfo("cancelQuickRecovery");
            setRecoveryCanceled(true);
            this.recoveryThread.interrupt();
        }
    }

    /**
     * Takes the named wake lock through the Fuser and is paired with notifyTaskEnd under the same
     * name; without a Fuser it does nothing.
     */
    private void notifyTaskStart(String taskName) {
        Fuser stateListener = getFuser();
        if (stateListener != null)
            stateListener.requestWakeLock(taskName);
    }

    /**
     * Requests a limited wake lock under the name with ev passed through; the SipStack callbacks
     * pass 1.
     */
    private void notifyTaskEvent(String taskName, int ev) {
        Fuser stateListener = getFuser();
        if (stateListener != null)
            stateListener.requestLimitedWakeLock(taskName, ev);
    }

    /**
     * Only events whose category changed move the machine, and code 300 marks success and 0
     * failure. Per current state: 1 handles the core start result, 2 and 7 wait until every
     * enabler is stable, 3 watches for an unexpected core stop, 5 stops the core once the others
     * are down, and 6 handles the core recovery result.
     */
    private void controlStateMachine(TransitionEvent ev) {
        String endpoint = ev.getSource();
        int code = ev.getCurrentCategory();
        LOG.logInfo("controlStateMachine: state=[" + StateNames.nameOf(getState()) + "], ev=[" + ev + "]");

        if (!ev.isCategoryChanged()) {
            LOG.logInfo("controlStateMachine: skip updating state machine");
            return;
        }
        switch (getState()) {
            case 1:  // '\001'
                if (!"framework.core".equals(endpoint)) {
                    return;
                }
                if (code == 300) {
                    LOG.logInfo("core enabler has started successfully");
                    // With other enablers present the state moves to 2 without a notice and each
                    // enabler not in state 100 is started; a start failure is only logged, and
                    // case 2 later decides the outcome once everything is stable.
                    if (this.enablers.size() > 0) {
                        requestStateTransition(2, false);
                        synchronized (this.enablers) {
                            for (String key : this.enablers.keySet()) {
                                CodeTable enabler = this.enablers.get(key);
                                if (enabler.getState() == 100) {
                                    LOG.logInfo("skip to start enabler [" + key + "]");
                                } else {
                                    LOG.logInfo("starting enabler... [" + key + "]");
                                    try {
                                        enabler.start();
                                    } catch (Exception e) {
                                        LOG.logNotice("failed to start enabler [" + key + "].");
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // With no other enablers the framework goes straight to state 3 and posts its
                    // notice.
                    LOG.logInfo("no more enablers to start");
                    requestStateTransition(3, true);
                    break;
                }
                if (code == 0) {
                    LOG.logNotice("core enabler failed to start");
                    // A core start failure shuts down with code 3 and the event's cause.
                    shutdownWithReason(3, ev.getCause());
                }
                break;
            case 2:  // '\002'
                // Runs on every event until the core and every enabler are stable; then a core at
                // 300 moves to state 3, and any other core state halts everything and shuts down
                // with code 3.
                if (!allEnablersStable()) {
                    return;
                }
                if (this.coreEnabler.getState() == 300) {
                    requestStateTransition(3, true);
                    break;
                }
                haltFramework();
                shutdownWithReason(3, ev.getCause());
                break;
            case 3:  // '\003'
                // Only a core drop to 0 while stopping is false counts as an accident; it halts
                // everything and shuts down with code 2.
                if ("framework.core".equals(endpoint) && code == 0 &&
                        !this.stopping) {
                    LOG.logNotice("core enabler has accidentally stopped");
                    haltFramework();
                    shutdownWithReason(2, ev.getCause());
                }
                break;
            case 5:  // '\005'
                // Each enabler's stop event re-runs this check. Once all are stopped the core is
                // stopped with the timeout from key 65557 and the break leaves shutdown to the
                // core's own stop event; when the core was already stopped, or stopWithTimeout
                // threw and it was halted, shutdown with code 1 happens now.
                if (allEnablersStopped()) {
                    if (CodeTable.isStopped(this.coreEnabler.getState())) {
                        LOG.logInfo("all enablers are stopped");
                    } else {
                        LOG.logInfo("ready to stop core");
                        try {
                            long timeout = getIntFor("framework", 65557);

                            this.coreEnabler.stopWithTimeout(timeout);
                            break;
                        } catch (Exception e) {
                            LOG.logCritical("failed to stop core normally. halt.", e);
                            this.coreEnabler.halt();
                        }
                    }
                    shutdownWithCause(1);
                }
                break;
            case 6:  // '\006'
                if (!"framework.core".equals(endpoint)) {
                    return;
                }
                if (code == 300) {
                    LOG.logInfo("core enabler has recovered successfully");
                    // Mirrors case 1 with recover instead of start and state 7 instead of 2; the
                    // break inside the synchronized block leaves the switch, so the "no more
                    // enablers" path runs only when the map is empty.
                    if (this.enablers.size() > 0) {
                        requestStateTransition(7, false);
                        synchronized (this.enablers) {
                            for (String key : this.enablers.keySet()) {
                                CodeTable enabler = this.enablers.get(key);
                                if (enabler.getState() == 100) {
                                    LOG.logInfo("skip to recover enabler [" + key + "]");
                                } else {
                                    LOG.logInfo("recovering enabler... [" + key + "]");
                                    try {
                                        enabler.recover();
                                    } catch (Exception e) {
                                        LOG.logNotice("failed to recover enabler [" + key + "].");
                                    }
                                }
                            }
                            break;
                        }
                    }
                    LOG.logInfo("no more enablers to recover");
                    requestStateTransition(3, true);
                    break;
                }
                if (code == 0) {
                    LOG.logNotice("core enabler failed to recover");
                    shutdownWithReason(3, ev.getCause());
                }
                break;
            case 7:
                if (!allEnablersStable()) {
                    return;
                }
                if (this.coreEnabler.getState() == 300) {
                    requestStateTransition(3, true);
                    break;
                }
                haltFramework();
                shutdownWithReason(3, ev.getCause());
                break;
        }
    }

    private void notifyTaskEnd(String taskName) {
        Fuser stateListener = getFuser();
        if (stateListener != null)
            stateListener.releaseWakeLock(taskName);
    }

    /**
     * The platform default TrustManagerFactory is initialized with a null KeyStore, meaning the
     * default trust store, and the first X509TrustManager it returns is cached in the static
     * field. Each call builds a new TLS context around a PcscfTrustManager wrapping it; if no
     * default was found, the wrapper rejects every check. Any exception yields null.
     */
    private synchronized SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext ctx;

            if (defaultTrustManager == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();

                if (trustManagers != null) {
                    for (int i = 0; i < trustManagers.length; i++) {
                        if (trustManagers[i] instanceof X509TrustManager) {
                            defaultTrustManager = (X509TrustManager) trustManagers[i];
                            break;
                        }
                    }

                }

                if (defaultTrustManager == null) {
                    LOG.logTrace("Failed to get default trust manager");
                }
            }

            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new PcscfTrustManager(defaultTrustManager)}, null);

            return ctx.getSocketFactory();
        } catch (Exception e) {
            LOG.logException("Failed to create ssl socket factory", e);
            return null;
        }
    }

    /**
     * Shuts down with the given notice code and no error info.
     */
    private void shutdownWithCause(int code) {
        shutdownWithReason(code, (ErrorInfo) null);
    }

    private void postStateNotice(int code) {
        dispatchNotice(new FrameworkNotice(code));
    }

    /**
     * Notices are dropped when there is no Fuser.
     */
    private void dispatchNotice(FrameworkNotice notice) {
        Fuser f = getFuser();
        if (f != null)
            f.onFrameworkNotice(notice);
    }

    /**
     * The core is checked before the map because the core is not in it; an empty map with a stable
     * core counts as stable.
     */
    private boolean allEnablersStable() {
        if (!CodeTable.isStable(this.coreEnabler.getState())) {
            LOG.logInfo("core enabler is not stable");
            return false;
        }

        synchronized (this.enablers) {
            for (String key : this.enablers.keySet()) {
                CodeTable enabler = this.enablers.get(key);
                if (!CodeTable.isStable(enabler.getState())) {
                    LOG.logInfo("enabler [" + key + "] is not stable");
                    return false;
                }
            }

            return true;
        }
    }

    private boolean isRecoveryThread() {
        return (Thread.currentThread() == this.recoveryThread);
    }

    /**
     * InetAddress.getByName treats a null host as the loopback address, so a null local address
     * takes the loopback branch; a name that cannot be resolved returns false and is used as a
     * route address.
     */
    private boolean isLoopbackHost(String localAddr) {
        try {
            return InetAddress.getByName(localAddr).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Synchronized, so state machine steps run one at a time and never overlap the synchronized
     * part of stopFramework or the options timer methods. Type 2 messages are TransitionEvents and
     * drive the state machine before the message is dispatched.
     */
    @Override
    public synchronized void onNotice(SipMessage msg) {
        LOG.logInfo("postNotice. notice=[" + msg.toString() + "]");
        if (msg.getMessageType() == 2) {
            controlStateMachine((TransitionEvent) msg);
        }
        dispatchNotice(msg, true);
    }

    /**
     * Uses the profile index from key 65537 and matches only NcomFmc profiles. The index is
     * compared with the B+7 and B+5 offsets from B; the higher tier is tested first, and each tier
     * returns its own answer.
     */
    boolean matchesNetworkPolicy(String serviceType, String red, int port, String purpose) {
        int index = getInt(65537);

        if (!ProfileRegistry.isNcomFmc(index)) {
            return false;
        }

        int delta = ProfileRegistry.NCOM_FMC_B_PLUS_7 - ProfileRegistry.NCOM_FMC_B;
        if (delta <= ProfileRegistry.getIndex(index)) {
            boolean compatibility;
            try {
                // smart-pbx mode
                compatibility = isEnabled(131078);
            } catch (Exception e) {
                compatibility = false;
                LOG.logNotice("failed to get smart-pbx mode");
            }

            // In smart-pbx mode the answer depends on the previous network info rather than
            // purpose: "vpn" matches when that info does not start with "vpn" ignoring case, and
            // "internet" matches when it does. Example: with "VPN-1" stored, "internet" gives true
            // and "vpn" false; with no stored info both give false.
            if (compatibility) {
                String prevInfo;
                try {
                    // S_PREV_NETWORK_INFO
                    prevInfo = getString(196618);
                } catch (Exception e) {
                    prevInfo = null;
                    LOG.logError("failed to get S_PREV_NETWORK_INFO", e);
                }

                if (prevInfo == null) {
                    return false;
                }

                return ("vpn".equals(serviceType) && !prevInfo.toLowerCase().startsWith("vpn")) ? true : ("internet".equals(serviceType) && prevInfo.toLowerCase().startsWith("vpn")) ? (true) : false;
            }

            // Outside smart-pbx mode "vpn" matches any non-null purpose other than "tcp" and
            // "internet" matches a null purpose or "tcp"; for example "vpn" with "udp" gives true
            // and "vpn" with null gives false.
            if ("vpn".equals(serviceType)) {
                if (purpose != null && !purpose.equals("tcp")) {
                    return true;
                }

                return false;
            }
            if ("internet".equals(serviceType)) {
                if (purpose == null || purpose.equals("tcp")) {
                    return true;
                }

                return false;
            }
            return false;
        }


        // The lower tier has no smart-pbx branch and uses "udp" where the higher tier uses "tcp".
        delta = ProfileRegistry.NCOM_FMC_B_PLUS_5 - ProfileRegistry.NCOM_FMC_B;

        if (delta <= ProfileRegistry.getIndex(index)) {
            if ("vpn".equals(serviceType)) {
                if (purpose != null && !purpose.equals("udp")) {
                    return true;
                }

                return false;
            }
            if ("internet".equals(serviceType) && (
                    purpose == null || purpose.equals("udp"))) {
                return true;
            }

            return false;
        }

        return false;
    }


    /**
     * After the superclass stop, a non-null core enabler is cast to
     * app.register.SipRegistrationEnabler so its ongoing recovery is canceled; the core enabler
     * must be of that type for the cast to succeed.
     */
    @Override
    public void stop() {
        super.stop();

        if (this.coreEnabler != null) {
            ((app.register.SipRegistrationEnabler) this.coreEnabler).cancelOngoingRecovery();
        }

    }

    public boolean isRecoveryPaused() {
        return this.recoveryPaused;
    }


    /**
     * The null check covers any call made before the constructor assigns infoStore; such writes
     * are dropped.
     */
    @Override
    public void setAddress(int key, InetAddress value) {
        if (this.infoStore != null)
            this.infoStore.putInetAddress(key, value);
    }


    /**
     * Blocks the caller until a timer fires after expires milliseconds, or until the waiting
     * thread is interrupted; zero, or a recovery that is already canceled, returns at once. The
     * "recovery" wake lock is released while waiting and taken again afterwards, and the timer
     * task holds it only while it flags expiry.
     */
    public void pauseQuickRecovery(long expires) {
        LOG.logInfo("pauseQuickRecovery: expires=[" + expires + "]");
        if (expires == 0L || isRecoveryCanceled()) {
            return;
        }
        Fuser f = getFuser();

        if (f == null) {
            return;
        }
        // A one-element array serves as a mutable flag that the anonymous timer task can set.
        final boolean[] expired = new boolean[1];
        this.pauseTimer = ((Fuser) f).schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (ImsFramework.this.recoveryMonitor) {
                    try {
                        ImsFramework.this.notifyTaskStart("recovery");
                        if (ProfileRegistry.isNcomFmcB(
                                ImsFramework.this.getInt(65537))) {
                            ImsFramework.LOG.logInfo("timerx timer expired");
                        } else {
                            ImsFramework.LOG.logInfo("recovery timer expired");
                        }
                        expired[0] = true;
                        ImsFramework.this.recoveryMonitor.notifyAll();
                    } finally {
                        ImsFramework.this.notifyTaskEnd("recovery");
                    }
                }
            }
        }, expires, TimeUnit.MILLISECONDS);

        // A timer that has already run or been canceled leaves nothing to wait for.
        if (this.pauseTimer.isDone() || this.pauseTimer.isCancelled()) {
            return;
        }
        synchronized (this.recoveryMonitor) {
            try {
                this.recoveryPaused = true;
                notifyTaskEnd("recovery");
                LOG.logInfo("pauseQuickRecovery wait");
                // The flag is set and checked under recoveryMonitor, so a notify that fires before
                // the wait begins is not lost, and the loop absorbs spurious wakeups.
                while (!expired[0]) {
                    this.recoveryMonitor.wait();
                }
            } catch (Exception e) {
                LOG.logNotice("pauseQuickRecovery wait canceled");
                this.pauseTimer.cancel(true);
                setRecoveryCanceled(true);
            } finally {
                notifyTaskStart("recovery");
                this.recoveryPaused = false;
            }
        }
    }


    /**
     * Calls from the recovery thread, or from a thread already holding recoveryLock, are ignored,
     * since startRecoveryThread joins the running recovery thread and from that thread would wait
     * on itself.
     */
    public void requestQuickRecovery(int cause2) {
        if (this.recoveryLock.isHeldByCurrentThread() || isRecoveryThread()) {
            LOG.logNotice("quickRecover skip: current thread is recovery thread");
            return;
        }

        try {
            // Holds the "recovery" wake lock for the whole request and ends the "pingpong_error"
            // lock that the ping-failure callbacks take.
            notifyTaskStart("recovery");
            notifyTaskEnd("pingpong_error");
            // Computed before taking the lock, so it also counts another caller holding the lock
            // at that moment as a recovery in progress.
            boolean isRecoveryOngoing = (this.recoveryLock.isLocked() || (this.recoveryThread != null && isRecoveryThreadAlive()));

            if (LOG.isDebugEnabled())
                LOG.logInfo("quickRecover,cause=[" + RecoveryCause.describe(cause2) + "] isRecoveryOngoing: " + isRecoveryOngoing + " state: " + StateNames.nameOf(getState()));

            this.recoveryLock.lock();
            LOG.logInfo("quickRecover get Lock cause=[" + RecoveryCause.describe(cause2) + "] state: " + StateNames.nameOf(getState()));
            if (this.recoveryThread != null) {
                if (LOG.isDebugEnabled()) {
                    Thread.State ts = this.recoveryThread.getState();
                    String tname = this.recoveryThread.getName();
                    LOG.logInfo("quickRecover,recoveryThread=[" + ts + "], name=[" + tname + "]");
                }

                // Cause 1 is skipped while a recovery is alive or ongoing; cause 2 cancels the
                // current recovery and closes the port, and startRecoveryThread then joins the
                // canceled thread before starting a new one; any other cause is ignored. Example:
                // cause 2 while recovery-0 runs interrupts it, waits for it, then starts
                // recovery-1. Before any thread exists, every cause starts one.
                if (1 == cause2) {
                    if (isRecoveryThreadAlive() || isRecoveryOngoing) {
                        LOG.logDebug("quickRecover: recover is in process, skip recovery.");
                        return;
                    }
                } else if (2 == cause2) {
                    cancelQuickRecovery();
                    this.sipStack.closePort(-1);
                } else {
                    LOG.logNotice("quickRecover: unknown recovery cause,cause=[" + cause2 + "]");
                    return;
                }
            }
            startRecoveryThread(cause2);
        } finally {
            this.recoveryLock.unlock();
            LOG.logInfo("quickRecover release Lock cause=" + RecoveryCause.describe(cause2));
            notifyTaskEnd("recovery");
        }
    }


    @Override
    public void setFlag(int key, boolean value) {
        if (this.infoStore != null)
            this.infoStore.putBoolean(key, value);
    }

    /**
     * Calls quickStop on every enabler that is not already stopped and then on the core, without
     * waiting for their events, and shuts down with code 1 unless the state is already 0 or -1.
     */
    public void quickStop() {
        LOG.logInfo("quickStop: state=[" + StateNames.nameOf(getState()) + "]");
        setStopping(true);
        this.timerService.setPortCount(3000);

        synchronized (this.enablers) {
            for (String key : this.enablers.keySet()) {
                CodeTable enabler = this.enablers.get(key);
                if (CodeTable.isStopped(enabler.getState())) {
                    LOG.logInfo("skip stopped enabler. id=[" + key + "]");
                } else {
                    enabler.quickStop();
                }
            }
        }
        if (CodeTable.isStopped(this.coreEnabler.getState())) {
            LOG.logInfo("skip stopped enabler. id=[framework.core]");
        } else {
            this.coreEnabler.quickStop();
        }
        if (getState() == 0 || getState() == -1) {
            return;
        }
        shutdownWithCause(1);
    }


    @Override
    public void setInt(int key, int value) {
        if (this.infoStore != null)
            this.infoStore.putInt(key, value);
    }

    /**
     * An enabler's stored info changed: the method list follows it.
     */
    @Override
    public void onSession(SessionConfig session) {
        LOG.logInfo("onSession: session=[" + session + "]");
        refreshEnablerInfo();
    }

    /**
     * Three separate updates, each written only when the value differs and each with its own
     * catch, so one failure does not block the others; the result is true when any value changed.
     */
    public boolean refreshEnablerInfo() {
        LOG.logInfo("refresh enabler info");
        boolean changed = false;

        try {
            String methods = this.pcscfManager.collectAllSessions().toString();
            String currMethods = getString(196609);

            if (!equalStrings(methods, currMethods)) {
                changed = true;
                setString(196609, methods);
                LOG.logInfo("update S_METHOD_LIST. old=[" + currMethods + "] -> new=[" + methods + "]");
            }
        } catch (FrameworkException e) {
            LOG.logException("failed to set S_METHOD_LIST", e);
        }


        try {
            // The user agent is the string under key 196612 followed by each enabler's non-null
            // agent, space-separated, for example "Base A B"; the core enabler is not in the map,
            // so its agent is not appended.
            StringBuffer agent = new StringBuffer();
            agent.append(getStringFor("framework", 196612));

            synchronized (this.enablers) {
                for (String key : this.enablers.keySet()) {
                    CodeTable enabler = this.enablers.get(key);
                    String str = enabler.getUserAgent();
                    if (str != null) {
                        agent.append(" ");
                        agent.append(str);
                    }
                }
            }

            String newAgent = agent.toString();
            String oldAgent = getString(196610);

            if (!equalStrings(newAgent, oldAgent)) {
                changed = true;
                setString(196610, newAgent);
                LOG.logInfo("update S_USER_AGENT. old=[" + oldAgent + "] -> new=[" + newAgent + "]");
            }
        } catch (FrameworkException e) {
            LOG.logException("failed to set S_USER_AGENT", e);
        }


        try {
            String tags = this.config.getName();
            String currTags = getString(196611);

            if (!equalStrings(tags, currTags)) {
                changed = true;
                setString(196611, tags);
                LOG.logInfo("update S_FEATURE_TAGS. old=[" + currTags + "] -> new=[" + tags + "]");
            }
        } catch (FrameworkException e) {
            LOG.logException("failed to set S_FEATURE_TAGS", e);
        }


        return changed;
    }

    /**
     * Null is ignored; the set holds each listener once, so a second add has no effect and one
     * remove drops it.
     */
    public void removeListener(TransactionListener listener) {
        if (listener != null) {
            synchronized (this.listeners) {
                this.listeners.remove(listener);
            }
        }
    }


    @Override
    public void setString(int key, String value) {
        if (this.infoStore != null)
            this.infoStore.putString(key, value);
    }


    @Override
    public void setPayload(int key, AudioRoute value) {
        if (this.infoStore != null) this.infoStore.putUri(key, value);
    }


    public void setCallback(InfoProvider cb) {
        this.callback = cb;
    }

    /**
     * A framework in state -1 is first moved to 0 without a notice, and only state 0 is accepted.
     * Stopping is cleared, authenticators, the OPTIONS timer, keep-alives and port are reset and
     * the server SipUris resent before the move to state 1; the core's later 300 event continues
     * in controlStateMachine case 1.
     */
    public void startFramework() {
        LOG.logInfo("start: state=[" + StateNames.nameOf(getState()) + "]");

        if (getState() == -1) {
            requestStateTransition(0, false);
        }

        if (getState() != 0) {
            LOG.logNotice("ignore start request. state=[" + StateNames.nameOf(getState()) + "]");
            return;
        }

        setStopping(false);
        this.timerService.setPortCount(-1);
        this.keepAlive.clearAuthenticators();

        updatePcscfAddress();
        validateConfig();
        refreshEnablerInfo();
        cancelOptionsTimer();

        this.sipStack.resetState();
        this.sipStack.closePort(-1);

        this.sipStack.sendViaTcp(buildServerInfo());

        this.sipStack.sendViaTls(buildServerInfoWithPort());

        LOG.logInfo("validate config done");

        try {
            LOG.logInfo("start core enabler");

            // The notice for state 1 is posted and the recovering flag cleared before the core
            // starts, so listeners see the starting state before any core event arrives.
            requestStateTransition(1, true);
            // recovering state flag
            setFlag(131077, false);

            this.coreEnabler.start();
        } catch (Exception e) {
            // A failed core start moves to the next pcscf address and shuts down with code 3,
            // carrying the FrameworkException2 error when the exception is one.
            LOG.logError("failed to start core enabler", e);
            refreshPcscfAddress();

            shutdownWithReason(3, (e instanceof FrameworkException2) ? ((FrameworkException2) e)
                    .getError() : null);
        }
    }


    /**
     * The running and stopping checks and the move to state 5 happen under this object's lock, so
     * of two concurrent calls only one proceeds. Enablers in state 0 or 100 are skipped, the
     * others stop with the timeout from key 65556 or are halted if stop throws; the core is then
     * handled as in controlStateMachine case 5, and if some enabler is still stopping this returns
     * and case 5 finishes later.
     */
    public void stopFramework() {
        LOG.logInfo("stop: state=[" + StateNames.nameOf(getState()) + "]");

        long timeout;
        synchronized (this) {
            if (getState() == 0 || getState() == -1) {
                LOG.logDebug("framework is not running. state=[" + StateNames.nameOf(getState()) + "]");
                return;
            }

            if (this.stopping) {
                LOG.logDebug("framework is under stop process. state=[" + StateNames.nameOf(getState()) + "]");
                return;
            }

            setStopping(true);
            this.timerService.setPortCount(3000);
            timeout = getIntFor("framework", 65556);

            requestStateTransition(5, true);
        }

        if (this.enablers.size() > 0) {
            synchronized (this.enablers) {
                for (String key : this.enablers.keySet()) {
                    CodeTable enabler = this.enablers.get(key);
                    switch (enabler.getState()) {
                        case 0:
                            LOG.logInfo("skip inactive service. id=[" + key + "]");
                            continue;

                        case 100:
                            LOG.logInfo("skip disabled service. id=[" + key + "]");
                            continue;
                    }
                    try {
                        enabler.stopWithTimeout(timeout);
                    } catch (Exception e) {
                        enabler.halt();
                    }
                }
            }
        }

        if (allEnablersStopped()) {
            if (CodeTable.isStopped(this.coreEnabler.getState())) {
                LOG.logInfo("all enablers are stopped");
            } else {
                LOG.logInfo("ready to stop core");
                long coreTimeout = getIntFor("framework", 65557);


                try {
                    this.coreEnabler.stopWithTimeout(coreTimeout);
                    return;
                } catch (Exception e) {
                    LOG.logCritical("failed to stop core normally. halt.", e);
                    this.coreEnabler.halt();
                }
            }

            shutdownWithCause(1);
        }
    }


    /**
     * cancel(true) also interrupts the task if it is running; a timer that is done or already
     * canceled is left alone.
     */
    public synchronized void cancelOptionsTimer() {
        if (this.optionsTimer != null && !this.optionsTimer.isCancelled() &&
                !this.optionsTimer.isDone()) {
            if (LOG.isDebugEnabled()) {
                LOG.logInfo("stopping OPTIONS request timeout timer");
            }
            this.optionsTimer.cancel(true);
        }
    }


    /**
     * The superclass stores the enabler first; the core is then taken back out of the map and kept
     * in coreEnabler.
     */
    @Override
    public void addEnabler(CodeTable enabler) {
        LOG.logInfo("addEnabler. id=[" + enabler.getId() + "]");
        super.addEnabler(enabler);

        if ("framework.core".equals(enabler.getId())) {
            this.coreEnabler = enabler;
            this.enablers.remove("framework.core");
        }
    }

    /**
     * Takes recoveryLock unless called on the recovery thread, so from any other thread it waits
     * for an in-progress requestQuickRecovery to finish before canceling; finally releases the
     * lock under the same test.
     */
    public void cancelRecovery() {
        try {
            if (!isRecoveryThread()) {
                this.recoveryLock.lock();
            }
            LOG.logInfo("stop recover,isStopping=[" + this.stopping + "]");
            cancelQuickRecovery();
        } finally {
            if (!isRecoveryThread()) {
                this.recoveryLock.unlock();
            }
        }
    }


    public void addListener(TransactionListener listener) {
        if (listener != null) {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
    }


    /**
     * Resets the stack, drops the TLS socket factory and config, then creates and initializes a
     * fresh default TLS context, ignoring any error.
     */
    @Override
    public void onDestroy() {
        LOG.logDebug("destroyImpl");

        this.sipStack.reset();
        this.transportManager.setSslSocketFactory(null);
        this.config = null;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
        } catch (Exception exception) {
        }
    }


    /**
     * Acts only while pauseQuickRecovery is waiting, and returns whether it canceled.
     */
    public boolean cancelOngoingRecovery() {
        if (this.recoveryPaused) {
            cancelQuickRecovery();

            if (LOG.isDebugEnabled()) {
                LOG.logInfo("on-going recovery canceled");
            }
            return true;
        }

        return false;
    }


    @Override
    public InetAddress getAddress(int key) {
        InetAddress value = this.infoStore.getInetAddress(key);
        if (LOG.isErrorEnabled())
            LOG.logFatal("getAddressInfo: key=[" + ImsInfo.getKeyName2(key) + "], addr=[" + value + "]");
        return value;
    }

    /**
     * Moves to state 0 without a notice and clears the pcscf manager, authenticators and stack;
     * toState -1 stops there, and any other value is posted as the notice code, with the error
     * attached when present. Callers pass 1 after stop or halt, 2 after an unexpected core stop
     * and 3 after start or recovery failures.
     */
    void shutdownWithReason(int toState, ErrorInfo error) {
        requestStateTransition(0, false);
        this.pcscfManager.clear();
        this.keepAlive.clearAuthenticators();
        this.sipStack.clearAll();

        if (toState == -1) {
            return;
        }

        if (error == null) {
            dispatchNotice(new FrameworkNotice(toState));
        } else {
            dispatchNotice(new FrameworkNotice(toState, error));
        }
    }


    @Override
    public boolean isEnabled(int key) {
        boolean value = this.infoStore.getBoolean(key);
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("getBoolInfo: key=[" + ImsInfo.getKeyName2(key) + "], val=[" + value + "]");
        }
        return value;
    }

    /**
     * Type 8 goes to the Fuser as dialog state and type 1 as a framework notice; other types, or
     * no Fuser, are dropped.
     */
    public void forwardEvent(SipMessage msg) {
        Fuser f = getFuser();
        if (f == null) return;

        if (msg.getMessageType() == 8) {
            f.onDialogState((DialogMessage) msg);
        } else if (msg.getMessageType() == 1) {
            f.onFrameworkNotice((FrameworkNotice) msg);
        }
    }


    @Override
    public CodeTable getEnabler(String id) {
        if ("framework.core".equals(id)) {
            return this.coreEnabler;
        }
        return super.getEnabler(id);
    }

    public final SessionManager2 getConfig() {
        return this.config;
    }

    public InfoProvider getCallback() {
        return this.callback;
    }


    /**
     * A read that throws yields -1; for example a failed read of the network state gives -1, not
     * 2, so shouldRecover does not skip for lack of network.
     */
    @Override
    public int getInt(int key) {
        int value;
        try {
            value = this.infoStore.getInt(key);
        } catch (Exception e) {
            value = -1;
            LOG.logNotice("getIntInfo: failed to get key=[" + ImsInfo.getKeyName2(key) + "]");
        }
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("getIntInfo: key=[" + ImsInfo.getKeyName2(key) + "], val=[" + value + "]");
        }
        return value;
    }

    public final PcscfProxy getPcscfManager() {
        return this.pcscfManager;
    }


    @Override
    public Object getObject(int key) {
        return this.infoStore.getObject(key);
    }

    public final RecoveryTxnManager getRequestManager() {
        return this.requestManager;
    }


    @Override
    public final TransactionLayer getRegistry() {
        return getPcscfManager();
    }

    /**
     * Host from key 196617 and port from key 65555.
     */
    public SipUri buildServerInfo() {
        return new SipUri(1, getStringFor("framework",
                196617),
                getIntFor("framework",
                        65555));
    }

    /**
     * When flag 131099 is set the port is used as stored; otherwise the next port is used, for
     * example 5060 becomes 5061.
     */
    public SipUri buildServerInfoWithPort() {
        if (isEnabledFor("framework",
                131099)) {

            return new SipUri(1, getStringFor("framework",
                    196617),
                    getIntFor("framework",
                            65555));
        }
        return new SipUri(1, getStringFor("framework",
                196617),
                getIntFor("framework",
                        65555) + 1);
    }

    public final SipStack getSipStack() {
        return this.sipStack;
    }


    @Override
    public String getString(int key) {
        String value = this.infoStore.getString(key);
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("getStringInfo: key=[" + ImsInfo.getKeyName2(key) + "], val=[" + value + "]");
        }
        return value;
    }

    public final SessionInfo getTimerService() {
        return this.timerService;
    }

    /**
     * Halts every enabler that is not stopped and always halts the core, then shuts down with code
     * 1 unless the state is already 0 or -1.
     */
    public void haltFramework() {
        LOG.logInfo("halt: state=[" + StateNames.nameOf(getState()) + "]");
        setStopping(true);
        this.timerService.setPortCount(3000);

        synchronized (this.enablers) {
            for (String key : this.enablers.keySet()) {
                CodeTable enabler = this.enablers.get(key);
                if (CodeTable.isStopped(enabler.getState())) {
                    LOG.logInfo("skip stopped enabler. id=[" + key + "]");
                } else {
                    enabler.halt();
                }
            }
        }
        LOG.logInfo("halt enabler. id=[framework.core]");
        this.coreEnabler.halt();

        if (getState() == 0 || getState() == -1) {
            return;
        }
        shutdownWithCause(1);
    }


    @Override
    public AudioRoute getPayload(int key) {
        AudioRoute value = this.infoStore.getUri(key);
        if (LOG.isErrorEnabled()) {
            LOG.logFatal("getUriInfo: key=[" + ImsInfo.getKeyName2(key) + "], uri=[" + value + "]");
        }
        return value;
    }

    /**
     * Only a bus implementing EnablerControl can report a connection; any Throwable is logged and
     * reported as false.
     */
    public final boolean isEnablerActive(String enablerId) {
        try {
            Bus base = getBus();
            if (base != null && base instanceof EnablerControl) {
                return ((EnablerControl) base).isConnected(enablerId);
            }
            return false;
        } catch (Throwable t) {
            LOG.logError("failed to get enabler state,enablerId=[" + enablerId + "]", t);
            return false;
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Closes the stack port when an OPTIONS request gets no answer in time.
     */
    private class OptionsTimeoutTask implements Runnable {
        @Override
        public void run() {
            ImsFramework.LOG.logDebug("expired OPTIONS request timeout timer");
            ImsFramework.this.sipStack.closePort(-1);
        }
    }

    /**
     * Wraps the platform trust manager: client checks and accepted issuers go straight to it,
     * while server checks add validity and name checks against the pcscf address when enabled.
     */
    private class PcscfTrustManager
            implements X509TrustManager {
        private X509TrustManager delegate;

        private PcscfTrustManager(X509TrustManager delete) {
            this.delegate = delete;
        }


        private void verifyCommonName(X509Certificate cert) throws CertificateException {
            InetAddress pcscf = ImsFramework.this.getAddressFor("framework", 262147);
            String outboundPcscf = null;
            if (pcscf != null) {
                String tmp = pcscf.toString();
                outboundPcscf = tmp.substring(0, tmp.indexOf("/"));

                if (outboundPcscf.length() == 0) {
                    outboundPcscf = tmp.substring(tmp.indexOf("/") + 1);
                }
            }

            if (outboundPcscf == null) {
                return;
            }

            X500Principal principal = cert.getSubjectX500Principal();

            // The RFC 1779 subject is split on commas and every CN is checked; any CN that does
            // not match throws.
            StringTokenizer tokenizer = new StringTokenizer(principal.getName("RFC1779"), ",");
            boolean hasCommonName = false;

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (token.startsWith("CN=")) {
                    String commonName = token.substring(3).trim();
                    hasCommonName = true;
                    if (ImsFramework.LOG.isErrorEnabled()) {
                        ImsFramework.LOG.logFatal("cheking server cert common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                    }


                    String[] cnsplits = commonName.split("\\.");
                    String[] pcscfsplits = outboundPcscf.split("\\.");

                    // In smart-pbx mode a wildcard in the first CN label stands for any number of
                    // leading host labels, and the other CN labels must equal the host's rightmost
                    // ones. Example: CN "*.b.c" against "x.y.b.c" gives diff 1 and compares "b"
                    // and "c" with host labels 2 and 3, which passes. Without a wildcard the label
                    // counts and labels must be equal.
                    if (isSmartPbxMode()) {
                        ImsFramework.LOG.logInfo("checkCommonName is SmartPBX Mode");
                        if (cnsplits.length > pcscfsplits.length) {
                            throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                        }


                        if (cnsplits.length > 1 && cnsplits[0].indexOf("*") != -1) {
                            ImsFramework.LOG.logInfo("checkCommonName is SmartPBX Mode : left most name contains wildcard");
                            int diff = pcscfsplits.length - cnsplits.length;
                            for (int i = 1; i < cnsplits.length; i++) {
                                if (!cnsplits[i].equals(pcscfsplits[i + diff])) {
                                    throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                                }
                            }
                        } else if (cnsplits.length == pcscfsplits.length) {
                            for (int i = 0; i < cnsplits.length; i++) {
                                if (!cnsplits[i].equals(pcscfsplits[i])) {
                                    throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                                }
                            }
                        } else {
                            throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                        }
                    } else {
                        // Normal mode needs the same label count; a "*" in the first CN label
                        // becomes ".*" in a regex matched against the host's first label, so "pc*"
                        // matches "pcscf1", and every other label must be equal.
                        ImsFramework.LOG.logInfo("checkCommonName is Normal Mode");
                        if (cnsplits.length != pcscfsplits.length) {
                            throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                        }

                        for (int i = 0; i < cnsplits.length; i++) {
                            if (i == 0 && cnsplits[0].indexOf("*") != -1) {
                                Pattern pattern = Pattern.compile(cnsplits[0].replace("*", ".*"));
                                Matcher matcher = pattern.matcher(pcscfsplits[0]);
                                if (!matcher.matches()) {
                                    throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                                }
                            } else if (!cnsplits[i].equals(pcscfsplits[i])) {
                                throw new CertificateException("Unmatched common name,cn=[" + commonName + "],pcscf=[" + outboundPcscf + "]");
                            }
                        }
                    }
                }
            }

            // Subject alternative names are checked only when the subject has no CN.
            if (!hasCommonName) {
                verifyAltNames(cert, outboundPcscf);
            }
        }

        /**
         * Only entries whose value is a string count; a match is either the whole host ignoring
         * case, or "*.suffix" equal to the host from its first dot. Example: "*.example.net"
         * matches "a.example.net" but not "a.b.example.net". No names, or no match, throws.
         */
        private void verifyAltNames(X509Certificate cert, String host) throws CertificateException {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> entry : altNames) {
                    if (entry.size() < 2 || !(entry.get(1) instanceof String)) {
                        continue;
                    }
                    String name = (String) entry.get(1);
                    if (name.equalsIgnoreCase(host)) {
                        return;
                    }
                    int dot = host.indexOf('.');
                    if (name.startsWith("*.") && dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1))) {
                        return;
                    }
                }
            }
            throw new CertificateException("Unmatched alternative names,pcscf=[" + host + "]");
        }

        /**
         * checkValidity compares the certificate's dates with the current time.
         */
        private void verifyValidity(X509Certificate cert)
                throws CertificateExpiredException, CertificateNotYetValidException {
            if (ImsFramework.LOG.isErrorEnabled()) {
                Date notBefore = cert.getNotBefore();
                Date notAfter = cert.getNotAfter();

                ImsFramework.LOG.logFatal("cheking server cert validity,notBefore=[" + notBefore + "],notAfter=[" + notAfter + "]");
            }

            cert.checkValidity();
        }

        private boolean isSmartPbxMode() {
            boolean value = false;

            try {
                value = ImsFramework.this.isEnabled(131078);
            } catch (Exception e) {
                value = false;
                ImsFramework.LOG.logNotice("failed to get smart-pbx mode");
            }

            return value;
        }


        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (ImsFramework.LOG.isErrorEnabled()) {
                ImsFramework.LOG.logFatal("checkClientTrusted called,chain.length=[" + chain.length + "],authType=[" + authType + "]");
            }


            if (this.delegate == null) {
                throw new CertificateException("default trust manager not found");
            }

            this.delegate.checkClientTrusted(chain, authType);
        }


        /**
         * With validation off, key 131093, only a non-empty chain is required. With it on, the
         * delegate checks the chain, the leaf certificate's dates are checked, and its name is
         * checked when key 131094 is also set. Any CertificateException is logged with the leaf
         * certificate and rethrown.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (ImsFramework.LOG.isErrorEnabled()) {
                ImsFramework.LOG.logFatal("checkServerTrusted acalled,chain.length=[" + chain.length + "],authType=[" + authType + "]");
            }


            if (this.delegate == null) {
                throw new CertificateException("default trust manager not found");
            }

            try {
                boolean isValidationEnabled = ImsFramework.this.isEnabledFor(
                        "framework",
                        131093);

                if (isValidationEnabled) {
                    this.delegate.checkServerTrusted(chain, authType);
                }

                if (chain.length == 0) {
                    throw new CertificateException("no certificate chain");
                }

                if (isValidationEnabled) {
                    verifyValidity(chain[0]);
                    if (ImsFramework.this.isEnabledFor(
                            "framework",
                            131094)) {

                        verifyCommonName(chain[0]);
                    }
                }
            } catch (CertificateException e) {

                if (ImsFramework.LOG.isDebugEnabled() && chain.length > 0) {
                    ImsFramework.LOG.logInfo("not trusted server certificate: " +

                            e.getMessage() + ",cert=[" + chain[0] + "]");
                }
                throw e;
            }
        }


        @Override
        public X509Certificate[] getAcceptedIssuers() {
            if (ImsFramework.LOG.isErrorEnabled()) {
                ImsFramework.LOG.logFatal("getAcceptedIssuers called");
            }


            if (this.delegate != null) {
                return this.delegate.getAcceptedIssuers();
            }
            return null;
        }
    }

    /**
     * Keeps the recovering flag set while recovery runs and clears it in finally, even when
     * recovery throws.
     */
    private class RecoveryThread extends Thread {
        private int index;
        private int cause;

        private RecoveryThread(int index, int cause) {
            super("recovery-" + index);
            this.index = index;
            this.cause = cause;
        }

        private int getIndex() {
            return this.index;
        }


        @Override
        public void run() {
            try {
                try {
                    ImsFramework.this.setFlag(131077, true);
                } catch (FrameworkException e) {
                    ImsFramework.LOG.logError("Failed to set recovering state", e);
                }
                ImsFramework.this.recoverWithLock(this.cause);
            } finally {
                try {
                    ImsFramework.this.setFlag(131077, false);
                } catch (FrameworkException e) {
                    ImsFramework.LOG.logError("Failed to set recovering state", e);
                }
                ImsFramework.LOG.logInfo("recovery thread terminated");
            }
        }
    }

    /**
     * The create and get overrides return the framework's own helpers, so stack and framework
     * share one pcscf manager, transaction manager, transport manager and config. The constructor
     * passes this object to sendMessage and handleResponse as implementor of both listener
     * interfaces.
     */
    public class SipStack
            extends sip.core.SipStack
            implements SessionListener, TransactionListener {
        public SipStack() {
            sendMessage(this);
            handleResponse(this);
        }


        @Override
        protected TransactionLayer createConnections() {
            return ImsFramework.this.pcscfManager;
        }


        @Override
        protected TransactionManager createServerTransactions() {
            return ImsFramework.this.requestManager;
        }


        @Override
        protected SipOutboundManager createClientTransactions() {
            return ImsFramework.this.transportManager;
        }


        @Override
        protected sip.core.StackConfig createConfig() {
            return ImsFramework.this.timerService;
        }


        @Override
        public TransactionLayer getConnections() {
            return ImsFramework.this.pcscfManager;
        }


        @Override
        public TransactionManager getServerTransactions() {
            return ImsFramework.this.requestManager;
        }


        @Override
        protected SipOutboundManager getClientTransactions() {
            return ImsFramework.this.transportManager;
        }


        public ChallengeRequest createForkedSession(SipRequest request) {
            return ImsFramework.this.pcscfManager.createForkedTransaction(request);
        }


        public ChallengeRequest createServerSession(SipRequest request) {
            return ImsFramework.this.pcscfManager.findSlaveTransaction(request);
        }


        public SipSession createTransaction(CompositeKey key) {
            return ImsFramework.this.pcscfManager.getSession(key);
        }

        public boolean isTransactionKnown(SipResponse response) {
            return getServerTransactions().matchServerTransaction(response);
        }

        /**
         * Starts the keep-alive toward the stored address under key 262147 and the port under key
         * 65555.
         */
        public void refreshRegistrationAddress() {
            setRegistrationAddress(ImsFramework.this.getAddressFor("framework",
                            262147),

                    ImsFramework.this.getIntFor("framework",
                            65555));
        }


        public void setRegistrationAddress(InetAddress serverAddr, int serverPort) {
            ImsFramework.this.transportManager.startKeepAlive(serverAddr, serverPort);
        }


        /**
         * Every teardown path that calls resetState stops all keep-alives through the transport
         * manager.
         */
        public void resetState() {
            ImsFramework.this.transportManager.stopAllKeepAlives();
        }


        /**
         * For method 2 this ends the "transaction" wake lock that onTimeout takes; every listener
         * then gets the event under the listeners lock.
         */
        @Override
        public void onRequest(TransactionId id) {
            if (2 == id.getMethod()) {
                ImsFramework.LOG.logFatal("afterRemoveServerTransaction,id=[" + id + "]");
                ImsFramework.this.notifyTaskEnd("transaction");
            }
            synchronized (ImsFramework.this.listeners) {
                for (TransactionListener l : ImsFramework.this.listeners)
                    l.onRequest(id);
            }
        }


        @Override
        public void onRequestSent(String method, String target, Connector connector) {
        }


        @Override
        public void onResponseReceived(String method, String target, Connector connector) {
        }


        @Override
        public void onStarted() {
            ImsFramework.LOG.logFatal("afterExecutingPongTimeoutTask");
            ImsFramework.this.notifyTaskEnd("pong_task");
        }


        /**
         * Clears the outbound flag under key 131075; onAckNotReceived sets it.
         */
        @Override
        public void onStopped() {
            ImsFramework.LOG.logInfo("sip outbound stopped event received");
            try {
                ImsFramework.this.setFlag(131075, false);
            } catch (FrameworkException e) {
                ImsFramework.LOG.logError("Failed to set SIP outbound state", e);
            }
        }


        /**
         * Takes the "transaction" wake lock for method 2; onRequest releases it.
         */
        @Override
        public void onTimeout(TransactionId id) {
            if (2 == id.getMethod()) {
                ImsFramework.LOG.logFatal("beforeCreateServerTransaction,id=[" + id + "]");
                ImsFramework.this.notifyTaskStart("transaction");
            }
        }


        @Override
        public void onClosed() {
        }


        @Override
        public void onCreated() {
            ImsFramework.LOG.logFatal("beforeReceivingPong");
            ImsFramework.this.notifyTaskEvent("pong_received", 1);
        }


        @Override
        public void onIoError() {
            ImsFramework.LOG.logFatal("beforeExecutingPingTask");
            ImsFramework.this.notifyTaskEvent("ping_task", 1);
        }


        @Override
        public void onError(TransactionId id) {
        }


        @Override
        public void onFatalResponse() {
        }


        @Override
        public void onTransactionTimeout() {
            ImsFramework.LOG.logFatal("beforeExecutingPongTimeoutTask");
            ImsFramework.this.notifyTaskEvent("pong_task", 1);
        }


        @Override
        public void onCompleted(TransactionId id) {
        }


        @Override
        public void onTransactionTerminated() {
            ImsFramework.LOG.logFatal("pingFailed");
            ImsFramework.this.notifyTaskEvent("pingpong_error", 1);
        }


        @Override
        public void onAckNotReceived() {
            ImsFramework.LOG.logInfo("sip outbound started event received");
            try {
                ImsFramework.this.setFlag(131075, true);
            } catch (FrameworkException e) {
                ImsFramework.LOG.logError("Failed to set SIP outbound state", e);
            }
        }


        @Override
        public void onCancel2(TransactionId id) {
            synchronized (ImsFramework.this.listeners) {
                for (TransactionListener l : ImsFramework.this.listeners)
                    l.onCancel2(id);
            }
        }


        @Override
        public void onPrackNotReceived() {
            ImsFramework.LOG.logFatal("afterExecutingPingTask");
            ImsFramework.this.notifyTaskEnd("ping_task");
        }


        @Override
        public void onProvisional(TransactionId id) {
            if (1 == id.getMethod()) {
                ImsFramework.LOG.logFatal("afterRemoveClientTransaction,id=[" + id + "]");
                ImsFramework.this.notifyTaskEnd("transaction");
            }
            synchronized (ImsFramework.this.listeners) {
                for (TransactionListener l : ImsFramework.this.listeners)
                    l.onProvisional(id);
            }
        }


        @Override
        public void onFinal(TransactionId id) {
            synchronized (ImsFramework.this.listeners) {
                for (TransactionListener l : ImsFramework.this.listeners)
                    l.onFinal(id);
            }
        }


        @Override
        public void onTerminated(TransactionId id) {
            if (1 == id.getMethod()) {
                ImsFramework.LOG.logFatal("beforeCreateClientTransaction,id=[" + id + "]");
                ImsFramework.this.notifyTaskStart("transaction");
            }
        }


        @Override
        public void onInviteTrying() {
            ImsFramework.LOG.logFatal("noPongReceived");
            ImsFramework.this.notifyTaskEvent("pingpong_error", 1);
        }


        @Override
        public void onNetworkError() {
            ImsFramework.LOG.logFatal("afterReceivingPong");
            ImsFramework.this.notifyTaskEnd("pong_received");
        }
    }
}
