package sip.core;

import java.io.IOException;
import java.io.Writer;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import sip.CSeq;
import sip.ContentLength;
import sip.DelegatingHeader;
import sip.HeaderField;
import sip.HeaderValue;

/**
 * A SIP request: method, Request-URI and headers. Requests built by a session carry the session;
 * parsed ones get it from the transaction layer.
 */
public class SipRequest extends SipMessage {

    private int method;
    private AudioRoute requestUri;
    private SipUri destination;
    private SipUri ownTarget;
    private TransactionLayer transactionLayer;
    private RequestProxy requestProxy;

    /**
     * A request read from the network.
     */
    public SipRequest(int method, AudioRoute requestUri) {
        this.method = method;
        this.requestUri = requestUri;
    }

    /**
     * A request sent from a session; the session adds Call-ID, CSeq, Via and the rest.
     */
    public SipRequest(SipSession session, int method, AudioRoute requestUri, SipAddress from, SipAddress to) {
        super(session, from, to);
        this.method = method;
        this.requestUri = requestUri;
    }

    /**
     * A request of another method within the same transaction (CANCEL, ACK): Request-URI, Call-ID,
     * the CSeq number, the top Via and the routes of the original.
     */
    public SipRequest(SipRequest original, int method, SipAddress to, SipAddress from) {
        super(original.getTransaction(), from, to);
        this.method = method;
        this.requestUri = (AudioRoute) original.getRequestUri().clone();
        this.destination = original.getDestination();
        putHeaderValue(50462731, (HeaderValue) original.getFirstHeader(50462731).clone());
        putHeaderValue(16842771, new CSeq(original.getCseq(), method));
        HeaderValue via = original.getFirstHeader(100728920);
        if (via != null) {
            putHeaderValue(100728920, (HeaderValue) via.clone());
        }
        HeaderField routes = original.getHeader(201785414);
        if (routes != null) {
            putHeader((HeaderField) routes.clone());
        }
        putHeaderValue(17301536, new ContentLength(70L));
    }

    @Override
    public int getMessageType() {
        return method;
    }

    public int getMethod() {
        return method;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean isResponse() {
        return false;
    }

    public synchronized AudioRoute getRequestUri() {
        return requestUri;
    }

    public synchronized void setRequestUri(AudioRoute requestUri) {
        this.requestUri = requestUri;
    }

    /**
     * The URI whose host and port the request is sent to.
     */
    public synchronized SipUri getDestination() {
        return destination;
    }

    public synchronized void setDestination(SipUri destination) {
        this.destination = destination;
    }

    public SipUri getOwnTarget() {
        return ownTarget;
    }

    public void setOwnTarget(SipUri ownTarget) {
        this.ownTarget = ownTarget;
    }

    public TransactionLayer getTransactionLayer() {
        return transactionLayer;
    }

    public void setTransactionLayer(TransactionLayer transactionLayer) {
        this.transactionLayer = transactionLayer;
    }

    /**
     * The proxy forwarding this request, if any.
     */
    public RequestProxy getRequestProxy() {
        return requestProxy;
    }

    public void setRequestProxy(RequestProxy requestProxy) {
        this.requestProxy = requestProxy;
    }

    /**
     * The URI of the first Route value when it is a SIP URI, else null.
     */
    public SipUri getTopRoute() {
        HeaderValue hv = getFirstHeader(201785414);
        if (hv instanceof DelegatingHeader) {
            AudioRoute uri = ((DelegatingHeader) hv).getDelegate().getUri();
            if (uri != null && uri.isSipUri()) {
                return (SipUri) uri;
            }
        }
        return null;
    }

    /**
     * The token of the flow (connector) this request is bound to (RFC 5626), or null.
     */
    public String getFlowToken() {
        return getConnection() == null ? null : getConnection().getKey();
    }

    /**
     * Whether the request is addressed to a Contact registered for SIP outbound, whose URI
     * carries the "ob" parameter (RFC 5626 section 5.3).
     */
    public boolean isOutboundRequest() {
        return requestUri != null && requestUri.isSipUri() && requestUri.getParameter("ob") != null;
    }

    public SipSession getSession() {
        return getTransaction();
    }

    public HeaderField getRecordRoutes() {
        return getHeader(201785402);
    }

    /**
     * Replaces the Route header with the given values.
     */
    public void setRoutes(HeaderField routes) {
        putHeader(new HeaderField(201785414, routes));
    }

    /**
     * -1 when the request has no Max-Forwards.
     */
    public int getMaxForwards() {
        HeaderValue hv = getFirstHeader(17301536);
        return hv == null ? -1 : (int) ((ContentLength) hv).getLength();
    }

    public void setMaxForwards(int maxForwards) {
        putHeaderValue(17301536, new ContentLength(maxForwards));
    }

    /**
     * Requests that may change the remote target of a dialog (RFC 3261 section 12.2).
     */
    public boolean isTargetRefresh() {
        return isInvite() || isUpdate() || isSubscribe() || isNotify() || isRefer();
    }

    /**
     * A request outside any dialog: its To header has no tag (RFC 3261 section 12).
     */
    public boolean isInitial() {
        SipAddress to = getTo();
        return to == null || to.getParameter("tag") == null;
    }

    public SipResponse createResponse(int statusCode) {
        return new SipResponse(this, statusCode);
    }

    /**
     * A CANCEL of this request (RFC 3261 section 9.1).
     */
    public SipRequest createCancel() {
        SipRequest cancel = new SipRequest(this, 4, (SipAddress) getTo().clone(), (SipAddress) getFrom().clone());
        cancel.setTransactionLayer(getTransactionLayer());
        cancel.setProcessor(getTransactionLayer());
        return cancel;
    }

    @Override
    protected void writeStartLine(Writer writer) throws IOException {
        writer.write(SipMethod.methodName(method));
        writer.write(" ");
        writer.write(String.valueOf(requestUri));
        writer.write(" SIP/2.0\r\n");
    }

    @Override
    public String toString() {
        return SipMethod.methodName(method) + " " + requestUri + ",Call-ID=" + getCallId();
    }
}
