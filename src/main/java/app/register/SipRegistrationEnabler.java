/*
 * Runs a SIP registration from start to teardown. start passes through its setup states, opens
 * local SIP transports on a chosen port and points the stack at the outbound proxy. It then enters
 * state 206 and has RegisterHandler send the first REGISTER. Results come back through onFailure
 * (register events) and onEvent (reginfo subscription events). Each handler checks the current
 * numeric state and then advances it, subscribes through RegInfoService, or starts a teardown.
 * Most teardown paths end in shutdown, which closes everything and moves to state 0. Shared state
 * is the inherited state, config key 65539 (which gates the one-time down notice), store key
 * 65538, and the one-slot timer array.
 */
package app.register;

import sip.core.SipResponse;
import sip.core.SipSession;
import sip.core2.CodeTable;
import sip.core2.ErrorInfo;
import sip.core2.FrameworkException;
import sip.core2.FrameworkException2;
import sip.core2.ModeMessage;
import sip.core2.ProfileRegistry;
import sip.core2.RegistrationMessage;
import sip.core2.SessionConfig;
import sip.core2.SipMessage;
import sip.core2.TransactionUser;
import app.log2.LogSink;
import logging.LoggerFactory;
import app.bus.BusException;
import ims.info.ImsFramework;
import net.oblafen.SipUri;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

/**
 * transport is assigned only in create, so start, recover and shutdown need an instance built
 * through create rather than the protected constructor.
 */
public class SipRegistrationEnabler extends CodeTable implements RegisterHandler.Listener, RegInfoService.EventListener2 {
    private static final LogSink log = LoggerFactory.getLogger(SipRegistrationEnabler.class);
    private final ImsFramework config;
    private final RegisterHandler registerHandler;
    private final RegInfoService reginfoManager;
    /**
     * Null until create copies it from the framework's SIP stack.
     */
    private ImsFramework.SipStack transport;
    /**
     * Never null after construction. The constructor falls back to RecoveryRetryPolicy when the
     * reflective load leaves it unset.
     */
    private RetryPolicy resolver = null;
    /**
     * One slot per timer type. Only type 0, the block timer, is ever started, and the slot is null
     * when no block timer is pending.
     */
    private final TimerTask[] timerTasks = new TimerTask[1];

    private static final class TimerNames {
        /**
         * Gives a log label for a timer type; only 0 has a name.
         */
        static final String typeName(int serial) {
            switch (serial) {
                case 0:
                    return "BLOCK";
                default:
                    return "<UNKNOWN>";
            }
        }
    }

    /**
     * Maps a RegisterHandler event type to a log label.
     */
    private static final class EventNames {
        /**
         * The codes are the same ones onFailure switches on, so a new event type needs a case in
         * both places.
         */
        static final String nameOf(int type) {
            switch (type) {
                case -100: return "FATAL_ERROR";
                case -5: return "TRANSPORT_ERROR";
                case -4: return "AUTH_FAILED";
                case -3: return "INITIAL_FAILED";
                case -2: return "REJECTED";
                case -1: return "NO_LINK";
                case 1: return "REGISTERED";
                case 2: return "ACTIVE";
                case 3: return "EXPIRED";
                case 11: return "FLOW_OPENED";
                case 12: return "FLOW_CLOSED";
                case 101: return "REFRESH_FAILED";
                default:
                    return "<UNKNOWN>";
            }
        }
    }

