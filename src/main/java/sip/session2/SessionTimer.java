package sip.session2;

import app.log2.LogSink;
import app.net.ConnectorException2;
import logging.LoggerFactory;
import sip.errors.InvalidSyntaxException;
import sip.Expires;
import sip.HeaderField;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core2.PrefValueParser;
import sip.core2.UaMode;

import java.util.TimerTask;

/**
 * A class to handle the SIP Session-Timer.
 *
 */
public class SessionTimer {
    
    /** The logger for this class. */
    private static final LogSink log = LoggerFactory.getLogger(SessionTimer.class);

    /**
     * A class to indicate which party is responsible
     * to send the refresh request.
     *
     */
    public static final class RefresherMode {
        
        /** no mode. */
        public static final int NONE = 0;
        
        /** The sender decides when the refresh sends. */
        public static final int SENDER = 1;
        
        /** The receiver decides when the refresh sends. */
        public static final int RECEIVER = 2;

        /**
         * returns the description of the refresher mode.
         *
         * @param mode the refresher mode
         * @return the description of the refresher mode
         */
        public static final String describe(int mode) {
            switch (mode) {
            case NONE:
                return "NONE";
            case SENDER:
                return "SENDER";
            case RECEIVER:
                return "RECEIVER";
            default:
                return "<undefined>";
            }
        }
    }


    /**
     * The host that supports session-timer.
     * (The owner of this instance)
     *
     */
    public static interface SessionTimerHost {

        /**
         * compute the watcher expiry time.
         * unit:sec
         * @param expires
         * @return the expiry time, 0 or less to use the default
         */
        long adjustExpiry(long expires);

        /**
         * sends the refresh request.
         *
         * @param method the request method
         */
        void sendRefresh(int method);
        
        /**
         * Notifies the session timer expired.
         */
        void onExpire();
        
        /**
         * Returns true if timer is supported.
         *
         * @return true if timer is supported
         */
        boolean isTimerSupported();

        /**
         * returns the sending-refresh period.
         *
         * @param session_expires
         * @return the period in seconds
         */
        long computeSendInterval(long session_expires);
        
        /**
         * schedules a new task with the specified delay.
         *
         * @param task the task to be scheduled
         * @param delay
         */
        void scheduleTask(TimerTask task, long delay);
        
        /**
         * cancels the specified TimerTask.
         *
         * @param task the timer task to be cancelled
         */
        void cancelTask(TimerTask task);
    }


    /** Whether does ua support session timer.
     * true means OK */
    private boolean enabled = true;

    // session timer related params follow

    /** option-tag level used for session-timer negotiation.
     *    0 = not supported
     *    1 = also adds 'Require: timer'
     */
    private int    optionTag = 0;

    /**
     * NONE until negotiated. While the mode stays NONE, start() schedules nothing.
     */
    private int    refresherMode = RefresherMode.NONE;
    /**
     * Seconds. The constructor raises it to min-se when the configured value is not larger than
     * min-se.
     */
    private long    sessionExpires = -1;
    /**
     * Keeps the configured value unchanged. onRefreshRequest uses it as a cap when the host
     * supports the timer.
     */
    private long    initialExpires = -1;
    /**
     * -1 means none. addTimerHeaders only sends Min-SE when this value is positive.
     */
    private long    minSe = -1;

    /**
     * Starts false. Only parseAllow sets it, and only from INVITE messages.
     */
    private boolean allowUpdate;

    /** Refresh-expiry task (sender mode only) */
    private TimerTask senderTask;
    
    /** Refresh sender or watcher, depending on the mode */
    private TimerTask watcherTask;

    /** Who owns this instance? */
    private SessionTimerHost host = null;


