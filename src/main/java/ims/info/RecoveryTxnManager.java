/*
 * Keeps a short-lived table of recovered client transactions, so that responses passed to
 * handleStrayResponse can still be delivered. PcscfProxy stores a pending INVITE under a
 * transaction id through recoverClientTxn; each registration schedules removal of that id after 30
 * seconds on a shared daemon timer. handleStrayResponse attaches a matching stored request to the
 * response and dispatches it. The client transactions created here also change, for NcomFmc
 * profiles, how a 100 response is treated and which connection type a CANCEL starts with.
 */
package ims.info;

import logging.LoggerFactory;
import app.log2.LogSink;
import app.net.TransportType;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import sip.RawMessage;
import sip.core.ClientTransaction;
import sip.core.ServerTransaction;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.TransactionId;
import sip.core.TransactionManager;
import sip.core2.ProfileRegistry;
import sip.core2.SessionInfo;

public class RecoveryTxnManager extends TransactionManager {
    private static final LogSink LOG = LoggerFactory.getLogger(RecoveryTxnManager.class);
    private ImsFramework config;
    /**
     * Static and shared by all instances; scheduleRecoveryTask replaces it when scheduling fails.
     */
    private static Timer txnTimer = new Timer("mastertxnmgr", true);

    /**
     * Accessed only while holding its own lock; entries are removed only by the timer tasks.
     */
    private Map<TransactionId, SipRequest> recoveredTxns = new HashMap<TransactionId, SipRequest>();

    public RecoveryTxnManager(ImsFramework core, SessionInfo info) {
        super(info);
        this.config = core;
    }

