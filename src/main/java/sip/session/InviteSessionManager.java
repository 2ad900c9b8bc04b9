/*
 * Accepts incoming INVITEs and creates outgoing calls, keeping every resulting CallSession in one
 * shared list. The constructor registers an InviteHandler that gets this object as its
 * InviteListener. startSession screens each incoming request in turn (listener reject code,
 * unsupported Require tags, session limit), builds a CallSession under the lock and hands it to
 * the OnInvitedListener. createOutgoingSession applies the same limit under the same lock. The
 * bulk methods (stop, halt, recover, terminate) each work on a snapshot of the list, and many
 * settings are read through the endpoint's framework.
 */
package sip.session;

import app.bus.BusException;
import app.log2.LogSink;
import logging.LoggerFactory;
import app.net.ConnectorException;
import app.net.HeaderParseException;
import sip.errors.InvalidSyntaxException;
import net.oblafen.AudioRoute;
import sip.HeaderField;
import sip.MethodList;
import sip.OptionTagList;
import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core2.ProfileRegistry;
import sip.core2.SessionConfig;
import sip.core2.TransactionUser;
import sip.session2.InviteDialogSession;
import sip.session2.InviteHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InviteSessionManager implements InviteHandler.InviteListener
{
	/**
	 * Consulted for each incoming INVITE: getRejectCode first, where a positive code refuses the
	 * call, then shouldAccept, then onGroupSession or onInvited once the session exists.
	 * onRejected fires only when the session limit turns a call away.
	 */
	public static interface OnInvitedListener
	{
		public boolean shouldAccept(SipAddress invitee);
		public void onInvited(CallSession entry);
		public void onGroupSession(CallSession session);
		public void onRejected(SipAddress invitee, SipRequest request);
		public int getRejectCode(SipAddress invitee);
	}

	private static final LogSink log = LoggerFactory.getLogger(InviteSessionManager.class);

	private VoipCall endpoint;
	/**
	 * Holds every live CallSession and is guarded by its own monitor. Group sessions are stored
	 * here too, but countActiveSessions skips them.
	 */
	private LinkedList<CallSession> sessions = new LinkedList<CallSession>();
	private OnInvitedListener listener;
	/**
	 * Held only around count-then-add in startSession2 and createOutgoingSession, so two
	 * concurrent setups cannot both pass the limit. Removal and the bulk methods use the list
	 * monitor alone.
	 */
	private Lock lock = new ReentrantLock();
	private InviteHandler invite;

	public InviteSessionManager(VoipCall endpoint, List<TransactionUser> transactionUsers)
	{
		this.endpoint = endpoint;
		// The handler is appended to the caller-supplied list, so that list must be mutable.
		this.invite = new InviteHandler("spitz.invite", endpoint, 100, this);
		transactionUsers.add(invite);
	}

	@Override
	public boolean accepts(SipRequest req)
	{
		// Only requests of message type 2 are taken; any other type is refused before anything is
		// logged.
		if (req.getMessageType() != 2)
		{
			return false;
		}

		log.logInfo("isAcceptable; req=["+req+"]");

		return true;
	}

	/**
	 * Screening runs before any CallSession exists, and each failure there terminates the dialog
	 * session. shouldAccept is asked before the session limit is checked, so the listener is
	 * consulted even for calls later refused with 486. setOnInvitedListener must have been called
	 * first, since these steps call the listener.
	 */
	@Override
	public void startSession(InviteDialogSession session, SipRequest req) throws ConnectorException
	{
		CallSession callSession = null;
		SipAddress caller = req.getFrom();

		log.logFatal("incoming call from caller=["+caller+"]");

		if (listener == null)
		{
			log.logNotice("onInvited; listener=[null]");
		}

		// checkReceivable has already sent the reject response, so only the dialog is closed here.
		if (!checkReceivable(req))
		{
			session.terminate();
			return;
		}

		try
		{
			// checkUnsupportedTags sends the 420 itself and throws; the catch closes the dialog
			// and rethrows so the caller still sees the failure.
			checkUnsupportedTags(req);
		}
		catch (ConnectorException e)
		{
			session.terminate();
			throw e;
		}

		boolean shouldAccept = listener.shouldAccept(caller);

		try
		{
			callSession = startSession2(session, req);
		}
		catch (ConnectorException e)
		{
			session.terminate();
			throw e;
		}
		catch (MaxSessionsException e)
		{
			/** The call was already rejected by `startSession2` method. */
			return;
		}

		try
		{
			// From here on, failures terminate the CallSession itself, which is already in the
			// session list.
			callSession.startAutoRejectTimer();

			// Without shouldAccept there is no alert, but the listener still receives the session
			// and the auto-reject timer is running.
			if (shouldAccept)
			{
				callSession.alert();
			}

			log.logFatal("onInvited; listener=["+listener.getClass().getName()+"]");

			// INVITEs carrying the X-ncomfmc-b-group header go to onGroupSession; the same header
			// also exempts them from the session limit.
			if (isGroupInvite(req))
			{
				listener.onGroupSession(callSession);
			}
			else
			{
				listener.onInvited(callSession);
			}
		}
		catch (Exception e)
		{
			log.logException("onInvited; failed to send 180 response", e);
			callSession.terminate();
		}
	}

	private boolean checkReceivable(SipRequest req)
	{
		SipAddress caller = req.getFrom();

		// A code above zero becomes the response status, e.g. 486 sends a 486 response. Zero or
		// negative lets the call through. A failed send is only logged, and the call is still
		// refused.
		int code = listener.getRejectCode(caller);
		if (code > 0)
		{
			log.logDebug("incoming call is not receivable. caller=[" + caller + "]");
			SipMessage resp = req.createResponse(code);
			try
			{
				resp.send();
			}
			catch (IOException e)
			{
				log.logError("onInvited; failed to send error response. ecode=["+code+"]", e);
			}
			return false;
		}
		return true;
	}

	private void checkUnsupportedTags(SipRequest req) throws ConnectorException
	{
		OptionTagList tags = findUnsupportedTags(req);
		// Both null (no Require header) and an empty list let the request pass.
		if (tags != null && tags.size() > 0)
		{
			log.logDebug("onInvited; unsupported tags are found. tags=["+tags.toString()+"]");
			SipMessage response = req.createResponse(420);
			try
			{
				// Unsupported header
				response.setHeader(201457750, tags.toString());
				response.send();
			}
			catch (IOException e)
			{
				log.logError("onInvited; failed to send 420 response", e);
			}
			// Thrown even when the 420 could not be sent, so the INVITE never proceeds.
			throw new ConnectorException(tags.toString());
		}
	}

	private boolean checkSessionLimit(SipRequest req)
	{
		if (hasGroupHeader(req))
		{
			return true;
		}

		SipAddress caller = req.getFrom();

		// maximum number of sessions
		int maxCalls = getSettings().getInt(65537);
		int sessions = countActiveSessions();
		// Example: with max 2 and three listed sessions of which one is a group session, the count
		// is 2, so this non-group INVITE gets 486 and onRejected.
		if (sessions >= maxCalls)
		{
			log.logNotice("max sessions are already online. sessions=["+sessions+"], max=["+maxCalls+"]");

			SipMessage resp = req.createResponse(486);
			try
			{
				resp.send();
			}
			catch (IOException e)
			{
				log.logError("onInvited; failed to send 486 response", e);
			}

			listener.onRejected(caller, req);

			return false;
		}

		log.logFatal("onInvited; sessions=["+sessions+"], max=["+maxCalls+"]");

		return true;
	}

	private CallSession startSession2(InviteDialogSession session, SipRequest req) throws ConnectorException
	{
		CallSession callSession = null;

		try
		{
			lock.lock();
			// On refusal the 486 has already been sent; the dialog is closed, and
			// MaxSessionsException lets startSession return without further action.
			if (!checkSessionLimit(req))
			{
				session.terminate();
				throw new MaxSessionsException("Max sessions are already online");
			}

			callSession = createSession(session, req);
			addSession(callSession);
		}
		finally
		{
			lock.unlock();
		}

		// The state update runs after unlock, so it never holds the lock.
		callSession.updateCallState(2);

		return callSession;
	}

	private void addSession(CallSession session)
	{
		log.logInfo("addSession,count=["+sessions.size()+"],mgr=["+this+"]");
		// The sizes logged around the add are read outside the monitor and only approximate the
		// count.
		synchronized (sessions)
		{
			sessions.add(session);
		}
		log.logInfo("addSession,count=["+sessions.size()+"],mgr=["+this+"]");
	}

	private OptionTagList findUnsupportedTags(SipRequest req)
	{
		// A required 100rel counts as unsupported only when setting 65539 equals this value.
		final int P_100REL = 0;

		// Require header
		HeaderField header = req.getHeader(201457730);
		if (header == null)
		{
			return null;
		}

		OptionTagList tags = new OptionTagList();

		try
		{
			// Only 100rel is examined; other required tags are never added. Example: for "Require:
			// 100rel, timer" with setting 0 the result is [100rel] and a 420; with any other
			// setting it is empty.
			for (String tag : header.getOptionTagSet())
			{
				if ("100rel".equals(tag))
				{
					CallSettingNames config = getSettings();
					int rel = config.getInt(65539);

					if (rel == P_100REL)
					{
						tags.addOption("100rel");
					}
				}
			}
		}
		catch (InvalidSyntaxException e)
		{
			// A parse error is logged and the tags found so far are returned, so a malformed
			// header alone does not refuse the call.
			log.logException("checkUnspportedTags: unexpected exception", e);
		}

		return tags;
	}

	private boolean hasGroupHeader(SipRequest invite)
	{
		if (invite == null)
		{
			return false;
		}

		// Only the presence of the header matters; its value is not examined.
		String group = invite.getHeaderValueByName("X-ncomfmc-b-group");

		return group != null;
	}

	private boolean isGroupInvite(SipRequest invite)
	{
		return hasGroupHeader(invite);
	}

	protected boolean isEngineReady()
	{
		return endpoint.isRegisterRecovering();
	}

	protected boolean isSmartPbxMode()
	{
		try
		{
			return endpoint.getFramework().isEnabled(131078);
		}
		catch (Exception e)
		{
			log.logNotice("failed to get smart-pbx mode");
			return false;
		}
	}

	/**
	 * Outgoing counterpart of startSession2: the limit is checked under the same lock, but
	 * overflow throws MaxSessionsException to the caller with no SIP response. The dialog comes
	 * from the handler and is wrapped by createIncomingSession.
	 */
	protected CallSession createOutgoingSession(SipAddress callee, AudioRoute route, boolean isTelUri)
	{
		CallSession session = null;
		try
		{
			lock.lock();
	
			// maximum number of sessions
			int maxCalls = getSettings().getInt(65537);
			int sessions = 0;
			
			// In spec mode, every listed session whose digits are not yet sent counts, group
			// sessions included; otherwise countActiveSessions excludes group sessions.
			if (isSpecMode())
			{
				synchronized (this.sessions)
				{
					for (CallSession clone : this.sessions)
					{
						if (!clone.isDigitsSent())
						{	
							sessions++;
						}
					}
				}
			}
			else
			{
				sessions = countActiveSessions();
			}

			if (sessions >= maxCalls)
			{
				log.logNotice("max sessions are already online. sessions=["+sessions+"], max=["+maxCalls+"]");

				throw new MaxSessionsException("Max sessions are already online");
			}

			InviteDialogSession invite = this.invite.createSession(callee, route, route, isTelUri);
			// Smart-PBX mode is read for each call; a failed lookup counts as disabled.
			invite.setSpbxMode(isSmartPbxMode());

			session = createIncomingSession(invite);

			addSession(session);
		}
		finally
		{
			lock.unlock();
		}

		session.updateCallState(1);

		return session;
	}

	protected void terminateActiveSessions()
	{
		log.logInfo("onActive,count=["+sessions.size()+"],mgr=["+this+"]");
	
		LinkedList<CallSession> clones;
		synchronized (sessions)
		{
			// Iterating a copy lets sessions leave the list during the loop without a
			// ConcurrentModificationException, and the monitor is not held while sessions run.
			// Entries stay listed here.
			clones = (LinkedList<CallSession>)sessions.clone();
		}
	
		for (CallSession session : clones)
		{
			log.logInfo("terminating session,session=["+session+"]");
			session.finishPendingTermination();
		}
	}

	protected void applyConfig(sip.core2.SipMessage msg)
	{
		endpoint.getFramework().onNotice(msg);
	}

	protected void quickStop()
	{
		log.logDebug("quickStop");
	
		LinkedList<CallSession> clones;
		synchronized (sessions)
		{
			clones = (LinkedList<CallSession>)sessions.clone();
			// The list is cleared in the same monitor block as the copy, so a concurrent
			// terminateAll or haltAll cannot pick up the same sessions.
			sessions.clear();
		}
	
		for (CallSession session : clones)
		{
			session.quickStop();
		}
	}

	protected void recoverSessions()
	{
		log.logInfo("recoverSessions,count=["+sessions.size()+"],mgr=["+this+"]");
	
		LinkedList<CallSession> clones;
		synchronized (sessions)
		{
			clones = (LinkedList<CallSession>)sessions.clone();
		}
	
		for (CallSession session : clones)
		{
			session.recover();
		}
	}

	protected boolean removeSession(CallSession session)
	{
		log.logInfo("removeSession,session=["+session+"],count=["+sessions.size()+"],mgr=["+this+"]");
		synchronized (sessions)
		{
			// Returns false when the session was not listed, for example after quickStop,
			// terminateAll or haltAll emptied the list.
			return sessions.remove(session);
		}
	}

	protected void scheduleTask(TimerTask task, long delay)
	{
		endpoint.getFramework().scheduleTimerTask(task, delay);
	}

	public void setOnInvitedListener(OnInvitedListener listener)
	{
		log.logInfo((listener != null) 
			? "setOnInvitedListener; listener=["+listener.getClass().getName()+"]"
			: "setOnInvitedListener; listener=[null]" );

		this.listener = listener;
	}

	protected void startManager()
	{
		log.logDebug("start");
	}

	/**
	 * The timeout is only logged. Sessions stay in the list, and a failed stop is logged so that
	 * the remaining sessions are still stopped.
	 */
	protected void stopManager(long timeout)
	{
		log.logDebug("stop. wait=["+timeout+"]");

		LinkedList<CallSession> clones;
	 
		synchronized (sessions)
		{
			clones = (LinkedList<CallSession>)sessions.clone();
		}

		for (CallSession session : clones)
		{
			try
			{
				session.stop();
			}
			catch (IOException e)
			{
				log.logCritical("failed to stop session", e);
			}
		}
	}

	protected void cancelTask(TimerTask task)
	{
		endpoint.getFramework().cancelTimerTask(task);
	}

	public void terminateAll()
	{
		LinkedList<CallSession> clones;
		synchronized (sessions)
		{
			// Cleared under the monitor before any session is terminated, so later removeSession
			// calls for these sessions return false.
			clones = (LinkedList<CallSession>)sessions.clone();
			sessions.clear();
		}

		for (CallSession session : clones)
		{
			session.terminateSession();
		}
	}

	protected boolean containsSession(CallSession session)
	{
		synchronized (sessions)
		{
			return sessions.contains(session);
		}
	}

	protected int countActiveSessions()
	{
		// Counting under the monitor gives a total for one consistent state of the list.
		synchronized (sessions)
		{
			int count = 0;

			Iterator<CallSession> iter = sessions.iterator();

			while (iter.hasNext())
			{
				SipRequest initialRequest = iter.next().getInitialInvite();
				if (!hasGroupHeader(initialRequest))
				{
					count++;
				}
			}

			return count;
		}
	}

	protected CallSession createIncomingSession(InviteDialogSession invite)
	{
		return new CallSession(this, invite);
	}

	protected CallSession createSession(InviteDialogSession invite, SipRequest req) throws ConnectorException
	{
		return new CallSession(this, invite, req);
	}

	protected CallSettingNames getSettings()
	{
		// Throws ClassCastException if the endpoint's store is not a CallSettingNames.
		return (CallSettingNames)endpoint.getStore();
	}

	protected SessionConfig getAudioConfig()
	{
		return endpoint.createInfo();
	}

	public InetAddress getLocalAddress()
	{
		return endpoint.getLocalAddress();
	}

	protected MethodList getTransport()
	{
		return invite.getMessageFactory();
	}

	protected String getDisplayName() throws BusException
	{
		String value = endpoint.getFramework().getString(196617);

		return value;
	}

	protected int getSessionTimeout()
	{
		return endpoint.getFramework().getInt(65542);
	}

	protected MediaSession getMediaSession()
	{
		return endpoint.getMediaSession();
	}

	protected int getMaxSessions()
	{
		return endpoint.getFramework().getInt(65537);
	}

	protected void haltAll()
	{
		log.logDebug("halt");
	
		LinkedList<CallSession> clones;
		synchronized (sessions)
		{
			clones = (LinkedList<CallSession>)sessions.clone();
			sessions.clear();
		}
	
		for (CallSession session : clones)
		{
			// terminateSession still runs when stop throws, because the IOException is caught
			// first.
			try
			{
				session.stop();
			}
			catch (IOException e)
			{
				log.logCritical("failed to stop session", e);
			}
	
			session.terminateSession();
		}
	}

	protected boolean isTimerEnabled() throws BusException
	{
		return endpoint.getFramework().isEnabled(131077);
	}

	protected boolean isReinviteEnabled() throws BusException
	{
		return endpoint.getFramework().isEnabled(131076);
	}

	/**
	 * True while the call service is active, that is after the registration made it ACTIVE.
	 */
	protected boolean isVoipRegistered()
	{
		return endpoint.getState() == ServiceState.ACTIVE;
	}

	protected boolean isVoipEnabled()
	{
		try
		{
			return endpoint.getFramework().isEnabled(131098);
		}
		catch (Exception e)
		{
			log.logNotice("failed to get voip mode");
			return false;
		}
	}

	/**
	 * True on a mobile network, network type 0.
	 */
	protected boolean isCellular()
	{
		return getSessionTimeout() == 0;
	}

	/**
	 * True when the bearer name starts with "vpn", in any case.
	 */
	protected boolean isVpnActive()
	{
		try
		{
			String bearer = getDisplayName();
			return bearer != null && bearer.toLowerCase().startsWith("vpn");
		}
		catch (BusException e)
		{
			return false;
		}
	}

	/**
	 * The sessions still in the list keep the audio interface; true when there is one.
	 */
	protected boolean switchInterface()
	{
		return countActiveSessions() > 0;
	}

	/**
	 * Derived from setting 65537 read through the framework, whereas the session limit itself is
	 * read from the store via getSettings. Any runtime failure counts as not spec mode.
	 */
	boolean isSpecMode()
	{
		try
		{
			int max = getMaxSessions();

			return ProfileRegistry.isNcomFmc(max)
					&& ProfileRegistry.getIndex(max) >= 6;
		}
		catch (RuntimeException e)
		{
			log.logError("Failed to get spec mode", e);
		}

		return false;
	}
}