    /**
     * Creates a new instance of <code>SessionTimer</code>.
     *
     * @param ts the timer supporter
     * @param timerLevel the required timer level
     * @param delta the session_expire value
     * @param mse the min-se value
     */
    public SessionTimer(SessionTimerHost ts, int timerLevel, long delta, long mse) {

        log.logInfo("option-tag=[" + PrefValueParser.formatValue(timerLevel) + "], "
        		+ "session-expires=[" + delta + "], "
        		+ "min-se=[" + mse + "]");
        this.host = ts;
        this.optionTag = timerLevel;
        this.sessionExpires = delta;
        this.minSe = mse;
        this.initialExpires = delta;

        // sanity chk for initial timer param setting
        if (delta <= mse) {
            log.logNotice("illegal session-timer parameter: "
                + "session-expires=[" + delta + "] must be bigger "
                + "than min-se=[" + mse + "]");
            // For example, delta 60 with min-se 90 sets sessionExpires to 90, while initialExpires
            // stays 60. A delta equal to min-se is logged but keeps the same value.
            this.sessionExpires = mse;
        }

        return;
    }

    /**
     * parses 'Allow' header in the msg, and store the UPDATE-allowed-status.
     *
     * @param msg
     */
    private void parseAllow(SipMessage msg) {
        // Reset first, so a message with no Allow header, or one that fails to parse, leaves
        // allowUpdate false.
        allowUpdate = false;
        try {
            // Allow header
            HeaderField allow = msg.getHeader(201457671);
            if (   (allow != null)
                    && (allow.getMethodSet().containsCode(10)) ) {
                allowUpdate = true;
            }
        } catch (InvalidSyntaxException ex) {
            log.logError("failed to parse ALLOW header",ex);
        }
        log.logDebug("UPDATE allowed=[" + allowUpdate + "]");
    }


    /**
     * dumps parsed results when debug logging is enabled.
     *
     */
    private void logState(String indicator) {
        // Returns early, so the strings below are only built when debug is on. They are then
        // written at info level.
        if (!log.isDebugEnabled()) return;

        log.logInfo(indicator + ": level=[" + PrefValueParser.formatValue(optionTag) + "]");
        log.logInfo(indicator + ": valid=[" + enabled + "]");
        log.logInfo(indicator + ": mode=[" + RefresherMode.describe(refresherMode) + "]");
        log.logInfo(indicator + ": delta=[" + sessionExpires + "]");    
        log.logInfo(indicator + ": minSe=[" + minSe + "]"); 
        log.logInfo(indicator + ": allowUpd=[" + allowUpdate + "]");
        return;
    }

    /**
     * add refresh-related-headers to the specified message.
     * 
     * @param msg the message to which the headers are put
     */
    private void addTimerHeaders(SipMessage msg) {
        // Level 0 is the configured "not supported" level, and no timer headers are added at all.
        if (optionTag == 0) {
            log.logDebug("session-timer is disabled by config");
            return;
        }

        // onSuccessResponse or onRefreshRequest clear enabled when the peer's headers rule the
        // timer out.
        if (enabled == false) {
            log.logDebug("session-timer is disabled by invalid request");
            return;
        }

        // Supported: timer
        msg.addTextHeader(235012178, "timer");

        // Require: timer
        if (optionTag == 1) {
            // Level 1 always adds the Require header here. Other levels add it only in the
            // response cases below.
            msg.addTextHeader(201457730, "timer");
        }

        // add session-expires :specifies timeout value
        Expires sexp_hdr = new Expires();
        sexp_hdr.setDeltaSeconds(sessionExpires);

        // The modes are local. SENDER is written as refresher=uac in a request but as uas in a
        // response, and RECEIVER the other way round.
        switch (refresherMode) {
        case RefresherMode.SENDER:
            // specify who will send the refresh: UAC/UAS
            if (msg.isRequest()) {
                sexp_hdr.putParameter("refresher", "uac");
            } else {
                sexp_hdr.putParameter("refresher", "uas");
                // Level 1 already added Require above, so this branch only runs for other levels
                // and avoids adding it twice.
                if (optionTag != 1) {
                    // require timer only if the peer's request supports it
                    SipMessage peerReq = ((SipResponse)msg).getRequest();
                    // If the response has no request, or that request lacks the Supported timer
                    // tag, no Require is added.
                    if (peerReq != null) {
                        if (peerReq.hasOptionTag(
                              235012178,
                              "timer")) {
                            msg.addTextHeader(
                              201457730,
                              "timer");
                        }
                    }
                }
            }
            break;
        case RefresherMode.RECEIVER:
            // specify who will send the refresh: UAC/UAS
            if (msg.isRequest()) {
                sexp_hdr.putParameter("refresher", "uas");
            } else {
                sexp_hdr.putParameter("refresher", "uac");
                if (optionTag != 1) {
                    // In RECEIVER mode a response gets Require whatever the peer's request
                    // supported.
                    msg.addTextHeader(
                      201457730,
                      "timer");
                }
            }
            break;
        // In NONE mode, Session-Expires is still added but without a refresher parameter.
        default:
        }
        // Session-Expires
        msg.putHeaderValue(50921549, sexp_hdr);

        // add min-se 
        if ((minSe > 0) && (msg.isRequest() == true)) {
            // Min-SE goes only into requests. Responses carry it only as a 422, through
            // onResponse.
            Expires min_hdr = new Expires();
            min_hdr.setDeltaSeconds(minSe);

            msg.putHeaderValue(17367075, min_hdr);
        }
        
        return;
    }

