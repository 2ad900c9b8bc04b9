/*
 * Installs the bridge in the IMS framework as an enabler and carries messages sent by enablers
 * onto the master SIP stack. The constructor first installs a BridgeListener as the framework
 * callback. It then creates the single BridgeManager that handles incoming traffic, takes the
 * session manager from the framework config, and picks an EnablerResolver by reflection, falling
 * back to DefaultEnablerResolver. BridgeListener forwards notices, relays enabler requests and
 * responses through dispatchMessage, and posts a re-registration notice when the enabler list
 * changes. Each lifecycle method posts a ModeMessage to the framework and then steps the state
 * through fixed codes.
 */
package app.bridge;

import app.log2.LogSink;
import logging.LoggerFactory;

import ims.info.AbstractInfoProvider;
import ims.info.ChallengeRequest;
import ims.info.ImsFramework;

import java.io.IOException;

import sip.core.CompositeKey;
import sip.core.SipEvent;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.SipSession;

import app.register.ActivationState;
import sip.core2.CodeTable;
import sip.core2.DialogMessage;
import sip.core2.ModeMessage;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;
import sip.core2.SessionMessage;
import sip.core2.TransactionUser;

public class FrameworkBridge extends CodeTable implements SessionManager2.SessionCallback {

private static final LogSink logger = LoggerFactory.getLogger(FrameworkBridge.class);
/**
 * Set once in the constructor and given the same session manager as the bridge.
 */
private EnablerResolver resolver;


/**
 * install Framework Bridge into Framework.
 * @param framework IMS Framework
 * @return Framework Bridge
 */
public static FrameworkBridge install(ImsFramework framework) {
    logger.logInfo("install");
    FrameworkBridge bridge = new FrameworkBridge(framework);
    // The bridge is fully built, resolver included, before the framework sees it.
    framework.addEnabler(bridge);
    return bridge;
}

private ImsFramework.SipStack sessionFactory;
private SessionManager2 enablerManager;
private BridgeManager manager;
/**
 * A one-element array holding manager, returned as is by getHandlers.
 */
private TransactionUser[] bridgeManagers;

/**
 * constructor.
 * @param framework Framework
 */
public FrameworkBridge(ImsFramework framework) {
    super("framework.bridge", framework, null);
    // The callback is set before manager is assigned on the next line; the null checks on manager
    // in BridgeListener cover callbacks arriving in between.
    framework.setCallback(new BridgeListener(framework));
    this.manager = new BridgeManager(this);
    this.bridgeManagers = new TransactionUser[1];
    this.bridgeManagers[0] = this.manager;
    enablerManager = framework.getConfig();
    enablerManager.addListener(this);
    sessionFactory = framework.getSipStack();

    // try to load the resolver implementation.
    try {
        // Any failure to find, build or cast the class, all caught as Exception, falls back to
        // DefaultEnablerResolver.
        Class<?> resolverClass = Class.forName(
            "com.altaria.ims.framework.bridge.BridgeEnablerResolverImpl");
        this.resolver = (EnablerResolver) resolverClass
                .getDeclaredConstructor().newInstance();
        logger.logInfo("load resolver class");
    } catch (Exception ex) {
        logger.logInfo("failed to load resolver class. use default resolver.");
        this.resolver = new DefaultEnablerResolver();
    }
    resolver.setSessionManager(enablerManager);
}

private class BridgeListener extends AbstractInfoProvider {

    public BridgeListener(ImsFramework service) {
        super(service);
    }
 
    @Override
    public void onNotice(sip.core2.SipMessage msg) {
        logger.logInfo("onNotice: notice=[" + msg + "]");

        // For type 8 notices, the dialog state goes to every enabler listener through
        // BridgeManager and the notice is forwarded; any other type goes to dispatchNotice with
        // false.
        if (msg.getMessageType() == 8) {

            if (manager != null) {
                manager.broadcastStatus(((DialogMessage)msg).getState());
            }

            service.forwardEvent(msg);

        } else {
            service.dispatchNotice(msg, false);
        }
    }

