/*
 * Identifies a transaction by a method code and the via branch, optionally with the via sent-by
 * host and port. fromRequest builds the branch-only form, while fromRequestWithHost builds the
 * form with sent-by and counts message type 3 as type 2. Both return null instead of throwing when
 * the via entry or branch is missing. equals only matches ids of the same form, and hashCode uses
 * only the branch, so equal ids always share a hash.
 */
package sip.core;

import app.log2.LogSink;
import logging.LoggerFactory;
import sip.RawMessage;
import sip.errors.InvalidSyntaxException;

public class TransactionId implements Cloneable {

    private static LogSink log = LoggerFactory.getLogger(TransactionId.class);

    private String branch;

    private String sentByHost;

    private int sentByPort;

    private int method;

    private boolean hasSentBy;

    public TransactionId(int method, String branch) {
        this.method = method;
        this.branch = branch;
        this.hasSentBy = false;
    }

    /**
     * Rejects a null branch or host; the port is not checked.
     */
    public TransactionId(int method, String branch, String sentByHost, int sentByPort) {
        if (branch == null) {
            throw new IllegalArgumentException("branch is null");
        }

        if (sentByHost == null) {
            throw new IllegalArgumentException("sentbyHost is null");
        }

        this.method = method;
        this.branch = branch;
        this.sentByHost = sentByHost;
        this.sentByPort = sentByPort;
        this.hasSentBy = true;
    }

    /**
     * Failure is reported only by a null return and a debug log, so callers must check for null.
     */
    public static TransactionId fromRequest(SipMessage request) {
        try {
            RawMessage via = request.getLeadingHeader();

            if (via == null) {
                throw new InvalidSyntaxException("No Via header in the request");
            }

            String branch = via.getBranchParameter();

            if (branch == null) {
                throw new InvalidSyntaxException("No branch parameter in Via header");
            }

            int method = request.getMessageType();
            return new TransactionId(method, branch);
        } catch (InvalidSyntaxException e) {
            log.logDebug("Failed to create Transaction ID: " + e.getMessage());
        }

        return null;
    }

    /**
     * Reads host and port from the same leading via entry that supplies the branch.
     */
    public static TransactionId fromRequestWithHost(SipMessage request) {
        try {
            RawMessage via = request.getLeadingHeader();

            if (via == null) {
                throw new InvalidSyntaxException("No Via header in the request");
            }

            String branch = via.getBranchParameter();

            if (branch == null) {
                throw new InvalidSyntaxException("No branch parameter in Via header");
            }

            String host = via.getHost();
            int port = via.getPort();

            int method = request.getMessageType();

            // Message type 3 is matched to the transaction of message type 2
            if (method == 3) {
                method = 2;
            }

            return new TransactionId(method, branch, host, port);
        } catch (InvalidSyntaxException e) {
            log.logDebug("Failed to create Transaction ID: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns a shallow clone with only the method replaced; the receiver is unchanged.
     */
    public TransactionId withMethod(int method) {
        TransactionId tid = (TransactionId) this.clone();
        tid.method = method;

        return tid;
    }

    /**
     * super.clone cannot fail here because the class implements Cloneable, so the null path is
     * never reached.
     */
    @Override
    public Object clone() {
        TransactionId id = null;

        try {
            id = (TransactionId) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }

        return id;
    }

    public String getBranch() {
        return branch;
    }

    public int getMethod() {
        return method;
    }

    /**
     * Ids of different forms never match. For example, ("b1", method 2) without sent-by is unequal
     * to ("b1", 2, "h", 5060), while two sent-by ids must agree on branch, method, host and port.
     */
    @Override
    public boolean equals(Object obj) {
        boolean status = false;

        if (obj == null || (obj instanceof TransactionId) == false) {
            return status;
        }

        if (obj == this) {
            return true;
        }

        TransactionId another = (TransactionId) obj;
        boolean hasSentBy1 = this.hasSentBy;
        boolean hasSentBy2 = another.hasSentBy;

        if (hasSentBy1) {
            status = (hasSentBy1 == hasSentBy2) && branch.equals(another.branch) && (method == another.method)
                            && sentByHost.equals(another.sentByHost) && (sentByPort == another.sentByPort);
        } else {
            status = (hasSentBy1 == hasSentBy2) && branch.equals(another.branch) && (method == another.method);
        }

        return status;
    }

    @Override
    public int hashCode() {
        return branch.hashCode();
    }

    /**
     * The prefix tells the forms apart: S for ids with sent-by and C for those without, each
     * followed by the method name and branch.
     */
    @Override
    public String toString() {
        if (hasSentBy) {
            return "S!" + SipMethod.methodName(method) + "!" + branch;
        } else {
            return "C!" + SipMethod.methodName(method) + "!" + branch;
        }
    }
}