    /** converts string value from sip message to local format.
     */
    private static int parseRefresher(String val) {
        // null or unrecognised values map to NONE. Matching ignores case, so "UAC" counts as uac.
        int refresher = RefresherMode.NONE;

        if (val != null) {
            if ("uac".equalsIgnoreCase(val)) {
                refresher = RefresherMode.SENDER;
            } else  if ("uas".equalsIgnoreCase(val)) {
                refresher = RefresherMode.RECEIVER;
            } else { // unknown param
                log.logNotice(
                    "unknown refresher param. param=[" + val + "]");
            }
        }

        log.logFatal("parseRefresherParam: param=[" + val + "], refresher=[" + UaMode.describe(refresher) + "]");
        return refresher;
    }

    //////////////////////////////////////////////////////////
    //
    //          outbound-refresh-request/response-control
    //
    //////////////////////////////////////////////////////////
    
    /** Applies the session-timer mode to the request.
     *
     * @param req the request to which session-timer headers are added
     */
    public void applyRequest(SipRequest req) {
        addTimerHeaders(req);
    }

    
    /**
     * Applies the session-timer headers to the outgoing response:
     * Min-SE for 422, session-timer headers for 2xx.
     *
     * @param res
     */
    public void onResponse(SipResponse res) {
        int code = res.getStatusCode();
        // For example, 200 gives group 2. 422 is matched by its exact code before the group is
        // looked at.
        int group = code / 100;

        switch (code) {
            case 422:
                try {
                    // If setting Min-SE fails, the 422 goes out without it.
                    res.setLongHeader(17367075, minSe);
                } catch (RuntimeException fex) {
                    // ignored
                }
                break;
            default:
                switch (group) {
                // Only 2xx responses get the timer headers. Every other code is left untouched.
                case 2:
                    // add session-timer-headers
                    addTimerHeaders(res);
                    break;
                default:
                }
                break;
        }
        return;
    }

    
    /**
     * a getter method for the min-se value.
     * 
     * @return the min-se value
     */
    protected long getMinSe() {
        return this.minSe;
    }

    //////////////////////////////////////////////////////////
    //
    //          inbound-refresh-response-control
    //
    //////////////////////////////////////////////////////////