    @Override
    public void onSipMessage(String enablerId, SipMessage msg) {
        logger.logInfo("onSipMessage: sender=[" + enablerId + "], msg=[" + msg + "]");
        if (manager != null) {
            manager.logSipMessage(msg);
        }
        try {
            dispatchMessage(enablerId, msg);
        } catch (IOException e) {
            // On an IOException, the message is wrapped as a NETWORK_IO error event.
            // manager.dispatchEvent then also posts it as a ResultEvent notice.
            logger.logCritical("onSipMessage: failed to dispatch SIP message", e);
            SipEvent event = null;
            if (msg.isRequest()) {
                event = new SipEvent(SipEvent.EventType.Error,
                        SipEvent.ErrorSubType.NETWORK_IO, (SipRequest) msg, null);
            } else if (msg.isResponse()) {
                event = new SipEvent(SipEvent.EventType.Error,
                        SipEvent.ErrorSubType.NETWORK_IO, null, (SipResponse) msg);
            }
            if (event != null) {
                manager.dispatchEvent(event);
            }
        }
    }

    @Override
    public void onEnablerUpdate(SessionConfig info) {
        try {
            // removeSession returning true counts as a new enabler. The framework's info is
            // refreshed, and a ModeMessage with code 100 goes to "framework.core" only if that
            // refresh reports true.
            if (enablerManager.removeSession(info)) {
                // send Re-REGISTER if the enabler is new one.
                if (service.refreshEnablerInfo()) {
                    logger.logDebug("send Re-REGISTER on update enabler list");
                    ModeMessage msg = new ModeMessage("framework.bridge", 
                            "framework.core", 100);
                    service.onNotice(msg);
                }
            } else {
                logger.logInfo("known enablerId=[" + info.getKey()
                        + "]. skip sending Re-REGISTER");
            }
        } catch (IOException e) {
            logger.logCritical("onEnablerUpdate: failed to update enabler info", e);
        }
    }

