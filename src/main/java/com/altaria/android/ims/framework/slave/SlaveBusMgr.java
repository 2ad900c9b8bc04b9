/*
 * Connects one enabler, identified by enablerId, to the master bus service and relays traffic both
 * ways. start binds the service; once it connects, setMasterBus calls connect with the enabler's
 * session state and the slaveBus callback, through which the master delivers SIP messages and
 * session-count queries to the SipEventHandler listener. Going out, SlaveBusImpl turns
 * MasterFramework calls into MasterBus calls and converts a missing connection or a
 * RemoteException into BusException. Notice broadcasts reach the listener through
 * SlaveBroadcastReceiver, which is registered on the context below API 34 and found via
 * DeviceEnvironment session data from API 34. setListener must come before start, and start before
 * stop or send, since those paths dereference busListener and context.
 */
package com.altaria.android.ims.framework.slave;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import sip.core.SipMessage;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.ims.MasterFramework;
import app.ims.SipEventHandler;
import app.util.Logger;

import com.altaria.android.ims.framework.bus.ParcelableEnablerInfo;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.ims.framework.master.ImsEventReceiverForService;
import com.altaria.android.ims.framework.master.MasterBus;

import enabler.IntentActions;
import enabler.NoticeUtils;

import net.oblafen.AudioRoute;

import app.bus.BusException;

import sip.core2.SessionConfig;

import java.net.InetAddress;

public class SlaveBusMgr implements IntentActions {
    /**
     * Assigned only by start; stop and SlaveBusImpl.send dereference it, so neither may run before
     * start.
     */
    private Context context;
    /**
     * Null until onServiceConnected, and again after stop or onServiceDisconnected; SlaveBusImpl
     * checks it for null before each call.
     */
    private MasterBus masterBus;
    private String enablerId;
    /**
     * Must be set before the service connects, because setMasterBus and both slaveBus callbacks
     * call it without a null check.
     */
    private SipEventHandler busListener;
    private SlaveBusImpl busImpl;
    private SlaveBroadcastReceiver slaveReceiver;
    /**
     * Fetched once at construction from ObjectCache; start and stop dereference it, so the cached
     * entry has to exist when the manager is built.
     */
    private DeviceEnvironment intentHelper;

    public SlaveBusMgr(String enablerId) {
        this.enablerId = enablerId;
        this.busImpl = new SlaveBusImpl();
        this.slaveReceiver = new SlaveBroadcastReceiver();
        this.intentHelper = (DeviceEnvironment) ObjectCache.get(10);
    }