    /**
     * parses the specified 2xx response.
     *
     * @param res the response to be parsed
     */
    public void onSuccessResponse(SipResponse res) {
        // Require: timer check?
        boolean require_timer = res.hasOptionTag(201457730,
                                  "timer");

        // Supported: timer check?
        boolean support_timer = res.hasOptionTag(235012178,
                                  "timer");

        // Session-Expires
        Expires exp_hdr  = (Expires) res.getFirstHeader(50921549);

        if (support_timer == false) {
            log.logDebug("UAS does not support session-timer.");
        }

        // Set again on every 2xx, so an earlier disable is undone unless the branch below clears
        // it.
        enabled = true;

        if (exp_hdr != null) {
            // ok. response contains Session-Expires
            long delta = exp_hdr.getDeltaSeconds();

            // The peer's value replaces ours as it is.
            log.logDebug(
              "update session-expires value. " +
              "from=[" + sessionExpires + "] " +
              "-> to=[" + delta + "]"
            );

            // update 
            sessionExpires = delta;

            // refresher
            int refresher = parseRefresher(
                              exp_hdr.getParameterValue("refresher"));

            switch (refresher) {
                case RefresherMode.RECEIVER:
                    refresherMode = RefresherMode.RECEIVER;
                    break;
                case RefresherMode.SENDER : // uac
                    refresherMode = RefresherMode.SENDER;
                    break;
                default:
                    // no refresher
                    log.logNotice(
                      "illegal 2xx response. No refresher param in " +
                      "Session-Expires. value=[" + exp_hdr + "]"
                    );
                    // A missing or unknown refresher falls back to SENDER, so this side sends the
                    // refreshes.
                    refresherMode = RefresherMode.SENDER;
            }
        } else {
            // so, there is no Session-Expires in the response.
            if (require_timer == true) {
                log.logDebug(
                  "No Session-Expires header. "
                  + "session-timer will be turned off."
                );
                // Require without Session-Expires turns the timer off. From then on start, stop
                // and terminate return early.
                enabled = false;
            } else {
                // without Session-Expires, the UAC is responsible to refresh the session.
                log.logDebug(
                  "No Session-Expires nor timer tag in Require. " +
                  "overriding refresher=uac"
                );

                log.logDebug(
                  "update refmode. " +
                  "from=[" + RefresherMode.describe(refresherMode) + "] " +
                  "-> to=[" + RefresherMode.describe(RefresherMode.SENDER) + "]"
                );
                // With neither header, this side takes the refresher role.
                refresherMode = RefresherMode.SENDER;
            }
        }

        // Allow is read only from INVITE responses. For other responses allowUpdate keeps its
        // earlier value.
        if (res.isInvite() == true) {
            // additional processing: Allow-UPDATE
            parseAllow(res);
        }

        // debug
        logState("on2xxRefreshResponse");
    }


    /**
     * Updates the min-se and session-expires values
     * from the Min-SE header of a 422 response.
     * <br>
     *
     * @param res is a response
     * @return true if the request needs to be re-sent.
     */
    public boolean onUnprocessable(SipResponse res) {
        long min_val = -1;
        try {
            min_val = res.getLongHeader(
                     17367075);
        } catch (ConnectorException2 e) {
            // protocol violation
            log.logError("Illegal Min-SE header value or Min-SE is missing",e);
            // A missing or unparsable Min-SE falls back to 90 and still leads to a retry.
            min_val = 90;
        }

        // sanity check
        if (min_val < 0) {
            // A negative value means no retry, and the state is left unchanged.
            log.logDebug("Illegal Min-SE header value. value=[" + min_val + "]");
            return false;
        }

        // Update min-se if necessary
        if (min_val > minSe) {
            log.logDebug(
              "Min-SE header is updated: " +
              "prev=[" + minSe + "] -> new=[" + min_val + "]"
            );
            minSe = min_val;
        }

        // update session-expires
        if (min_val > sessionExpires) {
            log.logDebug(
              "Session-Expires value is updated: " +
              "prev=[" + sessionExpires + "] -> new=[" + min_val + "]"
            );
            sessionExpires = min_val;

        }

        // debug
        logState("on422RefreshResponse");
        return true;
    }


