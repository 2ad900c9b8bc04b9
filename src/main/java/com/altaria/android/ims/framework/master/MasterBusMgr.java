/*
 * Runs the master end of a binder bus between this service and enabler slave processes. Slaves
 * call the binder stub to register, connect and disconnect, to query info from the InfoProvider,
 * and to hand in SIP messages, which are passed on to the InfoProvider on AsyncTaskRunner. Connect
 * stores the slave's ISlaveBus in the slaves map. MasterBusImpl is the EnablerControl the local
 * side uses to query, start, abort and message slaves through that map. Notices leave as
 * broadcasts and return through MasterBroadcastReceiver, which is registered directly below SDK 34
 * and reached through ImsEventReceiverForService from 34 on. setEnablerManager must be called
 * before the binder is used.
 */
package com.altaria.android.ims.framework.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import sip.core.SipMessage;
import sip.core.SipRequest;

import com.altaria.android.ims.framework.bus.ParcelableEnablerInfo;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.ims.framework.slave.ImsEventReceiverForUI;
import com.altaria.android.ims.framework.slave.ISlaveBus;
import com.altaria.android.net.uri.ParcelableUri;

import net.oblafen.AudioRoute;

import app.util.AsyncTaskRunner;
import app.util.Logger;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

import enabler.IntentActions;
import enabler.NoticeUtils;

import app.bridge.CancelListener;
import app.bridge.PendingRequestHandler;

import ims.info.EnablerControl;
import ims.info.ImsInfo;
import ims.info.InfoProvider;

import net.ParcelableAddress;

import app.bus.BusException;
import error.BusRuntimeException;

import java.net.InetAddress;
import java.util.HashMap;