    /**
     * Callback binder handed to the master in connect. The master calls it to push incoming SIP
     * messages and to query session counts, and both calls are forwarded to busListener.
     */
    private final ISlaveBus slaveBus = new ISlaveBus.SlaveBusStub() {

        @Override
        public void sendMessage(ParcelableMessage message) {
            Logger.debug(
                    "SlaveBusMgr",
                    "ISlaveBus.sendSipMessage: receive message from master");

            int type = message.getType();
            // A type other than 1 is only logged; the message is still unwrapped and delivered
            // below.
            if (type != 1) {
                Logger
                        .warn(
                                "SlaveBusMgr",
                                "ISlaveBus.sendSipMessage: illegal message type. type=["
                                        + type + "]");
            }

            try {
                SipMessage sipMessage = message.getSipMessage();
                busListener.onSipMessage(sipMessage);
            } catch (RuntimeException e) {
                Logger
                        .warnException("SlaveBusMgr",
                                "ISlaveBus.sendSipMessage: got runtime exception",
                                e);
                // Rethrown after logging, so the failure is recorded here and still reaches the
                // caller.
                throw e;
            }
        }

        @Override
        public int getStatusCode(String enablerId) {
            try {
                // Uses the enablerId parameter, which shadows the field, so the master can ask
                // about any enabler id, not only this one.
                return busListener.getSessionCount(enablerId);
            } catch (RuntimeException e) {
                Logger
                        .warnException("SlaveBusMgr",
                                "ISlaveBus.getEnablerState: got runtime exception",
                                e);
                throw e;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("SlaveBusMgr", "onServiceConnected");
            // Wraps the raw binder; in the same process asInterface returns the master object
            // itself rather than a proxy.
            setMasterBus(MasterBus.MasterBusStub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("SlaveBusMgr", "onServiceDisconnected");
            // Runs when the binding is lost; the listener learns of it through setMasterBus(null).
            setMasterBus(null);
        }
    };

    /**
     * Synchronized together with isMasterConnected, start and stop, so the assignment and the
     * connect handshake do not interleave with a concurrent stop.
     */
    private synchronized void setMasterBus(MasterBus bus) {
        this.masterBus = bus;
        Logger.debug("SlaveBusMgr",
                "setIMasterBus: imaster=[" + this.masterBus + "]");
        if (this.masterBus != null) {
            try {
                SessionConfig status = busListener.getSessionState(enablerId);
                // Registers with the master before telling the listener: onConnectionChanged(true)
                // runs only after connect returns, so a RemoteException from the handshake is
                // logged and the listener hears nothing.
                masterBus.connect(enablerId,
                        new ParcelableEnablerInfo(status),
                        slaveBus);

                busListener.onConnectionChanged(true);
            } catch (RemoteException e) {
                Logger.error("SlaveBusMgr",
                        "failed to connect bus", e);
            }
        } else {
            busListener.onConnectionChanged(false);
        }
    }

    public AudioRoute getUriInfo() throws BusException {
        // Reads a fixed property id through the same path as any MasterFramework query, so it
        // throws BusException when no master is connected.
        return this.busImpl.getHeaderValue(327681);
    }

    public SlaveBroadcastReceiver getSlaveReceiver()
    {
        return this.slaveReceiver;
    }

    public MasterFramework getBus() {
        return busImpl;
    }

    public synchronized boolean isMasterConnected() {
      return masterBus != null;
    }

    public void setListener(SipEventHandler listener) {
        this.busListener = listener;
    }

    public synchronized void start(Context context, boolean alwaysStart) {
        this.context = context;

        Logger.debug("SlaveBusMgr", "start: bind service (master bus)");
        Intent primaryIntent = intentHelper.createPrimaryIntent(context);
        // A service intent must name its package (Android 5.0 and later).
        primaryIntent.setPackage(context.getPackageName());
        primaryIntent.putExtra("enablerId", enablerId);
        // BIND_AUTO_CREATE creates the service if it is not running; with flags 0, the connection
        // only arrives once the service is started by other means.
        if (alwaysStart) {
            context.bindService(primaryIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            context.bindService(primaryIntent, serviceConnection, 0);
        }

        // From API 34 nothing is registered on the context; instead the manager stores itself as
        // session data, so ImsEventReceiverForUI can reach getSlaveReceiver and forward notices.
        if( android.os.Build.VERSION.SDK_INT >= 34) {
            Logger.debug("SlaveBusMgr", "start: register broadcast receiver OS >= 14");
            intentHelper.setSessionData(this);
        }else{
            Logger.debug("SlaveBusMgr", "start: register broadcast receiver");
            context.registerReceiver(slaveReceiver, new IntentFilter(
                    NoticeUtils.NOTICE_ACTION));
        }
    }

    public synchronized void stop() {
        // Mirrors start: the API level decides which of the two registrations is undone.
        if( android.os.Build.VERSION.SDK_INT >= 34) {
            Logger.debug("SlaveBusMgr", "stop: unregister broadcast receiver OS >= 14");
            intentHelper.setSessionData(null);
        }else {
            try {
                Logger.debug("SlaveBusMgr", "stop: unregister broadcast receiver");
                // unregisterReceiver throws if the receiver is not registered, for example when
                // stop runs twice; the error is logged and stop continues.
                context.unregisterReceiver(slaveReceiver);
            } catch (Exception e) {
                Logger.warnException("SlaveBusMgr",
                        "failed to unregister broadcast receiver. ignore", e);
            }
        }
        try {
            if (masterBus != null) {
                // Tells the master to drop this enabler before unbinding. masterBus is then
                // cleared directly, not via setMasterBus, so this path sends no
                // onConnectionChanged(false).
                masterBus.disconnect(this.enablerId);
                masterBus = null;
            }
        } catch (RemoteException e) {
            Logger.error("SlaveBusMgr",
                    "failed to disconnect bus", e);
        }

        try {
            Logger.debug("SlaveBusMgr", "stop: unbind service (master bus)");
            // A failure here is only logged, so stop returns normally.
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.warnException(
                    "SlaveBusMgr",
                    "failed to unbind service (master bus). ignore", e);
        }
    }

    /**
     * Each master-backed method throws BusException at once when masterBus is null, and logs any
     * RemoteException before converting it into BusException.
     */
    class SlaveBusImpl implements MasterFramework {
        @Override
        public Object getObjectProperty(int id) throws BusException {
            try {
                if (masterBus == null) {
                    throw new BusException("getObjectInfo error: no master framework");
                }
                return masterBus.getObjectInfo(id);
            } catch (RemoteException e) {
                Logger.warnException("SlaveBusMgr",
                        "SlaveBusImpl.getObjectInfo", e);
                throw new BusException("getObjectInfo error");
            }
        }

        @Override
        public int getIntProperty(int id) {
            try {
                // getIntProperty has no throws clause, so the outer catch rethrows the
                // BusException through sneakyThrow. Callers can still receive it, undeclared, and
                // any RuntimeException passes through unchanged.
                try {
                    if (masterBus == null) {
                        throw new BusException("getIntInfo error: no master framework");
                    }
                    return masterBus.getIntInfo(id);
                } catch (RemoteException e) {
                    Logger.warnException("SlaveBusMgr",
                            "SlaveBusImpl.getIntInfo", e);
                    throw new BusException("getIntInfo error");
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public boolean getBooleanProperty(int id) throws BusException {
            try {
                if (masterBus == null) {
                    throw new BusException("getBoolInfo error: no master framework");
                }
                return masterBus.getBoolInfo(id);
            } catch (RemoteException e) {
                Logger.warnException("SlaveBusMgr",
                        "SlaveBusImpl.getBoolInfo", e);
                throw new BusException("getBoolInfo error");
            }
        }

        @Override
        public String getStringProperty(int id) throws BusException {
            try {
                if (masterBus == null) {
                    throw new BusException("getStringInfo error: no master framework");
                }
                return masterBus.getStringInfo(id);
            } catch (RemoteException e) {
                Logger.warnException("SlaveBusMgr",
                        "SlaveBusImpl.getStringInfo", e);
                throw new BusException("getStringInfo error");
            }
        }

        @Override
        public AudioRoute getHeaderValue(int id) throws BusException {
          try {
                if (masterBus == null) {
                    throw new BusException("getUriInfo error: no master framework");
                }
                // Unwraps the ParcelableUri returned by the master into its AudioRoute value.
                return masterBus.getUriInfo(id).getUri();
          } catch (RemoteException e) {
                  Logger.warnException("SlaveBusMgr",
                          "SlaveBusImpl.getUriInfo", e);
                  throw new BusException("getUriInfo error");
          }
        }

        @Override
        public InetAddress getInetAddress(int id) throws BusException {
            try {
                if (masterBus == null) {
                    throw new BusException("getAddressInfo error: no master framework");
                }
                // Unwraps the ParcelableAddress returned by the master into an InetAddress.
                return masterBus.getAddressInfo(id).getAddress();

            } catch (RemoteException e) {
                Logger
                        .warnException("SlaveBusMgr",
                                "SlaveBusImpl.getAddressInfo", e);
                throw new BusException("getAddressInfo error");
            }
        }

        @Override
        public void sendMessage(SipMessage sipMessage) throws BusException {
            Logger.debug(
                    "SlaveBusMgr",
                    "SlaveBusImpl.sendSipMessage: [" + enablerId
                            + "]->[master]: msg=[" + sipMessage + "]");
            try {
                if (masterBus == null) {
                    throw new BusException("sendSipMessage error: no master framework");
                }
                // Each message is tagged with this manager's enablerId so the master can tell
                // which enabler sent it.
                masterBus.sendSipMessage(enablerId,
                        new ParcelableMessage(sipMessage));
            } catch (RemoteException e) {
                Logger
                        .warnException("SlaveBusMgr",
                                "SlaveBusImpl.sendSipMessage", e);
                throw new BusException("sendSipMessage error");
            }
        }

        @Override
        public void send(sip.core2.SipMessage notice) {
            Intent intent = NoticeUtils.toIntent(notice);
            // From API 34 the notice intent is made explicit by targeting
            // ImsEventReceiverForService; below that, it goes out as an implicit broadcast matched
            // by its action.
            if( android.os.Build.VERSION.SDK_INT >= 34) {
                intent.setClass(context, ImsEventReceiverForService.class);
            }
            context.sendBroadcast(intent);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public class SlaveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NoticeUtils.NOTICE_ACTION.equals(action)) {
                final sip.core2.SipMessage notice = NoticeUtils
                        .parseNotice(intent);
                Logger.debug(
                        "SlaveBusMgr",
                        "onReceive: action=[" + intent.getAction()
                                + "], notice=[" + notice + "]");
                // onReceive runs on the main thread, so the listener is called on a new thread for
                // each notice; separate notices can therefore reach onNotice in any order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        busListener.onNotice(notice);
                    }
                }).start();
            }
        }
    }
}