    @Override
    public void onEnablerDeleted(String enablerId) {
        try {
            // Only a deleted id the manager still contains leads to a refresh and re-registration
            // notice.
            if (enablerManager.contains(enablerId)) {
                if (service.refreshEnablerInfo()) {
                    logger.logDebug("send Re-REGISTER on enabler deleted");
                    ModeMessage msg = new ModeMessage("framework.bridge", 
                            "framework.core", 100);
                    service.onNotice(msg);
                }
            }
        } catch (IOException e) {
            logger.logCritical("onEnablerDeleted: failed to notify enabler info", e);
        }
    }
 
}   // End of BridgeListener

private void dispatchMessage(String enablerId, SipMessage message) throws IOException {
    if (message.isRequest()) {
        handleInvite(enablerId, (SipRequest)message);
    } else {
        handleResponse(enablerId, (SipResponse)message);
    }
}

private void handleInvite(String enablerId, SipRequest request) throws IOException {
    // Every request from an enabler takes this path, not only INVITE. When no server session
    // exists, a CANCEL is dropped. Otherwise a forked session is created, with manager as its
    // listener and tagged with the enabler id, so its responses route back through routeMessage.
    ChallengeRequest mSession = sessionFactory.createServerSession(request);
    if (mSession == null) {
        if (request.isCancel()) {
            logger.logDebug("No session for being canceled INVITE, req=[" + request + "]");
            return;
        }
        mSession = sessionFactory.createForkedSession(request);
        mSession.setListener(manager);
        mSession.setAttribute("sattr.enabler-id", enablerId);
    } else {
        long cseq = request.getCseq();
        // This keeps the session's CSeq above the request's. For example, session 5 and request 5
        // set the session to 6; session 7 and request 5 leave it unchanged.
        if (mSession.getCseq() <= cseq) {
            mSession.setCseq(cseq + 1);
        }
    }
    request.setTransaction(mSession);
    request.setProcessor(sessionFactory.getConnections());
    request.send();
}

private void handleResponse(String enablerId, SipResponse response)
        throws IOException {
    // A response for a transaction the stack does not know is dropped silently, apart from a debug
    // log.
    if (!sessionFactory.isTransactionKnown(response)) {
        logger.logDebug("No server transaction for received slave response,"
                + "response=[" + response + "]");
        return;
    }
    ChallengeRequest mSession = (ChallengeRequest)response.getRequest()
            .getTransaction();
    if (mSession == null) {
        logger.logDebug("No session for received slave response,"
                + "response=[" + response + "]");
        return;
    }
    response.setTransaction(mSession);
    // The response goes back over the connection of the request it answers.
    response.setConnection(response.getRequest().getConnection());
    response.setProcessor(sessionFactory.getConnections());
    response.send();
}

@Override
public void start() {
    ModeMessage msg = new ModeMessage(
            "framework.bridge", null, 0);
    getFramework().onNotice(msg);
    // Start posts mode 0 and then moves the state through 200 and then 300.
    changeState(200);
    changeState(300);
}

@Override
public void stopWithTimeout(long tmask) {
    ModeMessage msg = new ModeMessage(
            "framework.bridge", null, 1, tmask);
    getFramework().onNotice(msg);
    changeState(400);
    changeState(0);
}

@Override
public void startRegister() {
}

/**
 * get enabler info for the enabler id.
 * @param enablerId enabler id
 * @return enabler info
 */
protected SessionConfig findEnablerInfo(String enablerId) throws IOException {
    return enablerManager.findSession(enablerId);
}

/**
 * get UE enabler info manager.
 * @return UE enabler info manager.
 */
protected SessionManager2 getEnablerManager() {
    return enablerManager;
}

/**
 * get enabler resolver.
 * @return enabler resolver.
 */
protected EnablerResolver getResolver() {
    return resolver;
}

/**
 * start a pending request on a new thread.
 * @param branch the branch of the pending request.
 */
public void startPendingRequest(final String branch) {
    if (logger.isDebugEnabled()) {
        logger.logInfo("onStartPendingRequest: branch=[" + branch + "]");
    }
    // Each call starts a new thread, so BridgeManager.startPendingRequest runs alongside other
    // traffic and relies on its map lock.
    new Thread() {
        @Override
        public void run() {
            manager.startPendingRequest(branch);
        }
    }.start();
}

@Override
public void onSession(SessionConfig info) {
    logger.logDebug("onEnablerInfoChanged: info=[" + info + "]");
}


@Override
protected String getStateName(int state) {
    return ActivationState.stateName(state);
}

@Override
public SessionConfig createInfo() {
    return new SessionConfig("framework.bridge");
}

@Override
public TransactionUser[] getHandlers() {
    return this.bridgeManagers;
}

public String getAddress() {
    return enablerManager.getAddress();
}

@Override
public void quickStop() {
    ModeMessage msg = new ModeMessage(
            "framework.bridge", null, 3);
    getFramework().onNotice(msg);
    changeState(0);
}

@Override
public void onReceiveNotice(sip.core2.SipMessage msg) {
    // Only type 5 notices with code 1 act: they terminate the master session found by the notice's
    // key. Every other notice is just logged when debug is on.
    if (msg.getMessageType() == 5) {
        SessionMessage notice = (SessionMessage)msg;
        if (notice.getCode() == 1) {
            if (logger.isDebugEnabled()) {
                logger.logInfo("onReceiveNotice: session deleted. notice=[" + msg + "]");
            }
            CompositeKey key = notice.getSession();
            SipSession session = sessionFactory.createTransaction(key);
            if (session == null) {
                logger.logNotice("onReceiveNotice: master session not found. sessionId=[" + key + "]");
            } else {
                session.terminate();
            }
            return;
        }
        if (!logger.isDebugEnabled()) {
            return;
        }
    } else if (!logger.isDebugEnabled()) {
        return;
    }
    logger.logInfo("onReceiveNotice: ignore notice=[" + msg + "]");
}

@Override
public void halt() {
    ModeMessage msg = new ModeMessage(
            "framework.bridge", null, 2);
    getFramework().onNotice(msg);
    changeState(0);
}

@Override
public void recover() {
    // Recovery moves the state through 500 and then 300.
    changeState(500);
    changeState(300);
}

}