public class MasterBusMgr implements IntentActions {
	/**
	 * Monitor and flag shared by two methods. startEnabler waits on it, and the binder's connect
	 * sets started and notifies. Reading started after the wait tells a connect apart from a
	 * timeout.
	 */
	private static final class StartBlock {
		private boolean started = false;
	}
	private class MasterBusImpl implements EnablerControl {
		/**
		 * The three listeners are set by the local side through the setters below and are read
		 * without locking.
		 */
		private PendingRequestHandler startPreIncomingListener = null;
		private PendingRequestHandler endPreIncomingListener = null;
		private CancelListener cancelListener = null;
		/**
		 * Asks the connected slave for its own status. An unknown enabler throws the unchecked
		 * BusRuntimeException, while a binder failure becomes the checked BusException.
		 */
		@Override
		public int getEnablerState(String enablerId) throws BusException {
			ISlaveBus slave = getSlave(enablerId);
			if(slave == null) {
				throw new BusRuntimeException("Unknown enabler. enablerId=[" +
					enablerId + "]");
			}
			
			try {
				return slave.getStatusCode(enablerId);
			} catch(RemoteException e) {
				Logger.warnTrace("MasterBusMgr", "MasterBusImpl.getEnablerState", e);
				throw new BusException("getEnablerState error", e);
			}
		}
		@Override
		public boolean onEndPreIncoming(int status) {
			Logger.debug("MasterBusMgr", "onEndPreIncoming");
			if(endPreIncomingListener != null) {
				return endPreIncomingListener.acceptStatus(status);
			}
			return false;
		}
		/**
		 * With a start listener set, the request goes to that listener's onRequestRejected.
		 * Without one, the pre-incoming phase ends at once with status 200 through
		 * onEndPreIncoming, and its result is ignored.
		 */
		@Override
		public void onStartPreIncoming(SipRequest request) {
			Logger.debug("MasterBusMgr", "onStartPreIncoming");
			if(startPreIncomingListener != null) {
				startPreIncomingListener.onRequestRejected(request);
			} else {
				onEndPreIncoming(200);
			}
		}
		@Override
		public boolean isConnected(String enablerId) {
			return MasterBusMgr.this.isConnected(enablerId);
		}
		@Override
		public boolean startEnabler(String enablerId) {
			Intent intent = receiverRegistrar.createSecondaryIntent(context);
			Uri uri = Uri.parse("ims:///" + enablerId);
			Logger.verbose("MasterBusMgr", "data: scheme=[" +
				uri.getScheme() + "], host=[" +
				uri.getHost() + "], path=[" +
				uri.getPath() + "]");
			intent.setData(uri);
			Logger.debug("MasterBusMgr", "startActivity. intent=[" + intent + "]");
			
			if(isConnected(enablerId)) {
				Logger.debug("MasterBusMgr", "slave is connected");
				try {
					context.startService(intent);
				} catch(Throwable e) {
					Logger.warnTrace("MasterBusMgr", "failed to start activity", e);
				}
				return true;
			}
			
			// wait until the slave connects or the timeout passes
			final StartBlock block = new StartBlock();
			// The block is registered before startService, so a connect that arrives quickly still
			// finds it.
			synchronized(startBlocks) {
				Logger.debug("MasterBusMgr", "startActivity. put block. enablerId=[" +
					enablerId + "], started=[" + block.started + "]");
				startBlocks.put(enablerId, block);
			}
			// Holding the block's monitor across startService and wait means connect's notify
			// cannot slip in between them and be lost. wait releases the monitor while it sleeps.
			synchronized(block) {
				try {
					context.startService(intent);
					Logger.debug("MasterBusMgr", "startActivity. wait start");
					block.wait(10000);
					Logger.debug("MasterBusMgr", "startActivity. wait done");
				} catch(Throwable e) {
					Logger.warnTrace("MasterBusMgr", "failed to start activity", e);
				}
			}
			// false here means the wait ended, usually after the 10 second timeout, without a
			// connect for this enabler.
			boolean started = block.started;
			Logger.debug("MasterBusMgr", "startActivity. remote block. enablerId=[" +
				enablerId + "], started=[" + block.started + "]");
			// The entry is removed whatever the outcome, so later connects for this enabler find
			// no block to notify.
			synchronized(startBlocks) {
				startBlocks.remove(enablerId);
			}
			return started;
		}
		@Override
		public void abortEnabler(String enablerId) {
			Intent intent = new Intent(IntentActions.ABORT_ENABLER_ACTION);
			Uri uri = Uri.parse("ims:///" + enablerId);
			Logger.verbose("MasterBusMgr", "data: scheme=[" +
				uri.getScheme() + "], host=[" +
				uri.getHost() + "], path=[" +
				uri.getPath() + "]");
			intent.setData(uri);
			Logger.debug("MasterBusMgr", "abortEnabler. intent=[" + intent + "]");
			context.sendBroadcast(intent);
		}
		@Override
		public void setEndPreIncomingListener(PendingRequestHandler listener) {
			Logger.debug("MasterBusMgr", "setEndPreIncomingListener");
			endPreIncomingListener = listener;
		}
		/**
		 * A DeadObjectException means the slave process is gone. Its entry is dropped, so
		 * isConnected turns false, before the unchecked error is thrown. Other binder failures
		 * keep the entry and throw the checked BusException.
		 */
		@Override
		public void sendSipMessage(String sender, SipMessage message) throws BusException {
			ISlaveBus slave = getSlave(sender);
			if(slave == null) {
				throw new BusRuntimeException("Unknown enabler. enablerId=[" +
					sender + "]");
			}
			
			try {
				slave.sendMessage(new ParcelableMessage(message));
			} catch(DeadObjectException e) {
				Logger.infoTrace("MasterBusMgr", "MasterBusImpl.sendSipMessage", e);
				removeSlave(sender);
				throw new BusRuntimeException("dead connection. enablerId=[" +
					sender + "]");
			} catch(RemoteException e) {
				Logger.warnTrace("MasterBusMgr", "MasterBusImpl.sendSipMessage", e);
				throw new BusException("sendSipMessage error", e);
			}
		}
		@Override
		public void onCancel() {
			Logger.debug("MasterBusMgr", "onCancel");
			// Copied to a local so that a concurrent setOnCancelListener(null) cannot clear it
			// between the check and the call.
			CancelListener c = cancelListener;
			if(c != null) {
				c.onCancel();
			}
		}
		@Override
		public void setStartPreIncomingListener(PendingRequestHandler listener) {
			Logger.debug("MasterBusMgr", "setStartPreIncomingListener");
			startPreIncomingListener = listener;
		}
		@Override
		public void send(sip.core2.SipMessage notice) {
			Intent intent = NoticeUtils.toIntent(notice);
			// From SDK 34 the broadcast is made explicit to ImsEventReceiverForUI; below that it
			// stays implicit.
			if(Build.VERSION.SDK_INT >= 34) {
				intent.setClass(context, ImsEventReceiverForUI.class);
			}
			context.sendBroadcast(intent);
		}
		@Override
		public void setOnCancelListener(CancelListener listener) {
			Logger.debug("MasterBusMgr", "setOnCancelListener");
			cancelListener = listener;
		}
	}
	/**
	 * Called on the binder thread after connect and after disconnect. Anything it throws is logged
	 * and swallowed there.
	 */
	public interface ConnectionListener {
		void onConnected(String enablerId);
		void onDisconnected(String enablerId);
	}
	/**
	 * Turns a notice intent back into a notice and hands it to the InfoProvider, dropping it while
	 * none is set.
	 */
	public class MasterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(NoticeUtils.NOTICE_ACTION.equals(action)) {
				sip.core2.SipMessage notice = NoticeUtils.parseNotice(intent);
				Logger.verbose("MasterBusMgr", "onReceive. notice=[" + notice + "]");
				if(enablerManager != null) enablerManager.onNotice(notice);
			}
		}
	}
	/**
	 * Binder stub that slaves call into. These methods run on binder threads, so the slave map and
	 * the start blocks are touched only under their own locks.
	 */
	private final IBinder binder = new MasterBus.MasterBusStub() {
		@Override
		public void registerEnabler(ParcelableEnablerInfo info) {
			Logger.info("MasterBusMgr", "IMasterBus.install: enablerId=[" +
				info.getEnablerInfo().getKey() + "]");
			enablerManager.onEnablerUpdate(info.getEnablerInfo());
		}
		@Override
		public void connect(String enablerId, ParcelableEnablerInfo info,
		ISlaveBus slave) {
			Logger.info("MasterBusMgr", "IMasterBus.connect: enablerId=[" + enablerId + "]");
			// The slave is stored before any waiting start is notified, so when startEnabler
			// returns true, getSlave can already reach it.
			putSlave(enablerId, slave);
			enablerManager.onEnablerUpdate(info.getEnablerInfo());
			
			// wake up a pending start of this enabler
			synchronized(startBlocks) {
				StartBlock block = startBlocks.get(enablerId);
				if(block != null) {
					// started is set before notify so the waiter reads true when it wakes.
					// startEnabler never holds startBlocks while waiting on the block, so taking
					// both locks here cannot deadlock with it.
					block.started = true;
					Logger.debug("MasterBusMgr", "IMasterBus.connect. notify. enablerId=[" +
						enablerId + "], started=[" + block.started + "]");
					synchronized(block) {
						block.notify();
					}
				}
			}
			if(connectionListener != null) {
				try {
					connectionListener.onConnected(enablerId);
				} catch(Throwable e) {
					Logger.warnTrace("MasterBusMgr", "IMasterBus.connect: error", e);
				}
			}
		}
		@Override
		public void removeEnabler(String enablerId) {
			Logger.info("MasterBusMgr", "IMasterBus.uninstall: enablerId=[" +
				enablerId + "]");
			enablerManager.onEnablerDeleted(enablerId);
		}
		@Override
		public int getEnablerState(String enablerId) {
			int stat = enablerManager.getEnablerState(enablerId);
			Logger.info("MasterBusMgr", "IMasterBus.getEnablerState; enablerId=[" +
				enablerId + "], stat=[" + stat + "]");
			return stat;
		}
		@Override
		public String getStringInfo(int key) {
			String info = enablerManager.getStringInfo(key);
			Logger.verbose("MasterBusMgr", "IMasterBus.getStringInfo: key=[" +
				ImsInfo.getKeyName2(key) + "], val=[" + info + "]");
			return info;
		}
		@Override
		public boolean getBoolInfo(int key) {
			Logger.verbose("MasterBusMgr", "IMasterBus.getBoolInfo: key=[" +
				ImsInfo.getKeyName2(key) + "]");
			return enablerManager.getBoolInfo(key);
		}
		@Override
		public String getObjectInfo(int key) {
			// Always answers null; no key is looked up.
			return null;
		}
		@Override
		public ParcelableUri getUriInfo(int key) {
			// A null result passes back as null; any other value is wrapped so it can cross the
			// binder.
			AudioRoute uri = enablerManager.getUriInfo(key);
			if(uri == null)
				return null;
			else
				return new ParcelableUri(uri);
		}
		@Override
		public int getIntInfo(int key) {
			int info = enablerManager.getIntInfo(key);
			Logger.verbose("MasterBusMgr", "IMasterBus.getIntInfo: key=[" +
				ImsInfo.getKeyName2(key) + "], val=[" + info + "]");
			return info;
		}
		@Override
		public ParcelableAddress getAddressInfo(int key) {
			InetAddress info = enablerManager.getAddressInfo(key);
			if(info == null)
				return null;
			else
				return new ParcelableAddress(info);
		}
		@Override
		public void sendSipMessage(final String sender, ParcelableMessage message) {
			// A non-SIP message is only logged here, and the getSipMessage call below then throws
			// BusRuntimeException for it.
			int messageType = message.getType();
			if(messageType != 1) {
				Logger.warn("MasterBusMgr", "IMasterBus.sendSipMessage: illegal message type. sender=[" +
					sender + "], type=[" + messageType + "]");
			}
			// The InfoProvider runs on AsyncTaskRunner, so this binder call returns without
			// waiting, and anything the task throws is only logged in SipMessageTask.
			AsyncTaskRunner.execute(new SipMessageTask(sender, message.getSipMessage()));
		}
		@Override
		public void disconnect(String enablerId) {
			Logger.info("MasterBusMgr", "IMasterBus.disconnect: enablerId=[" +
				enablerId + "]");
			removeSlave(enablerId);
			if(connectionListener != null) {
				try {
					connectionListener.onDisconnected(enablerId);
				} catch(Throwable e) {
					Logger.warnTrace("MasterBusMgr", "IMasterBus.disconnect: error", e);
				}
			}
		}
	};
	private class SipMessageTask implements AsyncTaskRunner.AsyncTask {
		private final String sender;
		private final SipMessage message;
		SipMessageTask(String sender, SipMessage message) {
			this.sender = sender;
			this.message = message;
		}
		
		@Override
		public void run() {
			try {
				enablerManager.onSipMessage(sender, message);
			} catch(Throwable e) {
				Logger.warnTrace("MasterBusMgr", "IMasterBus.sendSipMessage: got exception", e);
			}
		}
	}

	/**
	 * Connected slaves keyed by enablerId, and each access locks the map itself. connect fills it.
	 * disconnect or a dead send removes one entry, and stop empties it.
	 */
	private HashMap<String, ISlaveBus> slaves = new HashMap<String, ISlaveBus>();

	private void putSlave(String enablerId, ISlaveBus slave) {
		synchronized(slaves) {
			slaves.put(enablerId, slave);
		}
	}

	private ISlaveBus getSlave(String enablerId) {
		synchronized(slaves) {
			return slaves.get(enablerId);
		}
	}

	private Context context = null;
	private InfoProvider enablerManager;
	private EnablerControl busImpl = null;
	private ConnectionListener connectionListener = null;
	
	/**
	 * startEnabler calls that are still waiting, keyed by enablerId and locked on the map itself.
	 * An entry exists only while its start is waiting.
	 */
	private HashMap<String, StartBlock> startBlocks = new HashMap<String, StartBlock>();

	private MasterBroadcastReceiver broadcastReceiver = null;
	private DeviceEnvironment receiverRegistrar = null;
	
	public MasterBusMgr(Context context) {
		this.context = context;
		busImpl = new MasterBusImpl();
		broadcastReceiver = new MasterBroadcastReceiver();
		// Taken from ObjectCache when the object is built. start and stop use it on SDK 34 and
		// above, and startEnabler uses it to build its intent.
		receiverRegistrar = (DeviceEnvironment)ObjectCache.get(10);
	}
	public IBinder getBinder() {
		return binder;
	}

	public EnablerControl getBusImpl() {
		return busImpl;
	}

	public MasterBroadcastReceiver getBroadcastReceiver() {
		return broadcastReceiver;
	}

	public boolean isConnected(String enablerId) {
		synchronized(slaves) {
			return slaves.containsKey(enablerId);
		}
	}
	public void removeSlave(String enablerId) {
		synchronized(slaves) {
			slaves.remove(enablerId);
		}
	}
	public void setEnablerManager(InfoProvider enablerManager) {
		this.enablerManager = enablerManager;
	}
	public void setConnectionListener(ConnectionListener l) {
		this.connectionListener = l;
	}
	
	/**
	 * Below SDK 34 the receiver is registered dynamically. From 34 on, the manager stores itself
	 * as user data so ImsEventReceiverForService can forward to it. stop undoes whichever branch
	 * ran.
	 */
	public void start() {
		if(Build.VERSION.SDK_INT >= 34) {
			Logger.debug("MasterBusMgr", "start: register intent receiver OS >= 14");
			receiverRegistrar.setUserData(this);
		} else {
			Logger.debug("MasterBusMgr", "start: register intent receiver");
			context.registerReceiver(broadcastReceiver,
					new IntentFilter(NoticeUtils.NOTICE_ACTION));
		}
	}
	
	public void stop() {
		if(Build.VERSION.SDK_INT >= 34) {
			Logger.debug("MasterBusMgr", "stop: unregister intent receiver OS >= 14");
			receiverRegistrar.setUserData(null);
		} else {
			Logger.debug("MasterBusMgr", "stop: unregister intent receiver");
			// An unregister failure, for example when start was never called, is logged, and stop
			// still clears the slaves.
			try {
				context.unregisterReceiver(broadcastReceiver);
			} catch(Throwable t) {
				Logger.warnTrace("MasterBusMgr", "stop. failed to unregister intent recevier", t);
			}
		}
		// Forgets all slaves without telling the connection listener.
		synchronized(slaves) {
			slaves.clear();
		}
	}
}
