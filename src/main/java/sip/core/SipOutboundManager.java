/*
 * Sends and receives SIP messages over connectors and, when outbound support is on, keeps
 * per-registration flows alive with CRLF ping and pong timers. Each connection gets a StreamParser
 * that hands parsed messages to MessageListener. From there, send(true, ...) passes requests and
 * responses to handleIncomingRequest or handleIncomingResponse, and bare CRLF bodies to
 * handleCrlf, before the HandlerContext's chosen handler receives them. Outgoing messages also
 * enter through send: requests pick a flow or connector and have header values marked "_dummy_"
 * filled in by applyRouting, while responses reuse the request's connection or follow the leading
 * header's parameters. Flows sit in flowsByRegId and their ping tasks in keepAliveTasks; each map
 * is guarded by its own monitor, and the timers run on one single-thread scheduler.
 */
package sip.core;

import app.log2.LogSink;
import app.net.Acceptor;
import app.net.ConnectionHandler;
import app.net.Connector;
import app.net.ConnectorKey;
import app.net.HandlerFactory;
import app.net.HeaderParseException;
import app.net.TransportManager;
import app.net.TransportType;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import logging.LoggerFactory;
import net.oblafen.SipUri;
import net.oblafen.AudioRoute;
import parser.SipMessageParser;
import sip.DelegatingHeader;
import sip.HeaderField;
import sip.HeaderValue;
import sip.RawMessage;
import sip.TextHeaderValue;

public class SipOutboundManager extends TransportManager implements TransactionHandler {

    /**
     * Traffic trace: for each message sent or received it records direction, local and remote
     * endpoints, then the headers and the body.
     */
    private static final LogSink accessLog = LoggerFactory.getNamedLogger("SipAccessLog");

    /**
     * Written back by StreamParser as the answer to every second CRLF body when outbound support
     * is off.
     */
    private static final byte CRLF[] = "\r\n".getBytes();

    /**
     * Shared source of jitter for nextPingInterval.
     */
    private static Random random = new Random();

    /**
     * Payload that sendPing writes on a flow as a keep-alive ping.
     */
    public static final byte[] DOUBLE_CRLF = "\r\n\r\n".getBytes();

    private static LogSink log = LoggerFactory.getLogger(SipOutboundManager.class);

    /**
     * Runs every KeepAliveTask and PongTimeoutTask; clear shuts it down and creates a new one, so
     * any pending timer is dropped.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Local host set through setLocalAddress; null means the host is taken from an acceptor or a
     * connector instead. When it is set, sendResponseToVia ignores the received parameter.
     */
    private String localHost = null;

    /**
     * -1 means unset; resolveDestination and ensureResponseConnector then take an acceptor's port
     * or the default port for the transport.
     */
    private int udpPort = -1;

    /**
     * Used in place of udpPort whenever the transport code is 2; -1 means unset.
     */
    private int tlsPort = -1;

    /**
     * Connector named by the last successful registerFlow; requests and responses sent on it use
     * registeredTarget instead of a derived address.
     */
    private Connector registeredConnector = null;

    private Destination registeredTarget = null;

    private ConnectionClosedHandler connectionClosedHandler;

    private MessageHandler listener;

    private HandlerContext context;

    private SessionListener callback;

    private ProcessorFactory factory;

    private HashSet<SipUri> localAddresses = new HashSet<SipUri>();

    /**
     * Outbound flows keyed by reg-id, with "-1" as the key for server side and for requests whose
     * message type is not 1. One connector may sit under several keys after findFlow aliases it,
     * so lookups by connector scan every entry.
     */
    private Map<String, Connector> flowsByRegId = new HashMap<String, Connector>();

    /**
     * Current ping task for each flow connector. Its monitor also serialises the timer tasks with
     * handleCrlf, refreshKeepAlive, startKeepAlive and stopKeepAlive.
     */
    private Map<Connector, KeepAliveTask> keepAliveTasks = new HashMap<Connector, KeepAliveTask>();

    private StackConfig config;

    private SipExecutor executor;

    /**
     * STARTED calls minus STOPPED calls seen by updateFlowState, guarded by this; only the moves
     * from 0 to 1 and from 1 to 0 are reported.
     */
    private int activeCount = 0;

    /**
     * The scheduler is built before the executor. A negative max connection count gives the
     * executor an unbounded queue; any other value becomes the queue capacity.
     */
    public SipOutboundManager(StackConfig stackConfig) {
        config = stackConfig;
        createScheduler();
        int maxConnections = config.getMaxConnectionCount();
        if (maxConnections < 0) {
            executor = new SipExecutor(
                    config.getMaxRetries(),
                    config.getMaxThreads(),
                    config.getDialogTimeout());
        } else {
            executor = new SipExecutor(
                    config.getMaxRetries(),
                    config.getMaxThreads(),
                    maxConnections,
                    config.getDialogTimeout());
        }
    }

    private Set<SipUri> resolveTargets(Acceptor acceptor, Set<InetAddress> inetAddresses) {
        Set<SipUri> result = new HashSet<SipUri>();
        try {
            InetAddress inetAddressItem = InetAddress.getByName(acceptor.getHostAddress2());
            int port = acceptor.getPort();
            String transport = acceptor.getTransportName();
            if (inetAddressItem.isAnyLocalAddress()) {
                for (InetAddress address : inetAddresses) {
                    String uri = "sip:" + address.getHostAddress() + ":" + port + ";transport=" + transport;
                    result.add((SipUri) AudioRoute.parse(uri));
                }
            } else {
                String uri2 = "sip:" + inetAddressItem.getHostAddress() + ":" + port + ";transport=" + transport;
                result.add((SipUri) AudioRoute.parse(uri2));
            }
        } catch (UnknownHostException e) {
            log.logNotice("Unknown host : " + acceptor.getHostAddress2());
        } catch (HeaderParseException e) {
            log.logError("Failed to parse SIP URI", e);
        }
        return result;
    }