    /**
     * Fires when a graceful stop did not finish within its timeout. It forces shutdown without an
     * error notice, and any exception is logged rather than thrown out of run.
     */
    private class BlockTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                SipRegistrationEnabler.log.logDebug("expired blocking timer. shutdown enabler now");
                // The slot is cleared before shutdown runs, so cancelBlockTimer inside shutdown
                // finds null and does not cancel the task that is running.
                SipRegistrationEnabler.this.timerTasks[0] = null;
                int category = SipRegistrationEnabler.this.getCategory();
                // Any category other than 400 is only logged; shutdown still follows.
                if (category != 400) {
                    LogSink logSink = SipRegistrationEnabler.log;
                    StringBuilder append = new StringBuilder().append("unexpected internal state=[");
                    SipRegistrationEnabler sipRegistrationEnabler = SipRegistrationEnabler.this;
                    logSink.logNotice(append.append(sipRegistrationEnabler.getStateName(sipRegistrationEnabler.getState())).append("]").toString());
                }
                SipRegistrationEnabler.this.shutdown(null);
            } catch (Exception e) {
                SipRegistrationEnabler.log.logException("failed to shutdown", e);
            }
        }
    }

    /**
     * The retry policy must be settled before the handlers are built, because RegisterHandler
     * receives it. this.resolver is assigned before setConfig, so if setConfig throws, the
     * ServiceRetryPolicy instance is kept and the fallback does not apply.
     */
    protected SipRegistrationEnabler(ImsFramework config) {
        super("framework.core", config, new CoreConfig("framework.core", config));
        RetryPolicy resolver;
        this.config = config;
        try {
            resolver = (RetryPolicy) ServiceRetryPolicy.class.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
            this.resolver = resolver;
            resolver.setConfig(config);
            log.logInfo("load resolver class");
        } catch (Exception e) {
            log.logInfo("failed to load resolver class. use default resolver.");
        }
        // Reached only when the reflective construction threw before the assignment.
        if (this.resolver == null) {
            resolver = new RecoveryRetryPolicy();
            this.resolver = resolver;
            resolver.setConfig(config);
        }
        this.registerHandler = new RegisterHandler(this, this, this.resolver);
        this.reginfoManager = new RegInfoService(this, this);
    }

    /**
     * Builds the enabler, takes the SIP stack from the context and registers the enabler with the
     * framework. After this, start can open transports.
     */
    public static SipRegistrationEnabler create(ImsFramework ctx) {
        SipRegistrationEnabler enabler = new SipRegistrationEnabler(ctx);
        enabler.transport = ctx.getSipStack();
        ctx.addEnabler(enabler);
        return enabler;
    }

    public void setHandler(FrameworkListener l) {
        attachHandler(l);
    }

    @Override
    protected String getStateName(int state) {
        return ActivationState.stateName(state);
    }

    @Override
    public SessionConfig createInfo() {
        return new SessionConfig("framework.core");
    }

    /**
     * Publishes the error without touching state. onFailure calls it before the state handler, so
     * listeners see the error even when that handler ignores the event for the current state.
     */
    private void reportError(int errorCode) {
        publishError(new ErrorInfo("framework.core", errorCode));
    }

    /**
     * Allowed only from state 0; any other state throws IllegalStateException, not
     * FrameworkException2. On an IOException during transport setup or the first REGISTER, the
     * code moves to state 0 with the error, publishes it and rethrows it wrapped. It does not run
     * shutdown.
     */
    @Override
    public void start() throws FrameworkException2 {
        ErrorInfo errnfo;
        log.logFatal("start");
        if (getState() != 0) {
            String msg = "unexpected state=[" + getStateName(getState()) + "]";
            log.logTrace(msg);
            throw new IllegalStateException(msg);
        }
        // The setup states are passed through in this order before any socket work starts.
        changeState(201);
        changeState(204);
        changeState(205);
        try {
            // The local port is bound first, then the proxy targets are set, then the keep-alive
            // refresh runs. recover repeats the same order.
            openTransport();
            setupOutbound();
            enableKeepAlive();
        } catch (IOException e) {
            log.logException("failed to init SIP stack", e);
            // SSLException is a subclass of IOException, so TLS failures are told apart here: -8
            // for TLS, -2 for anything else.
            if (e instanceof SSLException) {
                errnfo = new ErrorInfo("framework.core", -8);
            } else {
                errnfo = new ErrorInfo("framework.core", -2);
            }
            transition(0, errnfo);
            publishError(errnfo);
            throw new FrameworkException2(errnfo, e);
        }
        try {
            // State 206 is set before onStart. Events raised during the initial REGISTER, such as
            // NO_LINK or REGISTERED, are checked against 206 in their handlers.
            changeState(206);
            this.registerHandler.onStart();
        } catch (IOException e2) {
            log.logException("failed to send Ini-REGISTER", e2);
            ErrorInfo errnfo2 = e2 instanceof SSLException ? new ErrorInfo("framework.core", -8) : new ErrorInfo("framework.core", -2);
            transition(0, errnfo2);
            publishError(errnfo2);
            throw new FrameworkException2(errnfo2, e2);
        }
    }

    /**
     * The TLS port is the proxy port plus one, unless flag 131099 is set; then both are equal. For
     * example, port 5060 gives a TLS port of 5061. The address comes from resolving the configured
     * FQDN, or from the configured address when that yields no IPv4 address. If both are missing,
     * addr stays null and is passed on as is.
     */
    private void setupOutbound() {
        log.logFatal("doSetupOutbound");
        int proxy_port = this.config.getIntFor("framework", 65555);
        int proxy_port2 = proxy_port + 1;
        if (this.config.isEnabledFor("framework", 131099)) {
            proxy_port2 = proxy_port;
        }
        String proxy_fqdn = this.config.getStringFor("framework", 196614);
        String addr = null;
        if (proxy_fqdn != null) {
            try {
                // The first IPv4 address in resolver order wins; IPv6 entries are skipped.
                for (InetAddress inetAddress : InetAddress.getAllByName(proxy_fqdn)) {
                    if (inetAddress instanceof Inet6Address) {
                        log.logDebug("skip inet6Address=[" + inetAddress + "]");
                    } else if (inetAddress instanceof Inet4Address) {
                        addr = inetAddress.getHostAddress();
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Also reached when the FQDN is unset, fails to resolve, or resolves only to IPv6.
        if (addr == null) {
            // The configured P-CSCF address is the one the settings load (A_PCSCF_IPV4_ADDR).
            InetAddress pcscf = this.config.getAddressFor("framework", 262147);
            // A null configured address leaves addr null.
            addr = pcscf != null ? pcscf.getHostAddress() : null;
            log.logInfo("outbound proxy (P-CSCF). addr=[" + addr + "], port=[" + proxy_port + "], sport=[" + proxy_port2 + "]");
        } else {
            log.logInfo("outbound proxy (P-CSCF). fqdn=[" + proxy_fqdn + "], addr=[" + addr + "], port=[" + proxy_port + "], sport=[" + proxy_port2 + "]");
        }
        SipUri proxyp2f = new SipUri(1, addr, proxy_port);
        SipUri proxys2f = new SipUri(1, addr, proxy_port2);
        // TCP goes to the plain port and TLS to the second port, which may be the same port.
        this.transport.sendViaTcp(proxyp2f);
        this.transport.sendViaTls(proxys2f);
        if (this.registerHandler != null) {
            SipSession session = this.registerHandler.getSession();
            if (session != null) {
                // The register session gets the same two targets. When recover calls this, later
                // requests on that session follow the new proxy addresses.
                session.setLocalTarget(proxyp2f);
                session.setDialogTarget(proxys2f);
            }
        }
    }

    /**
     * Tries ports in a loop until one opens, using one of three policies chosen by platform_mode.
     * A failed attempt records its port in lastPort, clears the stack and loops. When a policy
     * clears retry, the loop ends and the generic IOException is thrown. A successful bind writes
     * the port to key 65538 and returns.
     */
    private void openTransport() throws IOException {
        log.logFatal("doOpenTransport");
        int platform_mode = this.config.getIntFor("framework", 65537);
        String laddr = this.config.getString(196612);
        int min = this.config.getIntFor("framework", 65553);
        int max = this.config.getIntFor("framework", 65554);
        int defaultPort = this.config.getIntFor("framework", 65552);
        getBearerName();
        boolean retry = true;
        int lastPort = -1;
        Random random = null;
        while (retry) {
            // each attempt starts from the port tried last time
            int toPort = lastPort;
            try {
                // First policy: the default port on the first pass. After that: if min equals max,
                // min is tried once, and the next failure ends the loop. If min is greater than
                // max, the loop stops. Otherwise random ports are drawn until one opens.
                if (ProfileRegistry.isNcomFmc(platform_mode) && 5 <= ProfileRegistry.getIndex(platform_mode) && ProfileRegistry.getIndex(platform_mode) >= 6 && isVpnBearer()) {
                    if (lastPort == -1) {
                        toPort = defaultPort;
                    } else if (min == max) {
                        if (lastPort == min) {
                            retry = false;
                            // This IOException is caught by the handler at the bottom of the loop.
                            // With retry now false, the loop ends, and the caller only sees the
                            // generic IOException; this message is only logged.
                            throw new IOException("failed to open server socket. maxPort=[" + max + "], minPort=[" + min + "]");
                        }
                        toPort = min;
                    } else if (min > max) {
                        retry = false;
                        throw new IOException("illegal port settings. maxPort=[" + max + "], minPort=[" + min + "]");
                    } else {
                        if (random == null) {
                            random = new Random();
                        }
                        // The bound is exclusive: min 5000 and max 5010 give ports 5000 to 5009,
                        // never 5010.
                        toPort = random.nextInt(max - min) + min;
                    }
                } else if (!ProfileRegistry.isNcomFmcC(platform_mode) || ProfileRegistry.getIndex(platform_mode) <= 1) {
                    if (min > 0 && max > 0) {
                        if (lastPort < 0) {
                            toPort = defaultPort;
                        } else {
                            if (min > max) {
                                log.logNotice("illegal port settings. maxPort=[" + max + "], minPort=[" + min + "]");
                                // The range collapses to the single port max.
                                min = max;
                            }
                            // Trace with min 5060, max 5063, default 5061: 5061 fails, then 5062,
                            // 5063, a wrap to 5060, then 5061 again. That pass equals the default,
                            // so retry is cleared, but 5061 is still tried once more before the
                            // loop ends.
                            if (toPort >= min && toPort < max) {
                                toPort++;
                            } else {
                                toPort = min;
                            }
                            // stop once the range has wrapped around to the default port
                            if (toPort == defaultPort) {
                                retry = false;
                            }
                            // A default outside the range is replaced with min, so the wrap check
                            // can end the scan. With default 5000 and range 5060 to 5063, the scan
                            // runs 5060 to 5063 and stops on its return to 5060.
                            if (defaultPort < min || defaultPort > max) {
                                defaultPort = min;
                            }
                        }
                    } else {
                        retry = false;
                    }
                } else {
                    // Third policy: retry is never cleared here. A failed bind loops until a port
                    // opens. When min is at least max, the default port is used every time.
                    if (min > max) {
                        log.logTrace("illegal port settings. maxPort=[" + max + "], minPort=[" + min + "]");
                        toPort = defaultPort;
                    } else if (min == max) {
                        toPort = defaultPort;
                    } else {
                        if (random == null) {
                            random = new Random();
                        }
                        toPort = random.nextInt(max - min) + min;
                    }
                }
                try {
                    LogSink logger = log;
                    // Logging the local host may throw. The exception is swallowed so it cannot
                    // abort the bind attempt.
                    logger.logInfo("local=[" + InetAddress.getLocalHost().getHostAddress() + "], port=[" + toPort + "]");
                } catch (Exception e) {
                }
                String bindAddr;
                // A loopback address is bound directly. For any other address, a static route
                // covers the port pair, and the transport binds with a null address. An
                // unresolvable address counts as non-loopback.
                if (isLoopbackAddress2(laddr)) {
                    bindAddr = laddr;
                } else {
                    this.transport.addStaticRoute(laddr, toPort, toPort + 1);
                    bindAddr = null;
                }
                openIpv4Transports(bindAddr, toPort, toPort + 1);
                // closeAllTransports resets this key to -1.
                this.config.setInt(65538, toPort);
                return;
            } catch (Exception e2) {
                // The next pass computes its port from lastPort. The stack is cleared and ports
                // closed so the retry starts from nothing bound.
                lastPort = toPort;
                log.logError("failed to create SIP transport", e2);
                cleanupTransport();
                this.transport.closePort(-1);
            }
        }
        throw new IOException("Failed to open SIP transport");
    }

    private void cleanupTransport() {
        this.transport.clearAll();
    }

    /**
     * Flag 131087 decides the result. In NcomFmcC modes with the flag set, an enabled VoIP flag
     * also requires the "spitz.call" enabler to be active.
     */
    private boolean isRecoveryEnabled() {
        if (ProfileRegistry.isNcomFmcC(this.config.getIntFor("framework", 65537))) {
            if (this.config.isEnabledFor("framework", 131087)) {
                return isVoipEnabled() ? this.config.isEnablerActive("spitz.call") : true;
            }
            return false;
        }
        return this.config.isEnabledFor("framework", 131087);
    }

    /**
     * Returns false when the name cannot be resolved, so openTransport takes the static-route
     * path.
     */
    private boolean isLoopbackAddress2(String addr) {
        try {
            return InetAddress.getByName(addr).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Opens nothing, without error, for NcomFmcB at index 3 or more, and for NcomFmc at index 3 to
     * 4, at 5 to 6 without a VPN bearer, or at 7 and above. In those cases openTransport still
     * records the port. Otherwise UDP is opened; TCP is added except for NcomFmc at index 5 to 6.
     */
    private void openIpv4Transports(String laddr, int poll_port, int local_sport) throws IOException {
        int platform_mode = this.config.getIntFor("framework", 65537);
        if (ProfileRegistry.isNcomFmcB(platform_mode) && 3 <= ProfileRegistry.getIndex(platform_mode)) {
            return;
        }
        boolean enable_tcp;
        if (ProfileRegistry.isNcomFmc(platform_mode)) {
            int cellular_level = ProfileRegistry.getIndex(platform_mode);
            if (3 <= cellular_level && cellular_level <= 4) {
                return;
            }
            if (5 <= cellular_level && cellular_level <= 6) {
                if (!isVpnBearer()) {
                    return;
                }
                enable_tcp = false;
            } else {
                if (7 <= cellular_level) {
                    return;
                }
                enable_tcp = true;
            }
        } else {
            enable_tcp = true;
        }
        log.logInfo("opening IPv4/UDP transport. addr=[" + laddr + "], port=[" + poll_port + "]");
        this.transport.openConnection(1, laddr, poll_port, 1);
        if (enable_tcp) {
            log.logInfo("opening IPv4/TCP transport. addr=[" + laddr + "], port=[" + poll_port + "]");
            this.transport.openConnection(1, laddr, poll_port, 0);
        }
    }

    /**
     * Refreshes the registration address only for NcomFmc modes at index 5 to 6 on a VPN bearer;
     * every other case does nothing.
     */
    private void enableKeepAlive() {
        int platform_mode = this.config.getIntFor("framework", 65537);
        boolean isEnabled = ProfileRegistry.isNcomFmc(platform_mode) && 5 <= ProfileRegistry.getIndex(platform_mode) && ProfileRegistry.getIndex(platform_mode) <= 6 && isVpnBearer();
        if (isEnabled) {
            this.transport.refreshRegistrationAddress();
        }
    }

    ImsFramework.SipStack getTransport() {
        return this.transport;
    }

    private String getBearerName() {
        return this.config.getString(196617);
    }

    /**
     * A case-insensitive "vpn" prefix on the bearer name; a null name gives false.
     */
    private boolean isVpnBearer() {
        String name = getBearerName();
        return name != null && name.toLowerCase().startsWith("vpn");
    }

    private boolean isVoipEnabled() {
        return this.config.isEnabledFor("framework", 131098);
    }

    /**
     * Any pending task of the same type is cancelled first, so at most one block timer is
     * scheduled at once.
     */
    private void startTimer(int type, long timeout) {
        cancelTimer(type);
        if (type != 0) {
            log.logTrace("unknown timer task. type=[" + type + "]");
            return;
        }
        this.timerTasks[type] = new BlockTimerTask();
        log.logInfo("start timer task. type=[" + TimerNames.typeName(type) + "], msecs=[" + timeout + "]");
        this.config.scheduleTimerTask(this.timerTasks[type], timeout);
    }

    private void cancelBlockTimer() {
        cancelTimer(0);
    }

    /**
     * Does nothing when the slot is already empty. Safe to call from shutdown when no timer was
     * started.
     */
    private void cancelTimer(int type) {
        if (this.timerTasks[type] != null) {
            log.logInfo("cancel timer task. type=[" + TimerNames.typeName(type) + "]");
            this.config.cancelTimerTask(this.timerTasks[type]);
            this.timerTasks[type] = null;
        }
    }

    /**
     * A failure writing key 65538 is only logged, so closing still counts as done.
     */
    private void closeAllTransports() throws IOException {
        log.logFatal("doCloseAllTransport");
        cleanupTransport();
        this.transport.closePort(-1);
        try {
            this.config.setInt(65538, -1);
        } catch (FrameworkException e) {
            log.logError("unexpected exception", e);
        }
    }

    /**
     * ACTIVE ends a graceful stop only in state 403. stopWithTimeout and the reginfo handlers
     * enter that state just before onNormalStop. In other states the event is only logged.
     */
    private void onEventActive(int type) {
        int state = getState();
        if (state != 403) {
            log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
            return;
        }
        normalDown(102);
    }

    /**
     * A teardown without an error: the down notice carries the given event code, and shutdown gets
     * a null error.
     */
    private void normalDown(int msgCodeAsEvt) {
        log.logFatal("doNormalDown");
        preprocessNormalDown(msgCodeAsEvt);
        shutdown(null);
    }

    /**
     * Used by both normal and quick stops. The event code passed in becomes the notice type: 102
     * from stop requests, 103 from reginfo termination.
     */
    private void preprocessNormalDown(int msgCodeAsEvt) {
        log.logFatal("doNormalDownPreprocess");
        // Key 65539 equal to 1 is the value setRegistered stores. Moving it to 2 here means the
        // down notice goes out at most once per registration.
        if (this.config.getInt(65539) != 1) {
            log.logDebug("registration is already inactive. skip process");
            return;
        }
        // A failure to write the key is logged, but the notice is still sent.
        try {
            this.config.setInt(65539, 2);
        } catch (FrameworkException e) {
            log.logException("unexpected error", e);
        }
        sendNotice(msgCodeAsEvt);
    }

    /**
     * NO_LINK matters only during the initial REGISTER (state 206), where it tears down with -3.
     * In other states it is only logged.
     */
    private void onNoLinkDetected(int type) {
        int state = getState();
        if (state == 206) {
            log.logNotice("No-link detected while initial register. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
            errorDown(-3);
            return;
        }
        log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
    }

    /**
     * Like errorDownWithEvent, but builds the ErrorInfo from a bare code, with no SIP response
     * attached.
     */
    private void errorDown(int errorCode) {
        log.logFatal("doErrorDown");
        ErrorInfo errnfo = new ErrorInfo("framework.core", errorCode);
        preprocessErrorDown(errnfo);
        shutdown(errnfo);
    }

    private void errorDownWithEvent(ErrorInfo errnfo) {
        log.logFatal("doErrorDown2");
        preprocessErrorDown(errnfo);
        shutdown(errnfo);
    }

    /**
     * Uses the same one-time gate as preprocessNormalDown. The notice type is always 104, whatever
     * error is being reported.
     */
    private void preprocessErrorDown(ErrorInfo notice) {
        log.logFatal("doErrorDownPreprocess");
        if (this.config.getInt(65539) != 1) {
            log.logDebug("registration is already inactive. skip process");
            return;
        }
        try {
            this.config.setInt(65539, 2);
        } catch (FrameworkException e) {
            log.logException("unexpected error", e);
        }
        sendNotice(104);
    }

    /**
     * Categories 0 and 100 skip the move to 400. After that, the block timer is cancelled, reginfo
     * subscriptions are cleared when the store status is nonzero, and register subscriptions are
     * always cleared. Transports are then closed, with errors ignored. The final move to state 0
     * always happens and carries the given error, or none.
     */
    private void shutdown(ErrorInfo notice) {
        LogSink logger = log;
        logger.logFatal("doShutdown");
        int cat = getCategory();
        if (cat == 0 || cat == 100) {
            log.logFatal("doShutdown: skip setting DEACTIVATING. category=[" + CodeNames.nameOf(cat) + "]");
        } else {
            transition(400, null);
        }
        cancelBlockTimer();
        if (hasActiveRegistration()) {
            this.reginfoManager.clearSubscriptions();
        }
        this.registerHandler.clearSubscriptions();
        try {
            closeAllTransports();
        } catch (IOException e) {
            log.logError("failed to close transports (ignore)", e);
        }
        transition(0, notice);
    }

    /**
     * Rejection during registration, refresh, recovery or a graceful stop tears down with -4; in
     * other states it is only logged.
     */
    private void onRegisterRejected(int type) {
        int state = getState();
        if (state == 206 || state == 207 || state == 402 || state == 403 || state == 501 || state == 502) {
            errorDown(-4);
        } else {
            log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
        }
    }

    /**
     * The error code depends on config readiness: -5 when ready, -2 otherwise.
     */
    private void onRegistrationExpired(int type) {
        int state = getState();
        if (state == 300 || state == 501 || state == 502 || state == 401 || state == 402 || state == 403) {
            log.logNotice("registration expired. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
            errorDown(this.config.isReady() ? -5 : -2);
            return;
        }
        log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
    }

    /**
     * Unlike normalDown, it actively unsubscribes reginfo and tells the register handler to stop
     * quickly before shutdown closes the transports.
     */
    private void quickStopAt(int msgCodeAsEvt) {
        log.logFatal("doQuickStop");
        preprocessNormalDown(msgCodeAsEvt);
        if (hasActiveRegistration()) {
            this.reginfoManager.unsubscribe();
        }
        this.registerHandler.onQuickStop();
        shutdown(null);
    }

    /**
     * With recovery enabled, a flow state of -1 never tears down. It starts quick recovery for
     * NcomFmcC at index above 2 in state 300, or otherwise waits. In state 206 without those
     * modes, break leaves the switch and errorDown(-2) runs. States 400 to 403 are ignored, and
     * all other states start quick recovery. With recovery disabled, only state 400 with a live
     * flow is ignored.
     */
    private void onFlowClosed(int type) {
        if (isRecoveryEnabled()) {
            int platform_mode = this.config.getIntFor("framework", 65537);
            if (getFlowState() == -1) {
                if (ProfileRegistry.isNcomFmcC(platform_mode) && 2 < ProfileRegistry.getIndex(platform_mode) && 300 == getState()) {
                    log.logDebug("FLOW_CLOSED: start quick recovery");
                    this.config.requestQuickRecovery(1);
                    return;
                } else {
                    log.logDebug("FLOW_CLOSED: no data network available. wait for the bearer recovery");
                    return;
                }
            }
            int category = getState();
            if (category == 0 || category == 100) {
                log.logInfo("FLOW_CLOSED: ignore event. enabler is already stopped");
                return;
            }
            // category holds getState(), so these cases compare full state values.
            switch (category) {
                case 206:
                    if ((ProfileRegistry.isNcomFmcC(platform_mode) && 2 < ProfileRegistry.getIndex(platform_mode)) || ProfileRegistry.isAccessVoip(platform_mode)) {
                        log.logDebug("FLOW_CLOSED: start quick recovery");
                        this.config.requestQuickRecovery(1);
                        return;
                    }
                    log.logInfo("FLOW_CLOSED: ignore event. enabler is not started");
                    break;
                default:
                    switch (category) {
                        case 400:
                        case 401:
                        case 402:
                        case 403:
                            break;
                        default:
                            log.logDebug("FLOW_CLOSED: start quick recovery");
                            this.config.requestQuickRecovery(1);
                            return;
                    }
                    log.logInfo("FLOW_CLOSED: ignore event. already in deactivation process");
                    return;
            }
        } else {
            if (getFlowState() != -1 && getState() == 400) {
                log.logInfo("FLOW_CLOSED: ignore event. already in deactivation process");
                return;
            }
            log.logDebug("FLOW_CLOSED: stop framework");
        }
        errorDown(-2);
    }

    /**
     * -1 is the value onFlowClosed treats as having no data network.
     */
    private int getFlowState() {
        return this.config.getInt(65542);
    }

    /**
     * Handles REGISTERED. In 206 or 501, a nonzero store status means reginfo is subscribed first,
     * and state 207 waits for onReginfoActive. If subscribing fails, status 1 continues without
     * reginfo, and any other value moves to 403 and stops. Status 0 marks the registration
     * registered at once.
     */
    private void onRegisterRefresh(int type) {
        int state = getState();
        if (state == 206 || state == 501) {
            if (hasActiveRegistration()) {
                try {
                    changeState(207);
                    this.reginfoManager.subscribe();
                    return;
                } catch (Exception e) {
                    LogSink logger = log;
                    if (logger.isDebugEnabled()) {
                        logger.logError("failed to start refinfo manager", e);
                    }
                    this.reginfoManager.clearSubscriptions();
                    // Status 1 falls out of the catch to setRegistered below; any other value
                    // stops the registration.
                    if (getRegisterStatus() == 1) {
                        logger.logNotice("failed to start ReginfoMgr");
                        log.logDebug("disable ReginfoMgr and continue.");
                    } else {
                        log.logTrace("failed to start ReginfoMgr");
                        changeState(403);
                        try {
                            this.registerHandler.onNormalStop();
                            return;
                        } catch (IOException e2) {
                            LogSink logger2 = log;
                            logger2.logError("failed to stop RegMgr", e2);
                            return;
                        }
                    }
                }
            }
            setRegistered();
            return;
        }
        switch (state) {
            case 300:
                log.logFatal("normal refresh has done. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
                return;
            default:
                log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
                return;
        }
    }

    /**
     * Key 65539 is set before the notice goes out, so a later down path sees 1 and sends its one
     * notice.
     */
    private void setRegistered() {
        log.logFatal("setRegistered");
        try {
            this.config.setInt(65539, 1);
        } catch (FrameworkException e) {
            log.logException("unexpected error", e);
        }
        sendNotice(100);
        changeState(300);
    }

    public boolean isRecovering() {
        return this.registerHandler.hasRetryTimer();
    }

    /**
     * Read from the store, not from config. 0 means no reginfo is used, 1 lets registration
     * continue when reginfo fails, and the handlers treat 2 as a reason to stop on reginfo errors.
     */
    private int getRegisterStatus() {
        return getStore().getInt(65538);
    }

    /**
     * Error events publish a code through reportError first, then run the matching state handler.
     * TRANSPORT_ERROR maps to -2, AUTH_FAILED to -6, INITIAL_FAILED to -1, REJECTED to -4, NO_LINK
     * to -3, EXPIRED to -5, FLOW_CLOSED to -9 and FATAL_ERROR to -99. The default label sits
     * before -100 in the switch, but case order does not affect matching.
     */
    @Override
    public void onFailure(int type, SipResponse res, String reason) {
        LogSink logger = log;
        logger.logInfo("onRegisterEvent. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "], reason=[" + reason + "]");
        switch (type) {
            case -5:
                log.logNotice("Transport error detected. type=[" + EventNames.nameOf(type) + "]");
                reportError(-2);
                errorDown(-2);
                return;
            case -4:
                reportError(-6);
                onAuthenticationFailed(type, res);
                return;
            case -3:
                reportError(-1);
                onInitialRegisterFailure(type, res);
                return;
            case -2:
                reportError(-4);
                onRegisterRejected(type);
                return;
            case -1:
                reportError(-3);
                onNoLinkDetected(type);
                return;
            case 1:
                onRegisterRefresh(type);
                return;
            case 2:
                onEventActive(type);
                return;
            case 3:
                reportError(-5);
                onRegistrationExpired(type);
                return;
            case 11:
                // FLOW_OPENED only informs the listener; state is unchanged.
                dispatchEvent(new FrameworkEvent(3, "flow_opened"));
                return;
            case 12:
                dispatchEvent(new FrameworkEvent(3, "flow_closed"));
                reportError(-9);
                onFlowClosed(type);
                return;
            case 101:
                logger.logDebug("onRegisterEvent. type=[" + EventNames.nameOf(type) + "]");
                // REFRESH_FAILED passes the reason to the listener without any teardown.
                dispatchEvent(new FrameworkEvent(1, reason));
                return;
            default:
                log.logTrace("onRegisterEvent. type=[" + EventNames.nameOf(type) + "]");
                return;
            case -100:
                logger.logTrace("onRegisterEvent. type=[" + EventNames.nameOf(type) + "], res=[" + res + "]");
                reportError(-99);
                errorDown(-99);
                return;
        }
    }

    /**
     * Register handler states 2 and 3 become listener events; other values are dropped.
     */
    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 2:
                dispatchEvent(new FrameworkEvent(2, "active"));
                return;
            case 3:
                dispatchEvent(new FrameworkEvent(2, "terminated"));
                return;
            default:
                return;
        }
    }

    /**
     * Accepts the registering, registered, recovering and stopping states. The teardown keeps the
     * SIP response in the ErrorInfo so listeners can inspect it.
     */
    private void onInitialRegisterFailure(int type, SipResponse res) {
        int state = getState();
        switch (state) {
            case 206:
            case 207:
            case 300:
            case 501:
            case 502:
                break;
            default:
                switch (state) {
                    case 401:
                    case 402:
                    case 403:
                        break;
                    default:
                        log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
                        return;
                }
        }
        errorDownWithEvent(new ErrorInfo("framework.core", -1, res));
    }

    /**
     * Accepts the same states as onInitialRegisterFailure and tears down with -6, keeping the
     * response.
     */
    private void onAuthenticationFailed(int type, SipResponse res) {
        int state = getState();
        switch (state) {
            case 206:
            case 207:
            case 300:
            case 501:
            case 502:
                break;
            default:
                switch (state) {
                    case 401:
                    case 402:
                    case 403:
                        break;
                    default:
                        log.logTrace("unexpected event. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
                        return;
                }
        }
        log.logNotice("Authentication failed. type=[" + EventNames.nameOf(type) + "], state=[" + getStateName(getState()) + "]");
        errorDownWithEvent(new ErrorInfo("framework.core", -6, res));
    }

    /**
     * Events are dropped when no listener is attached.
     */
    public void dispatchEvent(FrameworkEvent event) {
        FrameworkListener listener = (FrameworkListener) getListener();
        if (listener != null) {
            listener.onFrameworkEvent(event);
        }
    }

    /**
     * Maps RegInfoService event types to handlers; unknown types are ignored.
     */
    @Override
    public void onEvent(int type, SipResponse resp) {
        switch (type) {
            case -3:
                onReginfoErrorGeneric();
                return;
            default:
                return;
            case -1:
                onReginfoErrorSubscribe(resp);
                return;
            case 1:
                onReginfoActive();
                return;
            case 2:
                onReginfoRetryFailed();
                return;
            case 3:
                onReginfoTerminated();
                return;
            case 4:
                onReginfoNoPuid();
                return;
        }
    }

    /**
     * Only state 300 reacts, with a normal down using event code 103.
     */
    private void onReginfoNoPuid() {
        LogSink logger = log;
        if (logger.isErrorEnabled()) {
            logger.logFatal("onReginfoNoPuid,state=[" + getStateName(getState()) + "]");
        }
        int state = getState();
        if (state == 300) {
            normalDown(103);
        }
    }

    /**
     * In 300 or 401, a store status of 2 ends the registration normally. In 402, a graceful stop
     * was waiting for reginfo to end, so the register handler is now told to stop. If that stop
     * fails, the code tears down with -99.
     */
    private void onReginfoTerminated() {
        LogSink logger = log;
        if (logger.isErrorEnabled()) {
            logger.logFatal("onReginfoTerminated,state=[" + getStateName(getState()) + "]");
        }
        int state = getState();
        switch (state) {
            case 300:
            case 401:
                if (getRegisterStatus() == 2) {
                    normalDown(103);
                    return;
                }
                return;
            default:
                switch (state) {
                    case 402:
                        changeState(403);
                        try {
                            this.registerHandler.onNormalStop();
                            return;
                        } catch (IOException e) {
                            LogSink logger2 = log;
                            logger2.logError("failed to stop register handler", e);
                            errorDown(-99);
                            return;
                        }
                    default:
                        return;
                }
        }
    }

    /**
     * Completes the subscribe step started from onRegisterRefresh; in any other state the event is
     * ignored.
     */
    private void onReginfoActive() {
        int state = getState();
        if (state == 207) {
            setRegistered();
        }
    }

    /**
     * In 207, status 1 registers without reginfo, and any other value stops. In 300 or 401, only
     * status 2 stops. In 402, it always stops. Each stop goes through state 403 and onNormalStop,
     * and a failed stop tears down with -99.
     */
    private void onReginfoErrorSubscribe(SipResponse res) {
        LogSink logger = log;
        if (logger.isErrorEnabled()) {
            logger.logFatal("onReginfoErrorSubscribe,state=[" + getStateName(getState()) + "]");
        }
        int state = getState();
        switch (state) {
            case 207:
                if (getRegisterStatus() == 1) {
                    setRegistered();
                    return;
                }
                changeState(403);
                try {
                    this.registerHandler.onNormalStop();
                    return;
                } catch (IOException e) {
                    LogSink logger2 = log;
                    logger2.logError("failed to stop RegMgr", e);
                    errorDown(-99);
                    return;
                }
            case 300:
            case 401:
                if (getRegisterStatus() == 2) {
                    changeState(403);
                    try {
                        this.registerHandler.onNormalStop();
                        return;
                    } catch (IOException e2) {
                        LogSink logger3 = log;
                        logger3.logError("failed to stop RegMgr", e2);
                        errorDown(-99);
                        return;
                    }
                }
                return;
            default:
                switch (state) {
                    case 402:
                        changeState(403);
                        try {
                            this.registerHandler.onNormalStop();
                            return;
                        } catch (IOException e3) {
                            LogSink logger4 = log;
                            logger4.logError("failed to stop register handler", e3);
                            errorDown(-99);
                            return;
                        }
                    default:
                        return;
                }
        }
    }

    /**
     * Follows the same decisions as onReginfoErrorSubscribe, for reginfo errors without a
     * response.
     */
    private void onReginfoErrorGeneric() {
        LogSink logger = log;
        if (logger.isErrorEnabled()) {
            logger.logFatal("onReginfoErrorGeneric,state=[" + getStateName(getState()) + "]");
        }
        int state = getState();
        switch (state) {
            case 207:
                if (getRegisterStatus() == 1) {
                    setRegistered();
                    return;
                }
                changeState(403);
                try {
                    this.registerHandler.onNormalStop();
                    return;
                } catch (IOException e) {
                    LogSink logger2 = log;
                    logger2.logError("failed to stop RegMgr", e);
                    errorDown(-99);
                    return;
                }
            case 300:
            case 401:
                if (getRegisterStatus() == 2) {
                    changeState(403);
                    try {
                        this.registerHandler.onNormalStop();
                        return;
                    } catch (IOException e2) {
                        LogSink logger3 = log;
                        logger3.logError("failed to stop RegMgr", e2);
                        errorDown(-99);
                        return;
                    }
                }
                return;
            default:
                switch (state) {
                    case 402:
                        changeState(403);
                        try {
                            this.registerHandler.onNormalStop();
                            return;
                        } catch (IOException e3) {
                            LogSink logger4 = log;
                            logger4.logError("failed to stop register handler", e3);
                            errorDown(-99);
                            return;
                        }
                    default:
                        return;
                }
        }
    }

    /**
     * If the stop fails, shutdown runs with no error and no down notice, unlike the other reginfo
     * handlers, which use errorDown(-99).
     */
    private void onReginfoRetryFailed() {
        int state = getState();
        if (state == 402) {
            changeState(403);
            try {
                this.registerHandler.onNormalStop();
            } catch (IOException e) {
                log.logError("failed to stop register handler", e);
                shutdown(null);
            }
        }
    }

    /**
     * Every notice carries the "framework.core" name and a null second field; only the type
     * varies.
     */
    private final void sendNotice(int type) {
        getFramework().onNotice(new RegistrationMessage("framework.core", null, type));
    }

    /**
     * A new array on each call, with the register handler before the reginfo manager.
     */
    @Override
    public TransactionUser[] getHandlers() {
        return new TransactionUser[]{this.registerHandler, this.reginfoManager};
    }

    @Override
    public void onReceiveNotice(SipMessage notice) {
        // Only type 4 is cast to ModeMessage, and only mode 100 triggers a Re-REGISTER; other
        // notices are logged and ignored.
        if (notice.getMessageType() != 4) {
            log.logFatal("onReceiveNotice: ignore notice=[" + notice + "]");
            return;
        }
        ModeMessage control = (ModeMessage) notice;
        if (control.getMode() == 100) {
            try {
                log.logDebug("onReceiveNotice: send Re-REGISTER");
                this.registerHandler.onRecover();
                return;
            } catch (IllegalStateException e) {
                log.logCritical("failed to send Re-REGISTER", e);
                return;
            } catch (IOException e2) {
                log.logError("failed to send Re-REGISTER", e2);
                return;
            }
        }
        LogSink logger = log;
        logger.logFatal("onReceiveNotice: ignore control=[" + control + "]");
    }

    @Override
    public void startRegister() {
        this.registerHandler.clearSubscriptions();
    }

    /**
     * States 0 and 100 are skipped. Otherwise state 501 is set first and the start sequence is
     * rerun before the re-REGISTER. On an IOException the state stays 501, -8 or -2 is published,
     * and the exception is rethrown. Any other exception tears down with -99.
     */
    @Override
    public void recover() throws IOException {
        int state = getState();
        switch (state) {
            case 0:
            case 100:
                return;
            default:
                try {
                    changeState(501);
                    openTransport();
                    setupOutbound();
                    enableKeepAlive();
                    this.registerHandler.onRecover();
                    return;
                } catch (IOException e2) {
                    log.logDebug("failed recover. keep current state. state=[" + getStateName(getState()) + "]");
                    reportError(e2 instanceof SSLException ? -8 : -2);
                    throw e2;
                } catch (Exception e) {
                    log.logException("failed recover", e);
                    errorDown(-99);
                    return;
                }
        }
    }

    /**
     * States 0 and 100 go straight to shutdown, and 200 to 206 to normalDown. 207, 300, 501 and
     * 502 use quickStopAt, which also unsubscribes reginfo. 400 to 403 use normalDown. Other
     * states do nothing. Exceptions are logged, not thrown.
     */
    @Override
    public void quickStop() {
        log.logDebug("quick stop");
        try {
            int state = getState();
            switch (state) {
                case 0:
                case 100:
                    shutdown(null);
                    return;
                default:
                    switch (state) {
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        case 204:
                        case 205:
                        case 206:
                            break;
                        case 207:
                            quickStopAt(102);
                            return;
                        default:
                            switch (state) {
                                case 300:
                                case 501:
                                case 502:
                                    break;
                                default:
                                    switch (state) {
                                        case 400:
                                        case 401:
                                        case 402:
                                        case 403:
                                            normalDown(102);
                                            return;
                                        default:
                                            return;
                                    }
                            }
                            quickStopAt(102);
                            return;
                    }
                    normalDown(102);
                    return;
            }
        } catch (Exception e) {
            log.logException("failed quick stop", e);
        }
    }

    /**
     * Before registration completes (200 to 206, and 501), the stop is immediate. From 300 with
     * reginfo, the state moves to 402 and the code waits for the reginfo outcome. Without reginfo,
     * and from 207 or 502 after clearing reginfo, the state moves to 403 and the register handler
     * stops. The block timer forces shutdown if the stop does not finish within timeout
     * milliseconds.
     */
    @Override
    public void stopWithTimeout(long timeout) throws IOException {
        log.logDebug("normal stop");
        int state = getState();
        switch (state) {
            case 0:
            case 100:
                shutdown(null);
                return;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 501:
                normalDown(102);
                return;
            case 300:
                // The timer is armed before any stop step, so a stop that never gets its final
                // event still ends in shutdown.
                startTimer(0, timeout);
                preprocessNormalDown(102);
                if (hasActiveRegistration()) {
                    changeState(402);
                    this.reginfoManager.cancelSubscription();
                    return;
                }
                break;
            case 207:
            case 502:
                startTimer(0, timeout);
                preprocessNormalDown(102);
                if (hasActiveRegistration()) {
                    this.reginfoManager.clearSubscriptions();
                }
                break;
            default:
                return;
        }
        changeState(403);
        this.registerHandler.onNormalStop();
    }

    /**
     * Never waits for the network: any state other than 0 and 100 takes normalDown at once.
     * Exceptions are logged.
     */
    @Override
    public void halt() {
        log.logDebug("halt");
        try {
            int state = getState();
            switch (state) {
                case 0:
                case 100:
                    shutdown(null);
                    break;
                default:
                    normalDown(102);
                    break;
            }
        } catch (Exception e) {
            LogSink logger = log;
            logger.logException("failed halt stop", e);
        }
    }

    /**
     * The same Re-REGISTER as the mode-100 notice, without any state check.
     */
    public void sendReRegister() {
        try {
            log.logDebug("onReceiveNotice: send Re-REGISTER");
            this.registerHandler.onRecover();
        } catch (IllegalStateException e) {
            log.logCritical("failed to send Re-REGISTER", e);
        } catch (IOException e2) {
            log.logError("failed to send Re-REGISTER", e2);
        }
    }

    /**
     * Returns true only when a pending retry timer was actually cancelled.
     */
    public boolean cancelOngoingRecovery() {
        if (this.registerHandler.cancelRetryTimer()) {
            LogSink logger = log;
            if (logger.isDebugEnabled()) {
                logger.logInfo("on-going recovery canceled");
            }
            return true;
        }
        return false;
    }

    public RetryPolicy getResolver() {
        return this.resolver;
    }

    /**
     * True for any nonzero store status, including 2.
     */
    boolean hasActiveRegistration() {
        return getRegisterStatus() != 0;
    }
}