    /**
     * check session-expire header and refresher mode from the inbound request.
     *
     * @param req the request to be examined
     * @return false if the session-expires value is too small, else true
     */
    public boolean onRefreshRequest(SipRequest req) {
        boolean support_timer = false;
        Expires exp_hdr = null;
        Expires min_hdr = null;
        int new_refresher = RefresherMode.NONE;
        log.logInfo("onRefreshRequest");

        // At level 0 nothing is parsed, the refresher mode is left as it is, and the request is
        // accepted.
        if (optionTag == 0) {
            log.logDebug("session-timer is disabled by config. skip parse");
            return true;
        }

        // Supported: timer
        support_timer = req.hasOptionTag(235012178,
                              "timer");

        if (support_timer == true) {
            log.logInfo("onRefreshRequest: found timer option-tag");
        } else {
            // peer does not support session-timer
            log.logDebug("onRefreshRequest: timer tag not found in Support");
        }

        // if peer supports timer, then store session-expires values.
        if (support_timer == true) {

            // Session-Expires
            exp_hdr  = (Expires) req.getFirstHeader(50921549);

            // Min-SE
            min_hdr = (Expires) req.getFirstHeader(17367075);

            // the session interval must be >= min-se
            if (exp_hdr != null) {
                log.logInfo("onRefreshRequest: Session-Expires header found");
                long delta = exp_hdr.getDeltaSeconds();

                // A delta below our minSe is rejected before any state changes. false tells the
                // caller to reply 422.
                if (minSe > delta) {
                    log.logDebug(
                      "too small session-expires: session-expires=[" + delta + "], "
                        + "min-se=[" + minSe + "]");
                    log.logDebug("session-timer setting is not acceptable here. reply 422.");
                    return false;
                }

                // get refresher mode
                String val = exp_hdr.getParameterValue("refresher");
                // convert sip ctrl refresher value to the local refresher mode value
                new_refresher = parseRefresher(val);
                log.logInfo("onRefreshRequest: session-timer setting is acceptable");

                // A delta of 0 or less keeps the current sessionExpires, but the refresher mode
                // below is still applied.
                if (delta > 0) {
                    log.logInfo("onRefreshRequest: " 
                    		+ "session-expires=[" + delta + "], "
                            + "refDelta=[" + this.sessionExpires + "], "
                            + "refMinSe=[" + this.minSe + "]"
                    );
                    sessionExpires = delta;

                    // don't exceed the initial value when the host supports timer
                    if (host.isTimerSupported() == true) {
                        // Example: initial 1800 and peer 3600 give 1800. A Min-SE of 2000 then
                        // raises it to 2000, so Min-SE wins over the cap.
                        if (initialExpires < delta) {
                            sessionExpires = initialExpires;
                        }
                    }

                    if (min_hdr != null) {
                        // OK. min-se updated too. apply this.
                        if (min_hdr.getDeltaSeconds() > sessionExpires) {
                            sessionExpires = min_hdr.getDeltaSeconds();
                        }
                    }
                }
            } else {
                log.logDebug("onRefreshRequest: Session-Expires header not found");

                // just check Min-SE Hdr.
                if (min_hdr != null) {
                    // Without Session-Expires, only a larger Min-SE changes the value, and it can
                    // only raise it.
                    if (min_hdr.getDeltaSeconds() > sessionExpires) {
                        log.logDebug("shortening session-expires value. "
                          + "prev=[" + sessionExpires + "] -> new=[" 
                          + min_hdr.getDeltaSeconds() + "]");
                        sessionExpires = min_hdr.getDeltaSeconds();
                    }
                }
            }
        }

        // Set the refresher value.
        // Also, take care of illegal session-timer combination.
        if (support_timer == true) {
            // The peer's view is turned around. refresher=uac in the peer's request means the peer
            // refreshes, so this side becomes RECEIVER. uas or no refresher makes this side
            // SENDER.
            switch (new_refresher) {
                case RefresherMode.SENDER:
                    refresherMode = RefresherMode.RECEIVER;
                    break;
                default :
                    refresherMode = RefresherMode.SENDER;    
                    break;
            }

        } else { // no timer support

            switch (new_refresher) {
                case RefresherMode.SENDER:
                case RefresherMode.RECEIVER:
                    // peer is explicitly setting timer-related headers
                    // so disable.
                    log.logNotice(
                        "illegal session-expires settings. disable refresher");
                    enabled = false;
                    optionTag = 0;
                    break;
                default :
                    // peer does not support
                    refresherMode = RefresherMode.SENDER;
            }
        }

        // Allow UPDATE?
        if (req.isInvite() == true) {
            // additional processing: Allow-UPDATE
            parseAllow(req);
        }

        // debug
        logState("onRefreshRequest");
        // Returns true even when the checks above disabled the timer.
        return true;
    }