    /**
     * Finds the reg-id a flow is filed under. Server side and a wildcard first value of header
     * 235274253 both give the default "-1". A missing header or a missing reg-id parameter raises
     * SipParseException through sneakyThrow, so the caller sees it unchecked.
     */
    private String getRegId(SipRequest sipRequest) {
        try {
            if (isServerSide()) {
                return "-1";
            }
            HeaderValue[] values = sipRequest.getHeaders(235274253);
            if (values == null || values.length == 0) {
                throw new SipParseException("No Contact header on REGISTRE message");
            }
            DelegatingHeader header = (DelegatingHeader) values[0];
            SipAddress delegate = header.getDelegate();
            if (delegate.isWildcard()) {
                return "-1";
            }
            String regId = delegate.getParameter("reg-id");
            if (regId == null) {
                throw new SipParseException("Contact header has no reg-id parameter");
            }
            return regId;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reverse lookup over every map entry. A non-default key wins over "-1"; if the connector is
     * filed only under "-1", that is returned, and null means the connector is not a flow. With
     * several non-default keys, the last one in HashMap iteration order is returned.
     */
    private String getRegIdFor(Connector connector) {
        synchronized (flowsByRegId) {
            String regId = null;
            boolean hasDefault = false;
            for (Map.Entry<String, Connector> entry : flowsByRegId.entrySet()) {
                Connector connector2 = entry.getValue();
                if (connector2 == connector) {
                    if (entry.getKey().equals("-1")) {
                        hasDefault = true;
                    } else {
                        regId = entry.getKey();
                    }
                }
            }
            if (regId == null && hasDefault) {
                regId = "-1";
            }
            return regId;
        }
    }

    private String describeRemote(Connector connector) {
        String remoteDesc;
        if (connector.getRemoteAddress() == null) {
            remoteDesc = "0.0.0.0" + ":" + connector.getRemotePort();
        } else {
            remoteDesc = connector.getRemoteAddress().getHostAddress() + ":" + connector.getRemotePort();
        }
        return remoteDesc;
    }

    /**
     * Same as describeRemote but for the local end of the connector.
     */
    private String describeLocal(Connector connector) {
        String localDesc;
        if (connector.getLocalAddress3() == null) {
            localDesc = "0.0.0.0" + ":" + connector.getLocalPort2();
        } else {
            localDesc = connector.getLocalAddress3().getHostAddress() + ":" + connector.getLocalPort2();
        }
        return localDesc;
    }

    /**
     * Ping delay in milliseconds: 80 to 99 percent of the configured max message bytes, or of
     * 112000 when that value is zero or less. For example, with 112000 and a draw of 7, the delay
     * is 112000 * 87 / 100 = 97440. The jitter keeps flows that start together from pinging at the
     * same moment.
     */
    private int nextPingInterval() {
        long max = config.getMaxMessageBytes();
        if (max <= 0) {
            max = 112000;
        }
        return (int) ((max * (random.nextInt(20) + 80)) / 100);
    }

    /**
     * Pong timeout in milliseconds, read from the config's TCP buffer size. Zero or less becomes
     * 0, and KeepAliveTask then schedules no pong timer.
     */
    private int getMaxFlows() {
        int maxFlowCount = config.getTcpBufferSize();
        if (maxFlowCount <= 0) {
            maxFlowCount = 0;
        }
        return maxFlowCount;
    }

    /**
     * Request size in bytes above which sendRequestWithoutFlow first tries transport 0 for a
     * transport-1 destination.
     */
    private int getTcpThreshold() {
        return config.getBufferSize();
    }

    /**
     * Gets a connector from the first acceptor of transport 1 rather than opening a new socket. In
     * asynchronous mode it also applies the configured retransmit count as the traffic class; a
     * failure there is only logged, and the connector is still returned.
     */
    private Connector getLocalConnector(String host, int port) {
        Acceptor acceptor = findTargetByTransport(1);
        if (acceptor != null) {
            Connector connector = acceptor.createConnector(host, port);
            if (connector != null) {
                if (config.isAsynchronousMode()) {
                    try {
                        int retransmitCount = config.getRetransmitCount();
                        connector.setTrafficClass2(retransmitCount);
                    } catch (SocketException e) {
                        log.logError("Failed to set traffic class", e);
                    }
                }
                return connector;
            }
        }
        return null;
    }

    /**
     * True when any value of header i, cast to TextHeaderValue, has trimmed text equal to str. The
     * match is exact and case-sensitive, null text never matches, and a missing header gives
     * false.
     */
    private boolean hasHeaderValue(SipMessage sipMessage, int i, String str) {
        HeaderValue[] values = sipMessage.getHeaders(i);
        if (values == null || values.length == 0) {
            return false;
        }
        int i2 = 0;
        while (true) {
            if (i2 >= values.length) {
                break;
            } else if (((TextHeaderValue) values[i2]).getText() == null || !((TextHeaderValue) values[i2]).getText().trim().equals(str)) {
                i2 += 1;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a CRLF pong received on a flow. While holding the keepAliveTasks lock, it cancels
     * the pending pong timer and reschedules the same ping task. Pings are one-shot schedules, so
     * this is where the next ping is set up. The start and end notifications bracket the work even
     * if it throws.
     */
    private void handleCrlf(CrlfBody crlfBody) {
        if (log.isErrorEnabled()) {
            log.logFatal("message processor invoked with CRLF");
        }
        try {
            notifyCrlfStart();
            Connector connector = getConnector(crlfBody.getConnection());
            if (connector != null) {
                synchronized (keepAliveTasks) {
                    KeepAliveTask keepAliveTask = keepAliveTasks.get(connector);
                    if (keepAliveTask != null) {
                        // A pong counts as received only while its timeout is still pending; a
                        // late CRLF after expiry or cancellation is not reported.
                        Future<?> future = keepAliveTask.getPongTask().getFuture();
                        if (future != null && !future.isDone() && !future.isCancelled()) {
                            notifyPongReceived();
                        }
                    }
                    PongTimeoutTask stopPongTimer = stopPongTimer(connector);
                    if (stopPongTimer != null) {
                        Future<?> future2 = stopPongTimer.getFuture();
                        // With no pong future, for example when the pong timeout is 0, nothing is
                        // rescheduled here.
                        if (future2 != null) {
                            if (!future2.isDone() && !future2.isCancelled()) {
                                future2.cancel(true);
                            }
                            KeepAliveTask pingTask = stopPongTimer.getKeepAliveTask();
                            // round-trip time of the ping is subtracted from the next interval
                            int currentTimeMillis = (int) (System.currentTimeMillis() - pingTask.getLastPingTime());
                            int nextPingInterval = nextPingInterval();
                            if (log.isErrorEnabled()) {
                                log.logFatal("ping/pong tat=[" + currentTimeMillis + "], ping interval=[" + nextPingInterval + "]");
                            }
                            // Example: a ping sent 300 ms ago and a fresh interval of 97440 give a
                            // delay of 97140 ms, so pings stay one interval apart counted from
                            // when they were sent.
                            scheduleTask(pingTask, nextPingInterval - currentTimeMillis);
                        }
                    }
                }
            }
        } finally {
            notifyCrlfEnd();
        }
    }

    /**
     * True only for message types 2, 8 or 10 with a status from 101 to 299 and no header
     * 235274253. For example, status 180 without that header gives true, while status 100 or 300
     * gives false. Both response preparers then add the header.
     */
    private boolean needsRegIdFix(SipResponse sipResponse) {
        int respOrigMethod = sipResponse.getMessageType();
        if (2 == respOrigMethod || 8 == respOrigMethod || 10 == respOrigMethod) {
            int statusCode = sipResponse.getStatusCode();
            if (statusCode > 100 && statusCode < 300) {
                if (sipResponse.getFirstHeader(235274253) == null) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the config's record-route flag. When the flag is false, processOutboundResponse closes
     * the connector of a type-1 2xx response that lacks the "outbound" value.
     */
    private boolean isRecoveryDisabled() {
        return config.isRecordRouteEnabled();
    }

    /**
     * Reads the config's auto-dialog flag, which gates the transport-0 attempt for large requests
     * in sendRequestWithoutFlow.
     */
    private boolean isTcpEnabled() {
        return config.isAutoDialogSupported();
    }

    /**
     * Each notify method reads callback once into a local, so the null check and the call use the
     * same reference. This one calls onInviteTrying when removeFlow cancels a pending pong timer
     * and when a pong timer expires.
     */
    private void notifyFlowStopped() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onInviteTrying();
        }
    }

    /**
     * Reads the config's trace flag. When it is true, the manager behaves as server side: getRegId
     * always gives "-1", and addOutboundHeaders strips reg-id instead of adding instance data.
     */
    private boolean isServerSide() {
        return config.isTraceEnabled();
    }

    /**
     * Calls onTransactionTerminated when a ping could not be sent.
     */
    private void notifyFlowFailed() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onTransactionTerminated();
        }
    }

    /**
     * Calls onClosed when a CRLF arrives while a pong timer is pending.
     */
    private void notifyPongReceived() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onClosed();
        }
    }

    /**
     * Calls onPrackNotReceived at the end of every KeepAliveTask run, whether it failed or not.
     */
    private void notifyKeepAliveEnd() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onPrackNotReceived();
        }
    }