    private SipRequest findRecoveredTxn(TransactionId id) {
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("getting recoverd client transaction,id=["
                            + id + "]");
        }
        synchronized (this.recoveredTxns) {
            return this.recoveredTxns.get(id);
        }
    }

    private void removeRecoveredTxn(TransactionId id) {
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("removing recoverd client transaction,id=["
                            + id + "]");
        }
        synchronized (this.recoveredTxns) {
            this.recoveredTxns.remove(id);
        }
    }

    /**
     * If scheduling throws (a cancelled Timer rejects new tasks, for instance), the timer is
     * cancelled and replaced by a new daemon timer, and scheduling is retried on the new timer.
     */
    private void scheduleRecoveryTask(RecoveryTimerTask task) {
        try {
            txnTimer.schedule(task, 30000);
        } catch (Throwable e) {
            LOG.logError("Failed to schedule TimerTask", e);

            txnTimer.cancel();

            txnTimer = new Timer("transaction", true);

            scheduleRecoveryTask(task);
        }
    }

    @Override
    protected void handleStrayResponse(SipResponse res) {
        TransactionId id = TransactionId.fromRequest(res);
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("processing unknown incoming response,transactionId=["
                            + id + "]");
        }

        // Responses with an unknown id are ignored. A match is dispatched with the stored request
        // and its stack attached, and any exception raised is only logged.
        SipRequest req = findRecoveredTxn(id);
        if (req != null) {
            try {
                res.setRequest(req);
                res.setStack(req.getStack());

                dispatchMessage(true, null, res);
            } catch (Exception e) {
                LOG.logWarning("error", e);
            }
        }
    }

    @Override
    public void removeServerTransaction(ServerTransaction txn) {
        super.removeServerTransaction(txn);
    }

    protected void recoverClientTxn(TransactionId id, SipRequest req) {
        if (LOG.isDebugEnabled()) {
            LOG.logInfo("recovering client transaction,id=["
                            + id + "]");
        }

        // A repeated id replaces the stored request. Every registration schedules its own removal,
        // and the first removal to fire clears the id.
        synchronized (this.recoveredTxns) {
            this.recoveredTxns.put(id, req);
            scheduleRecoveryTask(new RecoveryTimerTask(id));
        }
    }

    protected class RecoveryTimerTask extends TimerTask {
        private TransactionId id;

        public RecoveryTimerTask(TransactionId id) {
            this.id = id;
        }

        @Override
        public void run() {
            removeRecoveredTxn(this.id);
        }

    }

    /**
     * Every client transaction created here is a RecoveryClientTxn, which carries the
     * profile-specific handling below.
     */
    @Override
    protected ClientTransaction newClientTransaction(
            TransactionId id, SipRequest req, TransactionManager txnMgr) {
        ClientTransaction txn = new RecoveryClientTxn(id, req, this);
        return txn;
    }

    private class RecoveryClientTxn extends ClientTransaction {
        public RecoveryClientTxn(TransactionId id, SipRequest req, TransactionManager txnMgr) {
            super(id, req, txnMgr);
        }

        @Override
        protected void handleProvisional(SipResponse res) {
            // For NcomFmc profiles with an index of 2 or lower, a 100 response is not passed on;
            // the transaction state is set back to 1 instead.
            int profile = RecoveryTxnManager.this.config.getInt(65537);
            if(ProfileRegistry.isNcomFmc(profile) && (ProfileRegistry.getIndex(profile) <= 2)) {
                if (100 == res.getStatusCode()) {
                    if (LOG.isErrorEnabled()) {
                        LOG.logFatal("ignore 100 trying for NCOM mode, rolling back previous state");
                    }
                    setState(1);
                    return;
                }
            }
            super.handleProvisional(res);
        }

        @Override
        public void start(int connectionType) {
            // For a CANCEL under an NcomFmc profile whose index is at least the NCOM_FMC_B_PLUS_5
            // offset, the connection type is overridden when the leading header's host, port and
            // transport match the policy for the current mode. Internet mode gives 2. Vpn mode
            // gives 1 below the NCOM_FMC_B_PLUS_7 offset; from that offset on it gives 2 when
            // smart-pbx mode is on, or 0 otherwise. Without a match the caller's value is kept.
            if (getRequest().isCancel()) {
                int profile = RecoveryTxnManager.this.config.getInt(65537);
                int mode = ProfileRegistry.getIndex(profile);

                if (ProfileRegistry.isNcomFmc(profile)
                        && (ProfileRegistry.NCOM_FMC_B_PLUS_5 - ProfileRegistry.NCOM_FMC_B <= mode)) {
                    RawMessage raw = getRequest().getLeadingHeader();
                    String host = raw.getHost();
                    int port = raw.getPort();
                    String transport = TransportType
                            .toName(raw.getTransportType()).toLowerCase();
                    String networkInfo = RecoveryTxnManager.this.config.getString(196617);

                    if (networkInfo == null || !networkInfo.toLowerCase().startsWith("vpn")) {
                        if (RecoveryTxnManager.this.config.matchesNetworkPolicy(
                                "internet", host, port, transport)) {
                            connectionType = 2;
                        }
                    } else {
                        if (RecoveryTxnManager.this.config.matchesNetworkPolicy(
                                "vpn", host, port, transport)) {
                            if(ProfileRegistry.NCOM_FMC_B_PLUS_7 - ProfileRegistry.NCOM_FMC_B > mode) {
                                connectionType = 1;
                            } else {
                                boolean smartPbx = false;
                                // If reading the flag fails, the failure is logged and the flag is
                                // treated as off.
                                try {
                                    smartPbx = RecoveryTxnManager.this.config.isEnabled(131078);
                                } catch (Exception e) {
                                    LOG.logNotice(
                                            "failed to get smart-pbx mode");
                                }

                                if (smartPbx) {
                                    connectionType = 2;
                                } else {
                                    connectionType = 0;
                                }
                            }
                        }
                    }
                }
            }
            super.start(connectionType);
        }

        @Override
        public void cancel(ClientTransaction pendingTxn) {
            super.cancel(pendingTxn);
        }
    }

    @Override
    public ServerTransaction findServerTransaction(TransactionId id) {
        return super.findServerTransaction(id);
    }
}
