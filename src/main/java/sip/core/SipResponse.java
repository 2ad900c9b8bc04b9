package sip.core;

import java.io.IOException;
import java.io.Writer;
import net.oblafen.AudioRoute;
import sip.BranchGenerator;
import sip.CSeq;
import sip.ContentLength;
import sip.DelegatingHeader;
import sip.RawMessage;
import sip.HeaderField;
import sip.HeaderValue;

/**
 * A SIP response. A response made by createResponse keeps its request; its message type is the
 * method of its CSeq.
 */
public class SipResponse extends SipMessage {

    private int statusCode;
    private String reasonPhrase;
    private SipRequest request;
    private boolean retransmission;

    /**
     * A response read from the network.
     */
    public SipResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * A response to the request (RFC 3261 section 8.2.6): its Via, From, To, Call-ID and CSeq, and
     * above 100 a To tag from the request's session.
     */
    SipResponse(SipRequest request, int statusCode) {
        this(statusCode, reasonOf(statusCode));
        this.request = request;
        setTransaction(request.getTransaction());
        setConnection(request.getConnection());
        setProcessor(request.getProcessor());
        setStack(request.getStack());
        int[] ids = {100728920, 50724889, 50724949, 50462731, 16842771};
        for (int id : ids) {
            HeaderField hf = request.getHeader(id);
            if (hf != null) {
                putHeader((HeaderField) hf.clone());
            }
        }
        SipSession session = request.getTransaction();
        if (statusCode > 100 && getTo().getTag() == null && session != null
                && session.getSessionId().getSecondary() != null) {
            getTo().setTag(session.getSessionId().getSecondary());
        }
    }

    @Override
    public int getMessageType() {
        HeaderValue cseq = getFirstHeader(16842771);
        if (cseq instanceof CSeq) {
            return ((CSeq) cseq).getMethod();
        }
        return request == null ? -1 : request.getMessageType();
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean isResponse() {
        return true;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * The request this response answers; null for a response read from the network until the
     * transaction layer matches it.
     */
    public SipRequest getRequest() {
        return request;
    }

    public void setRequest(SipRequest request) {
        this.request = request;
    }

    public RequestProxy getRequestProxy() {
        return request == null ? null : request.getRequestProxy();
    }

    /**
     * The RSeq number of a reliable provisional response (RFC 3262), or -1 without RSeq.
     */
    public long getRseqNumber() {
        HeaderValue hv = getFirstHeader(17301575);
        return hv instanceof ContentLength ? ((ContentLength) hv).getLength() : -1;
    }

    /**
     * The ACK for this response to an INVITE (RFC 3261 sections 17.1.1.3 and 13.2.2.4): same
     * Call-ID, From and CSeq number, the To of the response. A 2xx ACK is a new transaction sent
     * to the Contact of the response, with a branch of its own.
     */
    public SipRequest createAck() {
        if (request == null && getTransaction() != null) {
            // a response passed on over the framework bus comes without its request: the dialog builds the ACK
            return getTransaction().buildRequest(3, getCseq());
        }
        SipRequest ack = new SipRequest(request, 3, (SipAddress) getTo().clone(), (SipAddress) request.getFrom().clone());
        ack.setTransactionLayer(request.getTransactionLayer());
        ack.setProcessor(request.getProcessor());
        ack.setConnection(request.getConnection());
        if (statusCode >= 200 && statusCode < 300) {
            HeaderValue contact = getFirstHeader(235274253);
            if (contact instanceof DelegatingHeader && ((DelegatingHeader) contact).getDelegate().getUri() != null) {
                ack.setRequestUri((AudioRoute) ((DelegatingHeader) contact).getDelegate().getUri().clone());
            }
            RawMessage via = ack.getLeadingHeader();
            if (via != null) {
                via.setBranch(BranchGenerator.generate(ack, false));
            }
        }
        return ack;
    }

    public SipRequest createPrack() throws StringHeader {
        return getTransaction().createRequest(7);
    }

    public boolean isRetransmission() {
        return retransmission;
    }

    public void setRetransmission(boolean retransmission) {
        this.retransmission = retransmission;
    }

    public HeaderField getRecordRoutes() {
        return getHeader(201785402);
    }

    @Override
    protected void writeStartLine(Writer writer) throws IOException {
        writer.write("SIP/2.0 ");
        writer.write(String.valueOf(statusCode));
        writer.write(" ");
        writer.write(reasonPhrase == null ? "" : reasonPhrase);
        writer.write("\r\n");
    }

    @Override
    public String toString() {
        return statusCode + " " + reasonPhrase + "/" + SipMethod.methodName(getMessageType()) + ",Call-ID=" + getCallId();
    }

    /**
     * The reason phrases of RFC 3261 section 21 and its extensions.
     */
    static String reasonOf(int code) {
        switch (code) {
        case 100: return "Trying";
        case 180: return "Ringing";
        case 181: return "Call Is Being Forwarded";
        case 182: return "Queued";
        case 183: return "Session Progress";
        case 200: return "OK";
        case 202: return "Accepted";
        case 300: return "Multiple Choices";
        case 301: return "Moved Permanently";
        case 302: return "Moved Temporarily";
        case 305: return "Use Proxy";
        case 380: return "Alternative Service";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 402: return "Payment Required";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 406: return "Not Acceptable";
        case 407: return "Proxy Authentication Required";
        case 408: return "Request Timeout";
        case 410: return "Gone";
        case 413: return "Request Entity Too Large";
        case 414: return "Request-URI Too Long";
        case 415: return "Unsupported Media Type";
        case 416: return "Unsupported URI Scheme";
        case 420: return "Bad Extension";
        case 421: return "Extension Required";
        case 422: return "Session Interval Too Small";
        case 423: return "Interval Too Brief";
        case 480: return "Temporarily Unavailable";
        case 481: return "Call/Transaction Does Not Exist";
        case 482: return "Loop Detected";
        case 483: return "Too Many Hops";
        case 484: return "Address Incomplete";
        case 485: return "Ambiguous";
        case 486: return "Busy Here";
        case 487: return "Request Terminated";
        case 488: return "Not Acceptable Here";
        case 489: return "Bad Event";
        case 491: return "Request Pending";
        case 493: return "Undecipherable";
        case 500: return "Server Internal Error";
        case 501: return "Not Implemented";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        case 504: return "Server Time-out";
        case 505: return "Version Not Supported";
        case 513: return "Message Too Large";
        case 600: return "Busy Everywhere";
        case 603: return "Decline";
        case 604: return "Does Not Exist Anywhere";
        case 606: return "Not Acceptable";
        default: return "";
        }
    }
}
