/*
 * Finds the enabler for a request by taking the first session config from getSessions(true) whose
 * endpoint contains the request's message type, and returns that config's key. It returns null
 * when nothing matches or listing fails with IOException; setSessionManager must be called first.
 */
package app.bridge;

import app.log2.LogSink;
import logging.LoggerFactory;

import java.io.IOException;
import java.util.Set;

import sip.core.SipRequest;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;

/**
 * default enabler resolver.
 * find enabler that has endpoint which is able to handle the message type of the request.
 */
public class DefaultEnablerResolver implements EnablerResolver {

    private static final LogSink logger = LoggerFactory.getLogger(DefaultEnablerResolver.class);

    private SessionManager2 sessionManager;

    @Override
    public void setSessionManager(SessionManager2 manager) {
        this.sessionManager = manager;
    }

    @Override
    public String findEnablerId(SipRequest request) {
        try {
            Set<SessionConfig> infos = sessionManager.getSessions(true);
            int messageType = request.getMessageType();
            // When several configs match, the set's iteration order decides which one wins.
            for (SessionConfig info : infos) {
                if (info.getEndpoint().containsCode(messageType)) {
                    return info.getKey();
                }
            }
        } catch (IOException e) {
            logger.logError("failed to get enabler list", e);
        }
        return null;
    }

}