    /**
     * Calls onStarted at the end of every PongTimeoutTask run.
     */
    private void notifyPongTimerEnd() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onStarted();
        }
    }

    /**
     * Calls onNetworkError when handleCrlf finishes.
     */
    private void notifyCrlfEnd() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onNetworkError();
        }
    }

    /**
     * Calls onIoError when a KeepAliveTask run begins.
     */
    private void notifyKeepAliveStart() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onIoError();
        }
    }

    /**
     * Calls onTransactionTimeout when a PongTimeoutTask run begins.
     */
    private void notifyPongTimerStart() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onTransactionTimeout();
        }
    }

    /**
     * Calls onCreated when handleCrlf begins.
     */
    private void notifyCrlfStart() {
        SessionListener sessionListener = callback;
        if (sessionListener != null) {
            sessionListener.onCreated();
        }
    }

    /**
     * Only requests flagged as outbound and received on a known flow take part. In refresh mode 1,
     * an incoming request restarts the flow's ping interval, because traffic on the flow already
     * shows it is alive.
     */
    private void processOutboundRequest(SipRequest sipRequest) {
        if (log.isErrorEnabled()) {
            log.logFatal("process incoming sip outbound request");
        }
        if (!sipRequest.isOutboundRequest()) {
            return;
        }
        Connector connector = getConnector(sipRequest.getConnection());
        // A closed or unknown connection gives a null connector, which getRegIdFor treats like any
        // unmapped connector.
        String regId = getRegIdFor(connector);
        if (regId == null) {
            log.logNotice("Failed to get registration ID");
            return;
        }
        synchronized (keepAliveTasks) {
            int refreshMode = getConfig().getKeepAliveRefreshMode();
            if (keepAliveTasks.containsKey(connector) && 1 == refreshMode) {
                refreshKeepAlive(regId, connector);
            }
        }
    }

    /**
     * Runs before dispatch for every incoming response when outbound is on. A response on a known
     * flow either restarts its ping interval (refresh mode 1, any status of at least 100) or, if
     * the flow has no ping task yet, starts one. The first response on a new flow therefore begins
     * keep-alive.
     */
    private void processOutboundResponse(SipResponse sipResponse) {
        if (log.isErrorEnabled()) {
            log.logFatal("process incoming sip outbound response");
        }
        Connector connector = getConnector(sipResponse.getConnection());
        // A type-1 2xx response without the "outbound" value in header 201457730 shows the peer
        // does not take part, so the flow's connector is closed, which also removes the flow.
        if (!isRecoveryDisabled() && 1 == sipResponse.getMessageType() && 200 <= sipResponse.getStatusCode()
                && sipResponse.getStatusCode() < 300 && !hasHeaderValue(sipResponse, 201457730, "outbound")) {
            closeConnector(connector);
            return;
        }
        String regId = getRegIdFor(connector);
        if (regId == null) {
            log.logNotice("No reg id");
            return;
        }
        synchronized (keepAliveTasks) {
            if (keepAliveTasks.containsKey(connector)) {
                int refreshMode = getConfig().getKeepAliveRefreshMode();
                if (sipResponse.getStatusCode() >= 100 && 1 == refreshMode) {
                    refreshKeepAlive(regId, connector);
                }
            } else {
                startKeepAlive(regId, connector);
            }
        }
    }

    /**
     * Sends a request outside the outbound flow scheme. A connector named by the request's flow
     * token or connection is tried first, with its own transport. If there is none or it fails, a
     * connector to the destination URI is used. Contact data comes from registeredTarget only when
     * the reused connector is the registered one.
     */
    private void sendRequestWithoutFlow(SipRequest sipRequest) throws UnsupportedEncodingException, SocketException, UnknownHostException {
        SipUri destination = sipRequest.getDestination();
        int transport = getTransportType(destination);
        Connector connector = findRequestConnector(sipRequest);
        if (connector != null) {
            transport = connector.getType();
        }
        Destination contactTarget;
        if (connector != null && connector == registeredConnector) {
            contactTarget = registeredTarget;
        } else {
            contactTarget = resolveDestination(sipRequest);
        }
        Destination viaTarget = resolveDestination(sipRequest);
        // Large transport-1 requests with no existing connector go to transport 0 when enabled,
        // and fall back to transport 1 on any IOException, which includes socket and unknown-host
        // errors.
        if (connector == null) {
            // large UDP requests are tried on TCP first
            if (sipRequest.toBytes().length > getTcpThreshold() && isTcpEnabled() && 1 == transport) {
                try {
                    applyRouting(sipRequest, contactTarget, viaTarget, 0);
                    sendToUri(sipRequest, destination, 0);
                    return;
                } catch (IOException e) {
                    log.logDebug("Failed to send request on TCP transport. Retrying on UDP: " + e.getMessage());
                    // Re-marks the leading header so the second applyRouting call rewrites its
                    // host, port and transport for the retry.
                    sipRequest.getLeadingHeader().setParameter("_dummy_", "");
                    applyRouting(sipRequest, contactTarget, viaTarget, 1);
                    sendRequestTo(sipRequest, destination, 1);
                    return;
                }
            }
            applyRouting(sipRequest, contactTarget, viaTarget, transport);
        } else {
            try {
                applyRouting(sipRequest, contactTarget, viaTarget, connector.getType());
                sendOnConnector(sipRequest, connector);
                return;
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.logWarning("Failed to reuse connector to send request.", e);
                }
            }
        }
        // Reached after routing a request that has no connector, or after a reused connector
        // failed to send.
        sendRequestTo(sipRequest, destination, transport);
    }

    /**
     * Requests with no destination or no value in header 100728920 are only logged and dropped.
     * Exactly one such value with outbound on selects the flow path; any other count uses the
     * plain path. The trace is written afterwards because sendOnConnector stores the connection id
     * that the trace then looks up.
     */
    private void sendRequest(SipRequest sipRequest) throws UnsupportedEncodingException, SocketException, UnknownHostException {
        SipUri destination = sipRequest.getDestination();
        if (destination == null) {
            log.logNotice("Failed to send request : No destination");
            return;
        }
        HeaderField vias = sipRequest.getHeader(100728920);
        if (vias != null && vias.size2() != 0) {
            if (vias.size2() == 1 && isOutboundEnabled()) {
                sendRequestOnFlow(sipRequest);
            } else {
                sendRequestWithoutFlow(sipRequest);
            }
            Connector connector = getConnector(sipRequest.getConnection());
            if (connector == null) {
                accessLog.logDebug("<<<< outgoing local=[unknown] -> remote=[" + destination.getHost() + ":" + destination.getPort() + "]");
            } else {
                accessLog.logDebug("<<<< outgoing transport=[" + connector.getProtocol() + "],local=[" + describeLocal(connector) + "] -> remote=[" + describeRemote(connector) + "]");
            }
            accessLog.logDebug("\n" + sipRequest.headersToString());
            accessLog.logDebug("\n" + sipRequest.getDisplayContent());
            return;
        }
        log.logNotice("No Via header field");
    }

    private Connector createConnectorFor(SipUri uri, int transport) throws SocketException, UnknownHostException {
        return createConnectorTo(uri.getHost(), uri.getPort(), transport);
    }

    /**
     * Uses the flow already on record for the request or opens a new one, adds the outbound
     * headers, then sends. If the send fails, the flow's connector is closed, which removes the
     * flow and stops its keep-alive, and the error is rethrown to the caller.
     */
    private void sendRequestOnFlow(SipRequest sipRequest) throws UnsupportedEncodingException, SocketException, UnknownHostException {
        Connector connector = findFlow(sipRequest);
        if (connector == null) {
            connector = createFlow(sipRequest);
        }
        try {
            Destination contactTarget = connector != null && connector == registeredConnector ? registeredTarget : resolveFlowDestination(sipRequest, connector);
            Destination viaTarget = flowDestination(sipRequest, connector);
            addOutboundHeaders(sipRequest);
            applyRouting(sipRequest, contactTarget, viaTarget, connector.getType());
            sendOnConnector(sipRequest, connector);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.logInfo("Failed to send request using flow,flow=[" + connector.getId().getKey() + "]");
            }
            closeConnector(connector);
            throw e;
        }
    }

    /**
     * Replaces a flow's ping task with a new one that is a full fresh interval away, cancelling
     * the old ping and its pong timer. This happens only while the old ping is still pending: once
     * it has fired and is waiting for a pong, nothing is refreshed.
     */
    private void refreshKeepAlive(String regId, Connector connector) {
        synchronized (keepAliveTasks) {
            KeepAliveTask keepAliveTask = keepAliveTasks.get(connector);
            if (keepAliveTask != null) {
                Future<?> future = keepAliveTask.getFuture();
                if (future != null && !future.isDone() && !future.isCancelled()) {
                    if (log.isDebugEnabled()) {
                        ConnectorKey id = connector.getId();
                        String flowToken = connector.getId().getKey();
                        log.logInfo("refreshing keep alive task for sip outbound,regId=[" + regId + "],flowId=[" + id
                                + "],flowToken=[" + flowToken + "]");
                    }
                    future.cancel(true);
                    if (keepAliveTask.getPongTask().getFuture() != null) {
                        keepAliveTask.getPongTask().getFuture().cancel(true);
                    }
                    // The new task has its own pong task, so a late pong for the old ping finds no
                    // pending timer to cancel.
                    keepAliveTasks.remove(connector);
                    KeepAliveTask newTask = new KeepAliveTask(connector);
                    scheduleTask(newTask, nextPingInterval());
                    keepAliveTasks.put(connector, newTask);
                }
            }
        }
    }

    /**
     * Drops every map key that points at the connector, cancels a pending pong timer, stops
     * keep-alive and emits the CLOSED or IOERROR event. Connectors of types other than 0 and 2 are
     * ignored. A second call for the same connector, for example from closeConnector and then from
     * ConnectionClosedHandler, finds no entry and returns early, so events fire at most once per
     * removal.
     */
    private void removeFlow(Connector connector) {
        if (connector.getType() != 0 && connector.getType() != 2) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.logInfo("removing flow,id=[" + connector.getId().getKey() + "]");
        }
        String regId;
        boolean hasDefault;
        int size;
        synchronized (flowsByRegId) {
            Iterator<Map.Entry<String, Connector>> iterator = flowsByRegId.entrySet().iterator();
            boolean removed = false;
            regId = null;
            hasDefault = false;
            while (iterator.hasNext()) {
                Map.Entry<String, Connector> entry = iterator.next();
                if (connector == entry.getValue()) {
                    if (entry.getKey().equals("-1")) {
                        hasDefault = true;
                    } else {
                        regId = entry.getKey();
                    }
                    iterator.remove();
                    removed = true;
                }
            }
            if (!removed) {
                return;
            }
            size = flowsByRegId.size();
        }
        // A connector filed only under the default key reports reg-id "-1" in the events.
        if (regId == null && hasDefault) {
            regId = "-1";
        }
        synchronized (keepAliveTasks) {
            KeepAliveTask keepAliveTask = keepAliveTasks.get(connector);
            if (keepAliveTask != null) {
                Future<?> future = keepAliveTask.getPongTask().getFuture();
                if (future != null && !future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    notifyFlowStopped();
                }
            }
        }
        stopKeepAlive(regId, connector);
        // The last flow removed brings the map to empty and reports STOPPED through
        // updateFlowState.
        if (size == 0 && regId != null) {
            updateFlowState(OutboundEvent.OutboundState.STOPPED);
        }
    }

    /**
     * Cancels any pending schedule of the same task before scheduling it again, so each task has
     * at most one live future. Delays are in milliseconds; a negative delay makes the scheduler
     * run the task at once.
     */
    private void scheduleTask(FlowTimerTask task, int delay) {
        if (log.isErrorEnabled()) {
            String prefix;
            if (task instanceof KeepAliveTask) {
                prefix = "scheduling ping task for sip outbound,interval=[";
            } else {
                prefix = "scheduling pong timeout task for sip outbound,expires=[";
            }
            log.logFatal(prefix + delay + "]");
        }
        Future<?> future = task.getFuture();
        if (future != null && !future.isDone() && !future.isCancelled()) {
            future.cancel(true);
        }
        task.assignFuture(scheduleDelayed(task, delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Opens or reuses a connector on the configured outbound transport and files it under the
     * request's reg-id for message type 1, or under "-1" otherwise, replacing any earlier flow
     * under that key. The lock is held while connecting, so concurrent flow creation is
     * serialised. The first flow in the map reports STARTED.
     */
    private Connector createFlow(SipRequest sipRequest) throws SocketException, UnknownHostException {
        Connector connector;
        int size;
        synchronized (flowsByRegId) {
            int transport = getFlowTransport();
            connector = createConnectorFor(sipRequest.getDestination(), transport);
            String regId = 1 == sipRequest.getMessageType() ? getRegId(sipRequest) : "-1";
            flowsByRegId.put(regId, connector);
            size = flowsByRegId.size();
        }
        if (size == 1) {
            updateFlowState(OutboundEvent.OutboundState.STARTED);
        }
        return connector;
    }

    /**
     * Locks on the same output stream monitor as sendOnConnector, so a ping's bytes never
     * interleave with a message being written.
     */
    private void sendPing(Connector connector) throws IOException {
        log.logDebug("sending ping");
        synchronized (connector.getOutputStream()) {
            connector.getOutputStream().write(DOUBLE_CRLF);
            connector.getOutputStream().flush();
        }
    }

    private Connector sendToUri(SipMessage sipMessage, SipUri uri, int transport) throws UnsupportedEncodingException, SocketException,
            UnknownHostException {
        return sendOnConnector(sipMessage, createConnectorFor(uri, transport));
    }

    /**
     * Builds a sip: or sips: URI with the port only when it is positive. For example, (false, h,
     * 5070, 1) gives "sip:h:5070", while transport 0 adds ";transport=" plus its lowercase name. A
     * parse failure becomes an unchecked RuntimeException.
     */
    private AudioRoute buildUri(boolean secure, String host, int port, int transport) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(secure ? "sips:" : "sip:");
        buffer.append(host);
        if (port > 0) {
            buffer.append(":");
            buffer.append(port);
        }
        // the transport parameter is left out when it is the scheme's default
        if (secure ? 2 != transport : 1 != transport) {
            buffer.append(";transport=");
            buffer.append(TransportType.toName(transport).toLowerCase());
        }
        try {
            return AudioRoute.parse(buffer.toString());
        } catch (HeaderParseException e) {
            throw new RuntimeException("parse error", e);
        }
    }

    /**
     * Example: two flows starting take activeCount from 0 to 2 but report STARTED once; stopping
     * both reports STOPPED only when the count drops from 1 to 0. The listener call and
     * handleEvent run outside the lock.
     */
    private void updateFlowState(OutboundEvent.OutboundState state) {
        boolean changed;
        synchronized (this) {
            changed = false;
            // only the first start and the last stop are reported
            if (OutboundEvent.OutboundState.STARTED == state) {
                int count = activeCount;
                if (count == 0) {
                    changed = true;
                }
                activeCount = count + 1;
            } else if (OutboundEvent.OutboundState.STOPPED == state) {
                int count = activeCount;
                if (count == 1) {
                    changed = true;
                }
                activeCount = count - 1;
            }
        }
        if (changed) {
            SessionListener sessionListener = callback;
            if (sessionListener != null) {
                if (OutboundEvent.OutboundState.STARTED == state) {
                    sessionListener.onAckNotReceived();
                } else if (OutboundEvent.OutboundState.STOPPED == state) {
                    sessionListener.onStopped();
                }
            }
            handleEvent(new OutboundEvent(state));
        }
    }

    /**
     * A port of -1 becomes the transport's default port. When the request's own target matches a
     * local acceptor, that acceptor creates the connector, so the message leaves from the same
     * listening point; otherwise a connector is opened or reused through newConnector.
     */
    private Connector sendRequestTo(SipRequest sipRequest, SipUri uri, int transport) throws UnsupportedEncodingException, SocketException,
            UnknownHostException {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = getDefaultPort(transport);
        }
        Acceptor acceptor = findAcceptor(sipRequest.getOwnTarget());
        if (acceptor != null) {
            Connector connector = acceptor.createConnector(host, port);
            if (connector != null) {
                return sendOnConnector(sipRequest, connector);
            }
        }
        return sendToUri(sipRequest, uri, transport);
    }

    /**
     * Points a SIP URI at host:port and adds a transport parameter only when it differs from the
     * scheme's default (tls for sips, udp for sip). An existing transport parameter is never
     * removed. Non-SIP URIs are left unchanged.
     */
    private void setUriTarget(AudioRoute uri, String host, int port, String transport) {
        if (!uri.isSipUri()) {
            return;
        }
        SipUri sipUri = (SipUri) uri;
        sipUri.setHost(host);
        sipUri.setPort(port);
        if (sipUri.isSecure() ? !"tls".equals(transport) : !"udp".equals(transport)) {
            sipUri.setParameter("transport", transport);
        }
    }

    /**
     * Returns the first acceptor with the transport code in acceptor iteration order; a request
     * for 2 with no match falls back to a transport-0 acceptor.
     */
    private Acceptor findTargetByTransport(int transport) {
        for (Acceptor acceptor : getAcceptors()) {
            if (acceptor.getTransportType() == transport) {
                return acceptor;
            }
        }
        if (2 == transport) {
            return findTargetByTransport(0);
        }
        return null;
    }

    /**
     * Matches the URI against the addresses of each acceptor, recomputed on every call from the
     * current local addresses rather than taken from the cached set.
     */
    private Acceptor findAcceptor(SipUri uri) {
        if (uri == null) {
            return null;
        }
        Set<InetAddress> addresses = TransportManager.getAllLocalAddresses();
        for (Acceptor acceptor : getAcceptors()) {
            if (resolveTargets(acceptor, addresses).contains(uri)) {
                return acceptor;
            }
        }
        return null;
    }

    /**
     * A flow token naming a live connector wins; otherwise the request's own connection is used,
     * with closed connectors giving null.
     */
    private Connector findRequestConnector(SipRequest sipRequest) {
        String flowToken = sipRequest.getFlowToken();
        if (flowToken != null) {
            for (Connector connector : getConnectors()) {
                if (flowToken.equals(connector.getId().getKey())) {
                    return connector;
                }
            }
        }
        return getConnector(sipRequest.getConnection());
    }

    /**
     * Adds the "path" and "outbound" Supported values once each. On the client side it marks only
     * the first value of header 235274253 with the instance id, and adds an empty "ob" URI
     * parameter for message types other than 1. On server side it only removes reg-id from that
     * first value.
     */
    private void addOutboundHeaders(SipRequest sipRequest) {
        if (!hasHeaderValue(sipRequest, 235012178, "path")) {
            sipRequest.addParsedHeader("Supported", "path");
        }
        if (!hasHeaderValue(sipRequest, 235012178, "outbound")) {
            sipRequest.addParsedHeader("Supported", "outbound");
        }
        if (isServerSide()) {
            HeaderField contacts = sipRequest.getHeader(235274253);
            if (contacts != null && contacts.size2() != 0) {
                ((DelegatingHeader) contacts.get2(0)).getDelegate().removeParameter("reg-id");
            }
        } else {
            HeaderField contacts = sipRequest.getHeader(235274253);
            if (contacts != null && contacts.size2() != 0) {
                SipAddress contact = ((DelegatingHeader) contacts.get2(0)).getDelegate();
                int messageType = sipRequest.getMessageType();
                if (contact.getParameter("+sip.instance") == null) {
                    contact.setParameter("+sip.instance", "\"<" + getInstanceId() + ">\"");
                }
                if (1 != messageType) {
                    AudioRoute uri = contact.getUri();
                    if (uri.isSipUri()) {
                        SipUri sipUri = (SipUri) uri;
                        if (sipUri.getParameter("ob") == null) {
                            sipUri.setParameter("ob", "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Transport 2 maps to 5061; every other code, known or not, maps to 5060.
     */
    private int getDefaultPort(int transport) {
        if (1 == transport) {
            return 5060;
        }
        if (transport == 0) {
            return 5060;
        }
        if (2 == transport) {
            return 5061;
        }
        return 5060;
    }

    /**
     * Creates and schedules the first ping for a flow and records it under the lock, then emits
     * CREATED outside the lock. Any task already on record for the connector is replaced in the
     * map without being cancelled.
     */
    private void startKeepAlive(String regId, Connector connector) {
        synchronized (keepAliveTasks) {
            if (log.isDebugEnabled()) {
                ConnectorKey id = connector.getId();
                String flowToken = connector.getId().getKey();
                log.logInfo("starting keep alive task for sip outbound,regId=[" + regId + "],flowId=[" + id + "],flowToken=[" + flowToken
                        + "]");
            }
            KeepAliveTask keepAliveTask = new KeepAliveTask(connector);
            scheduleTask(keepAliveTask, nextPingInterval());
            keepAliveTasks.put(connector, keepAliveTask);
        }
        OutboundEvent.OutboundState state = OutboundEvent.OutboundState.CREATED;
        handleEvent(new OutboundEvent(state, connector, regId));
    }

    private int getFlowTransport() {
        return config.getOutboundTransport();
    }

    /**
     * Cancels the ping (its pong timer is left to the caller) and forgets the task. CLOSED is
     * emitted when a task existed; IOERROR is emitted when none existed, for example when the flow
     * never received a response.
     */
    private void stopKeepAlive(String regId, Connector connector) {
        boolean containsKey;
        synchronized (keepAliveTasks) {
            containsKey = keepAliveTasks.containsKey(connector);
            if (containsKey) {
                if (log.isDebugEnabled()) {
                    ConnectorKey id = connector.getId();
                    String flowToken = connector.getId().getKey();
                    log.logInfo("stopping keep alive task for sip outbound,regId=[" + regId + "],flowId=[" + id + "],flowToken=["
                            + flowToken + "]");
                }
                Future<?> future = keepAliveTasks.get(connector).getFuture();
                if (future != null && !future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                }
                keepAliveTasks.remove(connector);
            }
        }
        OutboundEvent event;
        if (containsKey) {
            OutboundEvent.OutboundState state = OutboundEvent.OutboundState.CLOSED;
            event = new OutboundEvent(state, connector, regId);
        } else {
            OutboundEvent.OutboundState state = OutboundEvent.OutboundState.IOERROR;
            event = new OutboundEvent(state, connector, regId);
        }
        handleEvent(event);
    }

    /**
     * Finds the connector for a request. Type 1 looks up the request's reg-id. Every other type
     * uses the default key, and if that is absent it takes any flow, chosen by HashMap order, and
     * files it under "-1" so later requests reuse it.
     */
    private Connector findFlow(SipRequest sipRequest) {
        if (log.isErrorEnabled()) {
            log.logFatal("looking up the existing flow");
        }
        synchronized (flowsByRegId) {
            String regId;
            Connector connector;
            if (1 == sipRequest.getMessageType()) {
                regId = getRegId(sipRequest);
                connector = flowsByRegId.get(regId);
                // With exactly one flow, filed under the default key, a registration with a new
                // reg-id adopts that flow instead of opening a second connection.
                if (connector == null && flowsByRegId.size() == 1) {
                    connector = flowsByRegId.get("-1");
                    if (connector != null) {
                        flowsByRegId.put(regId, connector);
                    }
                }
            } else {
                connector = flowsByRegId.get("-1");
                regId = null;
                if (connector == null && flowsByRegId.size() > 0) {
                    connector = flowsByRegId.values().iterator().next();
                    flowsByRegId.put("-1", connector);
                }
            }
            if (log.isErrorEnabled()) {
                String flowToken = connector == null ? "null" : connector.getId().getKey();
                log.logFatal("flow=[" + flowToken + "],reg-id=[" + regId + "],method=[" + SipMethod.methodName(sipRequest.getMessageType()) + "]");
            }
            return connector;
        }
    }

    /**
     * Returns the connector's pong task, or null when the flow has no ping task. The task comes
     * back unchanged: cancelling its future is left to handleCrlf.
     */
    private PongTimeoutTask stopPongTimer(Connector connector) {
        synchronized (keepAliveTasks) {
            if (log.isErrorEnabled()) {
                log.logFatal("stopping pong timeout task for sip outbound");
            }
            KeepAliveTask keepAliveTask = keepAliveTasks.get(connector);
            PongTimeoutTask pongTask;
            if (keepAliveTask != null) {
                pongTask = keepAliveTask.getPongTask();
                ScheduledFuture<?> future = pongTask.getFuture();
                if (log.isErrorEnabled()) {
                    log.logFatal("future=[" + future + "]");
                }
            } else {
                pongTask = null;
            }
            return pongTask;
        }
    }

    /**
     * Asks the context which handler should receive the message next; without a context the
     * message is not delivered anywhere.
     */
    private TransactionHandler getContextListener(boolean incoming, SipMessage sipMessage) {
        HandlerContext context2 = getContext();
        if (context2 == null) {
            return null;
        }
        return context2.getRouteHandler(incoming, sipMessage, this);
    }

    /**
     * Rebuilds the cached local URIs from every remaining acceptor, so the set follows acceptors
     * being added and closed.
     */
    private void resolveTargetsCache() {
        Set<InetAddress> localAddresses = TransportManager.getAllLocalAddresses();
        synchronized (this.localAddresses) {
            this.localAddresses.clear();
            for (Acceptor acceptor : getAcceptors()) {
                this.localAddresses.addAll(resolveTargets(acceptor, localAddresses));
            }
        }
    }

    /**
     * The base class closes the acceptor before the cache is rebuilt, so the closed acceptor's
     * URIs drop out.
     */
    @Override
    public void closeAcceptor(Acceptor acceptor) {
        super.closeAcceptor(acceptor);
        resolveTargetsCache();
    }

    /**
     * Base close first, then flow cleanup; removeFlow returns early for connectors that are not
     * flows.
     */
    @Override
    public void closeConnector(Connector connector) {
        super.closeConnector(connector);
        removeFlow(connector);
    }

    public String getInstanceId() {
        return config.getInstanceId();
    }

    /**
     * An explicit transport parameter wins; an unparsable one is logged and ignored. Without it,
     * sips gives 2 and sip gives 1.
     */
    protected int getTransportType(SipUri uri) {
        String transport = uri.getParameter("transport");
        if (transport != null) {
            try {
                return TransportType.parse(transport);
            } catch (HeaderParseException e) {
                log.logNotice("Unexpected transport: " + transport);
            }
        }
        if (uri.isSecure()) {
            return 2;
        }
        return 1;
    }

    protected void createScheduler() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public boolean isOutboundEnabled() {
        return config.isSipOutboundEnabled();
    }

    /**
     * Stamps the leading header with the real sender before outbound processing and dispatch.
     * received is set only when the sender's address differs from the header host, and rport is
     * filled in only when the parameter is already present.
     */
    protected void handleIncomingRequest(SipRequest sipRequest) throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("incoming request received");
        }
        String localAddress = sipRequest.getLocalAddress();
        String remoteAddress = sipRequest.getRemoteAddress();
        int remotePort = sipRequest.getRemotePort();
        RawMessage leadingHeader = sipRequest.getLeadingHeader();
        String host = leadingHeader.getHost();
        accessLog.logDebug(">>>> incoming remote=[" + remoteAddress + "] -> local=[" + localAddress + "]");
        accessLog.logDebug("\n" + sipRequest.headersToString());
        accessLog.logDebug("\n" + sipRequest.getDisplayContent());
        if (!remoteAddress.equals(host)) {
            leadingHeader.setParameter("received", remoteAddress);
        }
        if (leadingHeader.getParameter("rport") != null) {
            leadingHeader.setParameter("rport", "" + remotePort);
        }
        if (isOutboundEnabled()) {
            processOutboundRequest(sipRequest);
        }
        dispatchMessage(true, sipRequest, null);
    }

    /**
     * Traces the response, lets outbound processing start or refresh keep-alive, possibly closing
     * the flow, then dispatches it.
     */
    protected void handleIncomingResponse(SipResponse sipResponse) throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("incoming response received");
        }
        String localAddress = sipResponse.getLocalAddress();
        String remoteAddress = sipResponse.getRemoteAddress();
        accessLog.logDebug(">>>> incoming remote=[" + remoteAddress + "] -> local=[" + localAddress + "]");
        accessLog.logDebug("\n" + sipResponse.headersToString());
        accessLog.logDebug("\n" + sipResponse.getDisplayContent());
        if (isOutboundEnabled()) {
            processOutboundResponse(sipResponse);
        }
        dispatchMessage(true, null, sipResponse);
    }

    /**
     * The local URI cache is rebuilt after the acceptor is created, so getLocalAddresses includes
     * it.
     */
    public Acceptor createAcceptorTo(String localHost, int localPort, int transport) throws IOException {
        Acceptor acceptor = createAcceptor(localHost, localPort, TransportType.toName(transport));
        resolveTargetsCache();
        return acceptor;
    }

    /**
     * Opens an acceptor whose connectors come to this manager.
     */
    public Acceptor addListeningPoint(String localHost, int localPort, int transport) throws IOException {
        Acceptor acceptor = createAcceptorTo(localHost, localPort, transport);
        acceptor.setHandler(this);
        return acceptor;
    }

    /**
     * Fills in missing contact data, then sends on the connection the request arrived on when that
     * connection is open and not UDP. Otherwise, or if that send fails, the response goes to the
     * address derived from its leading header.
     */
    protected void sendResponse(SipResponse sipResponse) throws UnsupportedEncodingException, SocketException, UnknownHostException {
        Connector connector;
        if (log.isErrorEnabled()) {
            log.logFatal("outgoing response received");
        }
        if (isOutboundEnabled()) {
            prepareOutgoingResponse(sipResponse);
        } else {
            ensureResponseConnector(sipResponse);
        }
        ConnectorKey connectorKey = sipResponse.getConnection();
        Connector connector2 = getConnector(connectorKey);
        // UDP connections are never reused for responses; the response is always addressed from
        // the leading header instead.
        if (connector2 != null && !"UDP".equalsIgnoreCase(connector2.getProtocol()) && !connector2.isClosed()) {
            try {
                connector = sendOnConnector(sipResponse, connector2);
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.logWarning("Failed to send response on connection of original request. creating new connection to send the reponse", e);
                }
                connector = sendResponseToVia(sipResponse, sipResponse.getLeadingHeader());
            }
        } else {
            connector = sendResponseToVia(sipResponse, sipResponse.getLeadingHeader());
        }
        if (connector == null) {
            accessLog.logDebug("<<<< outgoing local=[" + describeLocal(connector) + "]-> remote=[" + describeRemote(connector) + "]");
        } else {
            accessLog.logDebug("<<<< outgoing " + "transport=[" + connector.getProtocol() + "]," + "local=[" + describeLocal(connector) + "]-> remote=[" + describeRemote(connector) + "]");
        }
        accessLog.logDebug("\n" + sipResponse.headersToString());
        accessLog.logDebug("\n" + sipResponse.getDisplayContent());
    }

    /**
     * clear replaces the scheduler; the shutdown that follows stops the new one too, before the
     * base class closes its connectors.
     */
    @Override
    public void closeAllConnectors() {
        clear();
        shutdownScheduler();
        super.closeAllConnectors();
    }

    /**
     * Stops the executor, swaps in a fresh scheduler to drop pending timers, closes every
     * connector and acceptor, which emits flow events through removeFlow, then empties both maps
     * in case anything is left.
     */
    public void clear() {
        if (executor != null) {
            if (log.isErrorEnabled()) {
                log.logFatal("shutdown thread pool");
            }
            executor.shutdownNow();
        }
        synchronized (this) {
            shutdownScheduler();
            createScheduler();
        }
        for (Connector connector : getConnectors()) {
            closeConnector(connector);
        }
        for (Acceptor iCloseable : getAcceptors()) {
            closeAcceptor(iCloseable);
        }
        synchronized (flowsByRegId) {
            flowsByRegId.clear();
        }
        synchronized (keepAliveTasks) {
            keepAliveTasks.clear();
        }
    }

    /**
     * Delegates with no local address and port 0, so newConnector takes the local address from the
     * config.
     */
    protected Connector createConnectorTo(String host, int port, int transport) throws SocketException, UnknownHostException {
        return newConnector(null, 0, host, port, transport);
    }

    /**
     * Single entry point for both directions: z true means the message was received, false means
     * it is to be sent. The request is checked before the response, and a call with both null does
     * nothing.
     */
    @Override
    public void send(boolean z, SipRequest sipRequest, SipResponse sipResponse) throws SipParseException, IOException {
        if (log.isErrorEnabled()) {
            log.logFatal("message processor invoked," + "incoming=[" + z + "]," + "req=[" + sipRequest + "]," + "res=[" + sipResponse + "]");
        }
        if (z) {
            if (sipRequest != null) {
                handleIncomingRequest(sipRequest);
            } else if (sipResponse != null) {
                handleIncomingResponse(sipResponse);
            }
        } else if (sipRequest != null) {
            sendRequest(sipRequest);
        } else if (sipResponse != null) {
            sendResponse(sipResponse);
        }
    }

    /**
     * Reuses a connector before opening one. Transport 1 goes through an acceptor; other
     * transports reuse an open connector to the same resolved address, port and type. Cipher
     * suites and traffic class are set on the manager before creation, with traffic class -1 when
     * asynchronous mode is off. The config's max requests per connection is passed as the last
     * creation argument.
     */
    protected Connector newConnector(String localAddress, int localPort, String remoteHost, int remotePort, int transport) throws SocketException, UnknownHostException {
        int trafficClass = -1;
        if (remotePort == -1) {
            remotePort = getDefaultPort(transport);
        }
        if (1 == transport) {
            Connector local = getLocalConnector(remoteHost, remotePort);
            if (local != null) {
                return local;
            }
        } else {
            Connector connector = findConnector(remoteHost, remotePort, transport);
            if (connector != null && !connector.isClosed()) {
                return connector;
            }
        }
        // These settings are applied only on the path that creates a new connector, never to a
        // reused one.
        String[] supportedExtensions = config.getSupportedExtensions();
        setEnabledCipherSuites(supportedExtensions);
        boolean asynchronousEnabled = config.isAsynchronousMode();
        if (asynchronousEnabled) {
            trafficClass = config.getRetransmitCount();
        }
        setTrafficClass(trafficClass);
        int maxConnectionFailureCount = config.getMaxRequestsPerConnection();
        if (localAddress == null) {
            localAddress = config.getLocalAddress();
            log.logInfo("create connector localHost: " + localAddress);
        }
        String host = localAddress;
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            if (supportedExtensions != null && supportedExtensions.length > 0) {
                for (String item : supportedExtensions) {
                    sb.append(item).append(",");
                }
            }
            log.logInfo("create connector." + "local host=[" + host + "]," + "local port=[" + localPort + "]," + "remote host=[" + remoteHost + "]," + "port=[" + remotePort + "]," + "transport=[" + TransportType.toName(transport) + "]," + "cipherSuites=[" + sb.toString() + "]," + "connectTimeout=[" + maxConnectionFailureCount + "]," + "trafficClass" + ",enabled=[" + asynchronousEnabled + "]," + "value=[" + config.getRetransmitCount() + "]");
        }
        return createConnector(host, localPort, remoteHost, remotePort, TransportType.toName(transport), maxConnectionFailureCount);
    }

    @Override
    public void setContext(HandlerContext context2) {
        context = context2;
    }

    protected SipAddress createContact(boolean secure, String host, int port, int transport) {
        return new SipAddress(buildUri(secure, host, port, transport));
    }

    public StackConfig getConfig() {
        return config;
    }

    protected ScheduledFuture<?> scheduleDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        return scheduler.schedule(runnable, delay, timeUnit);
    }

    @Override
    public HandlerContext getContext() {
        return context;
    }

    /**
     * Works out the local address to advertise for a request. With outbound on, type 1 is treated
     * as type 0 when choosing the port. The request's own target, if any, sets the type and is
     * used whenever the configured host or port is unset. Without an own target, an acceptor of
     * the type supplies the address, a wildcard bind uses the host's address, and with no acceptor
     * at all the host and the default port are used.
     */
    protected Destination resolveDestination(SipRequest sipRequest) {
        String host;
        int port;
        int type = getTransportType(sipRequest.getDestination());
        if (isOutboundEnabled() && type == 1) {
            type = 0;
        }
        String localHost2 = localHost;
        if (type == 2) {
            port = tlsPort;
        } else {
            port = udpPort;
        }
        SipUri remoteTarget = sipRequest.getOwnTarget();
        if (remoteTarget == null) {
            if (localHost2 == null || port == -1) {
                Acceptor acceptor = findTargetByTransport(type);
                if (acceptor == null) {
                    host = defaultHost(localHost2);
                    port = resolvePort(port, type);
                } else {
                    int port2 = acceptor.getPort();
                    host = acceptor.getHostAddress2();
                    if (acceptor.getLocalAddress2().isAnyLocalAddress()) {
                        host = TransportManager.getLocalHostAddress();
                    }
                    port = port2;
                }
            } else {
                host = localHost2;
            }
        } else {
            // The own target's transport replaces the type chosen above, but the port was already
            // picked from the earlier type.
            type = getTransportType(remoteTarget);
            if (localHost2 == null || port == -1) {
                host = remoteTarget.getHost();
                port = remoteTarget.getPort();
            } else {
                host = localHost2;
            }
        }
        return new Destination(host, port, type);
    }

    protected Destination resolveFlowDestination(SipRequest sipRequest, Connector connector) {
        return flowDestination(sipRequest, connector);
    }

    @Override
    public void handleEvent(SipEvent sipEvent) {
        if (log.isDebugEnabled()) {
            log.logInfo("event notified," + "event=[" + sipEvent + "]");
        }
        dispatchEvent(sipEvent);
    }

    /**
     * Advertises the flow's local address with port -1, so the built URI omits the port.
     */
    protected Destination flowDestination(SipRequest sipRequest, Connector connector) {
        String hostAddress = connector.getLocalAddress3().getHostAddress();
        int type = connector.getType();
        return new Destination(hostAddress, -1, type);
    }

    /**
     * Strips every "_dummy_" marker from header 235274253 and from the last value of header
     * 201785402, records the connection on the message, then writes it. A positive timestamp
     * delays the write by that many milliseconds while the output stream lock is held, which also
     * holds back pings and other messages on that connector. An interrupt ends the wait early, and
     * the message is still sent.
     */
    protected Connector sendOnConnector(SipMessage sipMessage, Connector connector) throws UnsupportedEncodingException {
        if (log.isErrorEnabled()) {
            log.logFatal("sending message," + "msg=[" + sipMessage + "]," + "local=[" + describeLocal(connector) + "]," + "remote=[" + describeRemote(connector) + "]");
        }
        HeaderValue[] values = sipMessage.getHeaders(235274253);
        if (values != null) {
            for (HeaderValue headerValue : values) {
                ((DelegatingHeader) headerValue).getDelegate().removeParameter("_dummy_");
            }
        }
        HeaderValue[] values2 = sipMessage.getHeaders(201785402);
        if (values2 != null && values2.length > 0) {
            ((DelegatingHeader) values2[values2.length - 1]).getDelegate().removeParameter("_dummy_");
        }
        sipMessage.setConnection(connector.getId());
        synchronized (connector.getOutputStream()) {
            long timestamp = sipMessage.getTimestamp();
            if (timestamp > 0) {
                if (log.isErrorEnabled()) {
                    log.logFatal("wait " + timestamp + " ms before sending msg=[" + sipMessage + "]");
                }
                try {
                    Thread.sleep(timestamp);
                } catch (InterruptedException e) {
                }
            }
            sipMessage.writeTo(connector.getOutputStream());
        }
        return connector;
    }

    /**
     * Newly announced connectors get the configured traffic class in asynchronous mode; a failure
     * there is only logged.
     */
    @Override
    public void onConnector(Connector connector) {
        super.onConnector(connector);
        if (config.isAsynchronousMode()) {
            try {
                connector.setTrafficClass2(config.getRetransmitCount());
            } catch (SocketException e) {
                log.logError("Failed to set traffic class", e);
            }
        }
    }

    /**
     * Picks the response's target from the leading header. maddr is used only for transport 1,
     * received is used only when no local host is configured, and otherwise the header host is
     * used. A numeric rport replaces the port, and an unparsable rport is logged and ignored.
     * Example: host H, port 5060, received=R, rport=40000, with no local host configured, sends to
     * R:40000.
     */
    protected Connector sendResponseToVia(SipResponse sipResponse, RawMessage rawMessage) throws UnsupportedEncodingException, SocketException, UnknownHostException {
        String remoteAddress;
        String remoteAddress2 = rawMessage.getHost();
        int remotePort = rawMessage.getPort();
        int transportType = rawMessage.getTransportType();
        String maddr = rawMessage.getParameter("maddr");
        String received = rawMessage.getParameter("received");
        String rport = rawMessage.getParameter("rport");
        if (1 == transportType && maddr != null) {
            remoteAddress = maddr;
        } else if (received == null || localHost != null) {
            remoteAddress = remoteAddress2;
        } else {
            remoteAddress = received;
        }
        if (rport != null) {
            try {
                remotePort = Integer.parseInt(rport);
            } catch (Exception e) {
                log.logNotice("rport has an illegal value");
            }
        }
        return sendOnConnector(sipResponse, createConnectorTo(remoteAddress, remotePort, transportType));
    }

    /**
     * Passes the event to the next handler chosen by the context, if there is a context and a next
     * handler.
     */
    void dispatchEvent(SipEvent sipEvent) {
        HandlerContext context2 = getContext();
        if (context2 != null) {
            TransactionHandler nextHandler = context2.getNextHandler(sipEvent, this);
            if (nextHandler != null) {
                nextHandler.handleEvent(sipEvent);
            }
        }
    }

    /**
     * The chosen handler is recorded on the message before delivery, so replies to it go back
     * through that handler.
     */
    void dispatchMessage(boolean z, SipRequest sipRequest, SipResponse sipResponse) throws SipParseException, IOException {
        if (sipRequest != null) {
            TransactionHandler dispatcher = getContextListener(z, sipRequest);
            if (dispatcher != null) {
                sipRequest.setProcessor(dispatcher);
                dispatcher.send(z, sipRequest, null);
            }
        } else if (sipResponse != null) {
            TransactionHandler dispatcher2 = getContextListener(z, sipResponse);
            if (dispatcher2 != null) {
                sipResponse.setProcessor(dispatcher2);
                dispatcher2.send(z, null, sipResponse);
            }
        }
    }

    /**
     * Setting a host or port to null or -1 returns that value to automatic selection.
     */
    public void setLocalAddress(String str, int i, int i2) {
        localHost = str;
        udpPort = i;
        tlsPort = i2;
    }

    /**
     * Ignored when the connection is missing or closed. A null host or a port of zero or less
     * keeps the previous target's value: for example, a previous target (H, 5060) and a call with
     * (null, 0) give (H, 5060) with the connector's type.
     */
    public void registerFlow(ConnectorKey connectorKey, String host, int i) {
        Connector connector = getConnector(connectorKey);
        if (connector != null && !connector.isClosed()) {
            registeredConnector = connector;
            Destination target = registeredTarget;
            if (target != null) {
                if (i <= 0) {
                    i = target.getPort();
                }
                if (host == null) {
                    host = target.getHost();
                }
            }
            registeredTarget = new Destination(host, i, connector.getType());
        }
    }

    public void setCallback(SessionListener sessionListener) {
        callback = sessionListener;
    }

    /**
     * Fills in values marked "_dummy_". The leading header gets the second destination's host and
     * port but the given transport code, which can differ, as in the transport-1 retry. For the
     * five methods listed, header 235274253 values get the first destination; when the header is
     * missing, a marked value is created from it. The last value of header 201785402 gets the
     * second destination.
     */
    protected void applyRouting(SipRequest sipRequest, Destination destination, Destination destination2, int initialTransportType) {
        String host = destination2.getHost();
        int port = destination2.getPort();
        String transportName = TransportType.toName(destination2.getTransport()).toLowerCase();
        RawMessage leading = sipRequest.getLeadingHeader();
        // headers marked with "_dummy_" are filled with the actual transport address
        if (leading.getParameter("_dummy_") != null) {
            leading.setHost(host);
            leading.setPort(port);
            leading.setTransportType(initialTransportType);
            leading.removeParameter("_dummy_");
        }
        if (sipRequest.isRegister() || sipRequest.isInvite() || sipRequest.isUpdate() || sipRequest.isSubscribe() || sipRequest.isRefer()) {
            String host2 = destination.getHost();
            int port2 = destination.getPort();
            int transport = destination.getTransport();
            String transportName2 = TransportType.toName(transport).toLowerCase();
            HeaderValue[] headers = sipRequest.getHeaders(235274253);
            // The newly created value keeps its marker only until sendOnConnector strips it.
            if (headers == null) {
                SipAddress contact = createContact(sipRequest.getDestination().isSecure(), host2, port2, transport);
                contact.setParameter("_dummy_", "");
                sipRequest.putHeaderValue(235274253, new DelegatingHeader(contact));
            } else {
                for (int i = 0; i < headers.length; i++) {
                    DelegatingHeader delegatingHeader = (DelegatingHeader) headers[i];
                    if (delegatingHeader.getDelegate().getParameter("_dummy_") != null) {
                        setUriTarget(delegatingHeader.getDelegate().getUri(), host2, port2, transportName2);
                    }
                }
            }
        }
        HeaderValue[] headers2 = sipRequest.getHeaders(201785402);
        if (headers2 != null && headers2.length > 0) {
            DelegatingHeader delegatingHeader2 = (DelegatingHeader) headers2[headers2.length - 1];
            if (delegatingHeader2.getDelegate().getParameter("_dummy_") != null) {
                setUriTarget(delegatingHeader2.getDelegate().getUri(), host, port, transportName);
            }
        }
    }

    /**
     * Resolves the host through DNS and compares the textual address, so a name and its IP address
     * match the same connector. Port -1 becomes the transport's default. An unresolvable host
     * gives null, and the caller then creates a new connector.
     */
    protected Connector findConnector(String host, int port, int transport) {
        try {
            String address = InetAddress.getByName(host).getHostAddress();
            if (port == -1) {
                port = getDefaultPort(transport);
            }
            for (Connector connector : getConnectors()) {
                InetAddress remoteAddress2 = connector.getRemoteAddress();
                if (remoteAddress2 != null && remoteAddress2.getHostAddress().equals(address) && connector.getRemotePort() == port && connector.getType() == transport) {
                    return connector;
                }
            }
            return null;
        } catch (UnknownHostException e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to get connector", e);
            }
            return null;
        }
    }

    /**
     * Non-outbound counterpart of prepareOutgoingResponse. When the needsRegIdFix rule holds, or
     * the first value of header 235274253 has no URI, it builds a non-secure contact from the
     * configured host and port. Any that are unset come from the leading header's transport
     * acceptor, or from the host's address and the default port.
     */
    protected void ensureResponseConnector(SipResponse sipResponse) {
        boolean z = false;
        DelegatingHeader delegatingHeader = (DelegatingHeader) sipResponse.getFirstHeader(235274253);
        if (delegatingHeader != null && delegatingHeader.getDelegate().getUri() == null) {
            z = true;
        }
        if (needsRegIdFix(sipResponse) || z) {
            int transport = sipResponse.getLeadingHeader().getTransportType();
            String str = localHost;
            int i = transport == 2 ? tlsPort : udpPort;
            if (str == null || i == -1) {
                Acceptor acceptor = findTargetByTransport(transport);
                if (acceptor == null) {
                    String host = defaultHost(str);
                    i = resolvePort(i, transport);
                    str = host;
                } else {
                    i = acceptor.getPort();
                    String host2 = acceptor.getHostAddress2();
                    if (acceptor.getLocalAddress2().isAnyLocalAddress()) {
                        host2 = TransportManager.getLocalHostAddress();
                    }
                    str = host2;
                }
            }
            SipAddress contact = createContact(false, str, i, transport);
            // An existing value without a URI keeps its other parameters and only receives the
            // URI; otherwise a new value is added.
            if (z) {
                delegatingHeader.getDelegate().setUri(contact.getUri());
            } else {
                sipResponse.putHeaderValue(235274253, new DelegatingHeader(contact));
            }
        }
    }

    protected String defaultHost(String host) {
        return host == null ? TransportManager.getLocalHostAddress() : host;
    }

    /**
     * Narrows the base lookup so a closed connector looks absent; every caller then treats it like
     * a missing one.
     */
    @Override
    public Connector getConnector(ConnectorKey connectorKey) {
        Connector connector = null;
        if (connectorKey != null) {
            connector = super.getConnector(connectorKey);
            if (connector == null || connector.isClosed()) {
                connector = null;
            }
        }
        return connector;
    }

    protected int resolvePort(int port, int transport) {
        return port == -1 ? getDefaultPort(transport) : port;
    }

    /**
     * Outbound counterpart of ensureResponseConnector. The contact is derived from the connection
     * the request arrived on, and a missing or closed connection throws IOException unchecked. On
     * the registered connector, registeredTarget's host and transport code are used. The port is
     * always -1, and the URI is secure only when the To URI is sips.
     */
    protected void prepareOutgoingResponse(SipResponse sipResponse) {
        try {
            boolean z = false;
            DelegatingHeader delegatingHeader = (DelegatingHeader) sipResponse.getFirstHeader(235274253);
            if (delegatingHeader != null && delegatingHeader.getDelegate().getUri() == null) {
                z = true;
            }
            if (needsRegIdFix(sipResponse) || z) {
                Connector connector = getConnector(sipResponse.getConnection());
                if (connector == null) {
                    throw new IOException("No connector exists," + "ConnectorId=[" + sipResponse.getConnection() + "]");
                }
                String str = null;
                int i = -1;
                if (connector == registeredConnector) {
                    str = registeredTarget.getHost();
                    i = registeredTarget.getTransport();
                } else {
                    String str2 = localHost;
                    if (str2 == null) {
                        str2 = connector.getLocalAddress3().getHostAddress();
                    }
                    str = str2;
                    i = connector.getType();
                }
                String str3 = str;
                AudioRoute uri = sipResponse.getTo().getUri();
                SipAddress contact = createContact(uri.isSipUri() && ((SipUri) uri).isSecure(), str3, -1, i);
                if (z) {
                    delegatingHeader.getDelegate().setUri(contact.getUri());
                } else {
                    sipResponse.putHeaderValue(235274253, new DelegatingHeader(contact));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected void shutdownScheduler() {
        scheduler.shutdownNow();
    }

    /**
     * Created once and shared, so every StreamParser feeds the same MessageListener and
     * ConnectionClosedHandler.
     */
    @Override
    protected HandlerFactory createSettings() {
        if (factory == null) {
            this.listener = new MessageListener();
            this.connectionClosedHandler = new ConnectionClosedHandler();
            factory = new ProcessorFactory(this.listener, this.connectionClosedHandler);
        }
        return factory;
    }

    /**
     * Copy taken under the lock; changes to the returned set do not touch the cache.
     */
    public Set<SipUri> getLocalAddresses() {
        Set<SipUri> clone;
        synchronized (localAddresses) {
            clone = (Set<SipUri>) localAddresses.clone();
        }
        return clone;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets any throwable through undeclared. Callers write throw
        // sneakyThrow(t) so the compiler sees the branch end; no value is ever returned.
        throw (T) t;
    }

    /**
     * Host, port and transport code for a Contact or Via target; port -1 means the URI omits the
     * port.
     */
    public static class Destination {
        private String host;
        private int port;
        private int transport;

        public Destination(String str, int i, int i2) {
            host = str;
            port = i;
            transport = i2;
        }

        private String getHost() {
            return host;
        }

        private int getPort() {
            return port;
        }

        private int getTransport() {
            return transport;
        }
    }

    /**
     * Pool built from the config: max retries as the core size, max threads as the maximum size,
     * and dialog timeout as the idle keep-alive in seconds. Tasks it rejects are silently dropped
     * by DiscardHandler.
     */
    private class SipExecutor extends ThreadPoolExecutor {
        private SipExecutor(int corePoolSize, int maxPoolSize, int queueCapacity, long keepAliveTime) {
            // With a bounded queue, extra threads beyond the core size start only once the queue
            // is full.
            super(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue(queueCapacity), new DiscardHandler());
            if (SipOutboundManager.log.isDebugEnabled()) {
                SipOutboundManager.log.logInfo("thread pool created,size=[" + corePoolSize + "]," + "maxSize=[" + maxPoolSize + "]," + "maxLength=[" + queueCapacity + "]");
            }
        }

        private SipExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime) {
            super(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue(), new DiscardHandler());
            if (SipOutboundManager.log.isDebugEnabled()) {
                SipOutboundManager.log.logInfo("thread pool created,size=[" + corePoolSize + "]," + "maxSize=[" + maxPoolSize + "]," + "maxLength=[-1]");
            }
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable th) {
            super.afterExecute(runnable, th);
            if (SipOutboundManager.log.isErrorEnabled()) {
                SipOutboundManager.log.logFatal("sip executor terminated");
            }
        }
    }

    /**
     * One ping on a flow, run by the scheduler once per scheduling. Each task owns the pong timer
     * for its ping, and handleCrlf reschedules the same object after a pong.
     */
    private class KeepAliveTask extends FlowTimerTask {
        private long lastPingTime;
        private PongTimeoutTask pongTask;

        private KeepAliveTask(Connector connector) {
            super(connector);
            this.pongTask = new PongTimeoutTask(connector, this);
        }

        private long getLastPingTime() {
            return lastPingTime;
        }

        private PongTimeoutTask getPongTask() {
            return pongTask;
        }

        @Override
        public void run() {
            try {
                notifyKeepAliveStart();
                synchronized (keepAliveTasks) {
                    // A ping cancelled through future.cancel(true) while waiting for the lock sees
                    // the interrupt and sends nothing.
                    if (Thread.currentThread().isInterrupted()) {
                        SipOutboundManager.log.logDebug("Abort to send keep alive message on interrupted");
                    } else {
                        // Recorded before sending, so handleCrlf can measure the round trip from
                        // the moment of sending.
                        lastPingTime = System.currentTimeMillis();
                        sendPing(getConnector());
                        // The pong timer starts only when a positive timeout is configured.
                        int maxFlows = getMaxFlows();
                        if (maxFlows > 0) {
                            scheduleTask(pongTask, maxFlows);
                        }
                    }
                }
            } catch (Throwable th) {
                // Any failure, including an unchecked one, is logged and reported, then the flow's
                // connector is closed, which removes the flow.
                try {
                    SipOutboundManager.log.logCritical("Failed to send keep alive message,flow=[" + getConnector().getId().getKey() + "]", th);
                    notifyFlowFailed();
                } finally {
                    notifyKeepAliveEnd();
                }
                closeConnector(getConnector());
                return;
            }
            notifyKeepAliveEnd();
        }
    }

    /**
     * Expiry check for one ping: if the pong has not cancelled this timer, the flow is treated as
     * dead and its connector is closed.
     */
    private class PongTimeoutTask extends FlowTimerTask {
        private KeepAliveTask keepAliveTask;

        private PongTimeoutTask(Connector connector, KeepAliveTask keepAliveTask2) {
            super(connector);
            keepAliveTask = keepAliveTask2;
        }

        private KeepAliveTask getKeepAliveTask() {
            return keepAliveTask;
        }

        @Override
        public void run() {
            try {
                notifyPongTimerStart();
                synchronized (keepAliveTasks) {
                    Future<?> future = keepAliveTask.getFuture();
                    // A ping that is still pending and not cancelled means a new interval is
                    // running, so the expiry is stale and ignored; the early return skips the
                    // disconnect.
                    if (future != null && !future.isDone()) {
                        if (!future.isCancelled()) {
                            if (SipOutboundManager.log.isDebugEnabled()) {
                                SipOutboundManager.log.logInfo("ignore sip outbound pong timer expiration. keep alive timer is alive");
                                return;
                            }
                            return;
                        }
                    }
                    SipOutboundManager.log.logNotice("pong timer expired, flow=[" + getConnector().getId() + "]");
                    notifyFlowStopped();
                }
            } finally {
                notifyPongTimerEnd();
            }
            // Closing runs on a new thread, outside the keepAliveTasks lock and off the scheduler
            // thread, since closing goes on to removeFlow and its events.
            new Thread(new DisconnectTask(getConnector())).start();
        }
    }

    /**
     * Base for both timers: the connector they act on plus the future of their latest scheduling,
     * which scheduleTask replaces.
     */
    private abstract class FlowTimerTask implements Runnable {
        private ScheduledFuture<?> future;
        private Connector connector;

        protected FlowTimerTask(Connector connector2) {
            connector = connector2;
        }

        private void assignFuture(ScheduledFuture<?> scheduledFuture) {
            future = scheduledFuture;
        }

        protected Connector getConnector() {
            return connector;
        }

        ScheduledFuture<?> getFuture() {
            return future;
        }
    }

    /**
     * Gives every connection its own StreamParser, so parser state is never shared between
     * connections.
     */
    private class ProcessorFactory implements HandlerFactory {
        private MessageHandler listener;
        private ConnectionClosedHandler closedHandler;

        private ProcessorFactory(MessageHandler messageHandler, ConnectionClosedHandler connectionClosedHandler) {
            listener = messageHandler;
            closedHandler = connectionClosedHandler;
        }

        @Override
        public ConnectionHandler createHandler() {
            return new StreamParser(listener, closedHandler);
        }
    }

    /**
     * Binds each parsed message to its connection and source endpoints and to this manager as its
     * processor, then sorts it: requests and responses go through send, and anything else is
     * handled as a CRLF pong.
     */
    private class MessageListener implements MessageHandler {
        private MessageListener() {
        }

        @Override
        public void handle(Connector connector, SipMessage sipMessage) {
            if (log.isVerboseEnabled()) {
                if (sipMessage.isRequest()) {
                    log.logDebug("SIP request received,method=[" + SipMethod.methodName(sipMessage.getMessageType()) + "]");
                } else if (!sipMessage.isResponse()) {
                    log.logDebug("pong received");
                } else {
                    log.logDebug("SIP response received,method=[" + SipMethod.methodName(sipMessage.getMessageType()) + "]");
                }
            }
            sipMessage.setConnection(connector.getId());
            // Local and remote endpoints are copied onto the message, so later handlers do not
            // need the connector.
            sipMessage.setSourceInfo(connector.getLocalAddress3().getHostAddress(), connector.getLocalPort2(), connector.getRemoteAddress().getHostAddress(), connector.getRemotePort());
            sipMessage.setProcessor(SipOutboundManager.this);
            try {
                if (sipMessage.isRequest()) {
                    send(true, (SipRequest) sipMessage, null);
                } else if (sipMessage.isResponse()) {
                    send(true, null, (SipResponse) sipMessage);
                } else {
                    handleCrlf((CrlfBody) sipMessage);
                }
            } catch (SipParseException | IOException e) {
                log.logError("Failed to process message", e);
            }
        }
    }

    /**
     * Called from StreamParser when its read loop ends, so a flow is removed even when the far end
     * closes the connection first.
     */
    private class ConnectionClosedHandler {
        private ConnectionClosedHandler() {
        }

        public void onConnectionClosed(Connector connector) {
            if (SipOutboundManager.log.isDebugEnabled()) {
                SipOutboundManager.log.logInfo("connection closed, connectorId=[" + connector.getId() + "]");
            }
            SipOutboundManager.this.removeFlow(connector);
        }
    }

    /**
     * Closes one connector when run; PongTimeoutTask starts it on its own thread.
     */
    private class DisconnectTask implements Runnable {
        private Connector connector;

        private DisconnectTask(Connector connector2) {
            connector = connector2;
        }

        @Override
        public void run() {
            closeConnector(connector);
        }
    }

    /**
     * Reads one connection until it fails, passing parsed messages to the listener and, on exit,
     * the closed connection to the closed handler.
     */
    private class StreamParser implements ConnectionHandler {
        private SipMessageParser parser;
        private MessageHandler listener;
        private ConnectionClosedHandler closedHandler;

        private StreamParser(MessageHandler messageHandler, ConnectionClosedHandler connectionClosedHandler) {
            parser = new SipMessageParser();
            if (messageHandler == null) {
                throw new IllegalArgumentException("listener is null");
            }
            listener = messageHandler;
            closedHandler = connectionClosedHandler;
        }

        private boolean isOutboundDisabled() {
            return !isOutboundEnabled();
        }

        /**
         * Connections other than "udp" are parsed in TCP mode. With outbound on, every message,
         * including CRLF bodies, goes to the listener. With outbound off, the listener sees only
         * requests and responses, and CRLF bodies are answered here. The loop ends only through an
         * exception: socket and end-of-stream errors are rethrown, while parse errors are logged
         * and reading goes on.
         */
        private void parseLoop(Connector connector) throws IOException {
            boolean isTcpConnection = false;
            if (!"udp".equals(connector.getProtocol())) {
                isTcpConnection = true;
            }
            InputStream inputStream = connector.getInputStream();
            OutputStream outputStream = connector.getOutputStream();
            // every second CRLF keep-alive is answered with a CRLF
            boolean crlfPrevious = false;
            while (true) {
                try {
                    SipMessage parse = parser.parse(isTcpConnection, inputStream, outputStream);
                    // A null parse result resets the CRLF pairing, so only two CRLF bodies in a
                    // row get an answer.
                    if (parse == null) {
                        if (log.isDebugEnabled()) {
                            log.logInfo("No SIP message found");
                        }
                        crlfPrevious = false;
                    } else if (!isOutboundDisabled()) {
                        listener.handle(connector, parse);
                    } else if (parse.isRequest() || parse.isResponse()) {
                        crlfPrevious = false;
                        listener.handle(connector, parse);
                    } else if (crlfPrevious) {
                        crlfPrevious = false;
                        if (log.isErrorEnabled()) {
                            log.logFatal("CRLFCRLF received, sending CRLF");
                        }
                        outputStream.write(SipOutboundManager.CRLF);
                        outputStream.flush();
                    } else {
                        crlfPrevious = true;
                    }
                } catch (SocketException e) {
                    log.logError("got SocketException", e);
                    throw e;
                } catch (EOFException e2) {
                    log.logNotice("got EOFException. istream.read() returns -1");
                    throw e2;
                } catch (HeaderParseException e3) {
                    log.logError("got MessageParseException while parsing SIP message", e3);
                }
            }
        }

        /**
         * The finally block reports the closed connection however the loop ends, including through
         * an unchecked exception.
         */
        @Override
        public void handle(Connector connector) throws IOException {
            if (log.isErrorEnabled()) {
                log.logFatal("sip message parser executed");
            }
            try {
                parseLoop(connector);
            } finally {
                closedHandler.onConnectionClosed(connector);
            }
        }
    }

    /**
     * Rejected tasks are dropped without an exception or a log entry.
     */
    private class DiscardHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        }
    }
}
