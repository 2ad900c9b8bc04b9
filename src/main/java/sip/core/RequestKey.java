package sip.core;

/**
 * Value key for a request: two keys are equal when peer, method, CSeq and sequence all match.
 * peer must be non-null for equals and hashCode.
 */
public class RequestKey {

    private CompositeKey peer;
    private int method;
    private long cseq;
    private long sequence;

    public RequestKey(CompositeKey peer, int method, long cseq, long sequence) {
        this.peer = peer;
        this.method = method;
        this.cseq = cseq;
        this.sequence = sequence;
    }

    public long getCseq() {
        return cseq;
    }

    public int getMethod() {
        return method;
    }

    /**
     * Returns a new key and leaves this one unchanged; sequence wraps at the long bounds.
     */
    public RequestKey nextSequence() {
        return new RequestKey(peer, method, cseq, sequence + 1);
    }

    public RequestKey previousSequence() {
        return new RequestKey(peer, method, cseq, sequence - 1);
    }

    public CompositeKey getPeer() {
        return peer;
    }

    @Override
    public boolean equals(Object o) {
        boolean b = false;
        if (o != null && o instanceof RequestKey) {
            if (o == this) {
                b = true;
            } else {
                RequestKey p = (RequestKey)o;
                b = (p.peer.equals(peer) && p.method == method &&
                        p.cseq == cseq && p.sequence == sequence);
            }
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Hashes only peer, which agrees with equals, but keys differing only in method, CSeq or
        // sequence share a hash.
        return peer.hashCode();
    }

    @Override
    public String toString() {
        return peer + ":" + SipMethod.methodName(method) + ":" +
                cseq + ":" + sequence;
    }
}