    // Start period-task
    public void start() {

        // start, stop and terminate all return early while the timer is disabled.
        if (enabled == false) {
            // do nothing
            log.logNotice("refresher is turned off. ignore start");
            return;
        }

        // timer control.
        log.logDebug("start refresher. mode=[" + RefresherMode.describe(refresherMode) + "]");

        // cancel previous task.
        if (watcherTask != null) {
            // Both earlier tasks are cancelled first, so start() can be called again after each
            // refresh without leaving old timers running.
            host.cancelTask(watcherTask);
            watcherTask = null;
        }

        if (senderTask != null) {
            host.cancelTask(senderTask);
            senderTask = null;
        }

        switch (refresherMode) {
        case RefresherMode.RECEIVER:
            // the peer refreshes; watch for the session expiry
            {
                watcherTask = new TimerTask() {

                    @Override
                    public void run() {
                        host.onExpire();
                    }
                };

                // timer adjust
                long fine_interval = host.adjustExpiry(sessionExpires);
                // default: session-expires minus a third of it, at most 32
                if (fine_interval <= 0) {
                    // Example: 90 s gives d=30 and fine_interval 60. 1800 s gives d=600, capped to
                    // 32, so fine_interval is 1768.
                    long d = (sessionExpires / 3);
                    fine_interval = sessionExpires - ((d < 32) ? (d) : (32));
                }

                // Intervals are in seconds, and the delay is passed in milliseconds.
                host.scheduleTask(watcherTask, (fine_interval * 1000));
                log.logDebug("started watcher timer. expires=[" + fine_interval + "]");
            } 
            break;
        case RefresherMode.SENDER:
            // send the refresh at half of session-expires

            watcherTask =  new TimerTask() {

                @Override
                public void run() {
                    // UPDATE when allowed, otherwise INVITE
                    host.sendRefresh(
                                    (allowUpdate == true) ? (10) : (2));
                }
            };

            // sessionExpires * 500 ms is half the interval. For example, 1800 s gives 900000 ms.
            host.scheduleTask(watcherTask, (sessionExpires * 500));
            log.logDebug("started refresh sender. interval=[" + (sessionExpires / 2) + "]");

            // watch for the session expiry as well
            senderTask = new TimerTask() {

                @Override
                public void run() {
                    host.onExpire();
                }
            };

            // The expiry watch uses the host's interval in seconds, also converted to
            // milliseconds.
            long interval = host.computeSendInterval(sessionExpires);

            host.scheduleTask(senderTask, (interval * 1000));
            log.logDebug(
              "started session expire task. " +
              "delta=[" + sessionExpires + "]," +
              "interval=[" + interval + "]"
            );
            break;
        // NONE schedules nothing.
        default:
            // not valid mode
        }

        return;
    }

    // Stop the periodic refresh task
    public void stop() {

        if (enabled == false) {
            // do nothing
            log.logNotice("refresher is turned off. ignore stop");
            return;
        }

        // timer control.
        log.logDebug("stop refresher. mode=[" + RefresherMode.describe(refresherMode) + "]");

        // only the first task is cancelled here
        if (watcherTask != null) {
            // In SENDER mode the expiry task in senderTask keeps running after stop(). terminate()
            // cancels both tasks.
            host.cancelTask(watcherTask);
            watcherTask = null;
        }

        return;
    }


    // Cancel all tasks
    public void terminate() {

        if (enabled == false) {
            // do nothing
            log.logNotice("refresher is turned off. ignore terminate");
            return;
        }

        // timer control.
        log.logDebug("terminate refresher. mode=[" + RefresherMode.describe(refresherMode) + "]");

        // cancel previous task.
        if (watcherTask != null) {
            host.cancelTask(watcherTask);
            watcherTask = null;
        }

        if (senderTask != null) {
            host.cancelTask(senderTask);
            senderTask = null;
        }
    }

}
