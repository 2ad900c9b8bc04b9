package app.call.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import app.call.CallingStateMonitor;
import app.call.resolver.PlainResolver;
import app.contacts.ui.ImsActions;
import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.sound.CallControl;
import app.ui.ContactsTabTest;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.IntentActions;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.CallService;
import com.altaria.android.ims.framework.master.MasterBusMgr;
import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import extension.CallStateInfo;
import ims.info.InfoProvider;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.oblafen.AudioRoute;
import net.oblafen.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import parser.SipMessageParser;
import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core2.SessionConfig;
import sip.session.LoopbackHost;
import sip.session.MediaSession;
import sip.session.VoipCall;

/**
 * Calls through the call service's handler, its controller and the call states to the SIP
 * session, with a peer on UDP loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class CallFlowTest {

	/** Calls go to the SIP peer on this machine, through the app's call service. */
	static class Resolver extends PlainResolver {
		public SipUri resolveCallee(String number, SipUri domain, SipUri contact) {
			try {
				return (SipUri) AudioRoute.parse("sip:" + number + "@127.0.0.1");
			} catch (Exception e) {
				return null;
			}
		}
		public CallHandler createCallService(Service service) {
			return new CallHandler(service);
		}
		public Intent createBaseIntent(Context context) {
			return super.createBaseIntent(context).setClass(context, CallService.class);
		}
		public Intent createDialIntent(Context context) {
			return super.createDialIntent(context).setClass(context, CallService.class);
		}
		public Class<?> getInCallClass() {
			return com.altaria.android.ims.call.client.CallActivity.class;
		}
		public Class<?> getActivityClass() {
			return com.altaria.android.ims.call.client.MainActivity.class;
		}
		public void dialCall(Context context, CallControl call, SipAddress remote, CallLogRecord history,
				sip.core.SipRequest signature) {
			history.setNumber(((SipUri) remote.getUri()).getUser());
		}
	}

	/** The call settings as the application defines them at its start: ints 0, flags off. */
	private static void defineSettings(Context context, String enabler, int[][] ranges) {
		for (int[] range : ranges) {
			for (int key = range[0]; key <= range[1]; key++) {
				int type = (key >> 16) & 0x0f;
				ImsSettingsItem.Builder item = new ImsSettingsItem.Builder(enabler, SettingsContract.KeyTypes.APPLICATION,
						key, Integer.toString(key), type == 2 ? SettingsContract.DataTypes.BOOL
								: type == 3 ? SettingsContract.DataTypes.STRING
								: type == 7 ? SettingsContract.DataTypes.LONG : SettingsContract.DataTypes.INT);
				if (type == 2) {
					item.setDefaultBool(key == 131082 && "spitz.call".equals(enabler));
				} else if (type == 3) {
					item.setDefaultString("");
				} else if (type == 7) {
					item.setDefaultLong(0L);
				} else {
					item.setDefaultInt(!"spitz.call".equals(enabler) ? 0 : key == 65537 ? 2
							: key == 65542 ? 1800 : key == 65543 ? 90 : key == 65549 ? 40000 : key == 65550 ? 40100 : key == 65556 ? 20 : key == 65574 ? 1 : 0);
				}
				SettingsDatabase.saveItem(context, item.build());
			}
		}
	}

	/** The SIP messages that the call service sends to the IMS service over the bus (one bus a process). */
	private static final BlockingQueue<SipMessage> atService = new LinkedBlockingQueue<SipMessage>();

	/** The IMS service's side of the bus: registered and connected; SIP runs on the loopback host. */
	private class ServiceSide implements InfoProvider {
		public String getStringInfo(int keyId) { return null; }
		public int getIntInfo(int keyId) { return keyId == 65539 || keyId == 65540 ? 1 : 0; }
		public InetAddress getAddressInfo(int keyId) { return InetAddress.getLoopbackAddress(); }
		public boolean getBoolInfo(int keyId) { return false; }
		public int getEnablerState(String enablerId) { return 0; }
		public AudioRoute getUriInfo(int keyId) {
			try {
				return AudioRoute.parse("sip:alice@127.0.0.1");
			} catch (Exception e) {
				return null;
			}
		}
		public void onNotice(sip.core2.SipMessage notice) { }
		public void onSipMessage(String enablerId, SipMessage msg) { atService.add(msg); }
		public void onEnablerUpdate(SessionConfig config) { }
		public void onEnablerDeleted(String enablerId) { }
	}

	/** One a process, as the call service's side of the bus that binds to it. */
	private static MasterBusMgr master;
	private LoopbackHost host;
	private DatagramSocket peer;
	private int hostPort;
	private CallService service;
	private CallHandler handler;
	private CallActivity screen;
	private ActivityController<CallActivity> screenController;
	private CallController controller;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		FreshProcess.keys();
		atService.clear();
		// the IMS service part's launcher names the service; this one names the package
		ObjectCache.put(1, new ImsServiceLauncher(app) {
			public Intent getStartIntent(Context context) {
				return super.getStartIntent(context).setPackage(context.getPackageName());
			}
			public Intent getBeagleIntent(Context context) {
				return super.getBeagleIntent(context).setPackage(context.getPackageName());
			}
		});
		ObjectCache.put(2, new Resolver());
		ObjectCache.put(8, new CallLogGateway());
		ObjectCache.put(9, new CallLogStore());
		// the IMS service's bus, as the application class and the service set it up
		DeviceEnvironment.setConfig(app.getPackageName(), app.getPackageName() + ".action.", null, null, null, null, null);
		DeviceEnvironment environment = new DeviceEnvironment();
		ObjectCache.put(10, environment);
		if (master == null) {
			master = new MasterBusMgr(app);
			master.setEnablerManager(new ServiceSide());
			master.start();
		}
		shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(
				environment.createPrimaryIntent(app).setPackage(app.getPackageName()),
				new ComponentName(app, "ImsService"), master.getBinder());
		SettingsDatabase.saveItem(app, new ImsSettingsItem.Builder("framework", SettingsContract.KeyTypes.FRAMEWORK,
				65537, "S_PROFILE", SettingsContract.DataTypes.STRING).setDefaultString("ims").build());
		defineSettings(app, "spitz.call", new int[][] {{65537, 65600}, {131073, 131130}, {196609, 196612},
				{1114113, 1114190}, {1179649, 1179649}, {1245185, 1245190}, {1507329, 1507329}});
		defineSettings(app, "framework", new int[][] {{131073, 131130}});
		try {
			CallingStateMonitor.init(RuntimeEnvironment.getApplication());
		} catch (RuntimeException alreadyThere) {
			// one monitor per process
		}
		host = new LoopbackHost();
		host.set(65537, 2);             // sessions at most
		host.set(65542, 1800);          // session expiry and its least value
		host.set(65543, 90);
		host.set(65549, 40000);         // RTP ports
		host.set(65550, 40100);
		host.set(65556, 20);            // ptime
		host.set(131082, true);         // G.711 u-law on the mobile network
		host.set(65574, 1);
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		hostPort = probe.getLocalPort();
		probe.close();
		host.stack.openConnection(1, "127.0.0.1", hostPort, 1);
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(5000);
		host.stack.sendViaTcp((SipUri) AudioRoute.parse("sip:127.0.0.1:" + peer.getLocalPort()));

		// the call service, bound by the call screen as the application binds it
		service = Robolectric.buildService(CallService.class).create().get();
		Intent bind = new Resolver().createDialIntent(app);
		IBinder binder = service.onBind(bind);
		handler = ((CallService.LocalBinder) binder).getCallSession();
		controller = (CallController) ObjectCache.get(16);
		shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, CallService.class), binder);
		CallControl control = controller.getAudioController();
		// the calls of the loopback host reach the call service as those of the IMS service do
		VoipCall voip = VoipCall.create("spitz.call", host.framework);
		voip.setListener(control.getAudio());
		voip.getSessionManager().setOnInvitedListener(control);
		voip.start();
	}

	@After
	public void tearDown() {
		peer.close();
		host.close();
	}

	private SipMessage receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
		peer.receive(p);
		return new SipMessageParser().parse(false, new ByteArrayInputStream(p.getData(), 0, p.getLength()), null);
	}

	private void send(String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), hostPort));
	}

	/** Runs the main looper until the condition holds. */
	public void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String state() {
		return controller.getState().getStateCode();
	}

	/** Android hands the app's start of the call service to it: the service that the intent names. */
	private Intent nextStartOfCallService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		while (ImsActions.ACTION_IMS_BIND.equals(start.getAction())) {
			start = shadowOf(app).getNextStartedService();    // a bind, listed by Robolectric
		}
		assertEquals(CallService.class.getName(), start.getComponent() != null ? start.getComponent().getClassName()
				: app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		return start;
	}

	/** An INVITE from the peer rings and the call screen binds; then the user answers if asked to. */
	private SipResponse incomingCall(boolean answer) throws Exception {
		// the IMS service starts the call service's enabler through the bus; it waits for the
		// call service to connect back
		shadowOf((Application) RuntimeEnvironment.getApplication()).clearStartedServices();
		Thread starter = new Thread(() -> master.getBusImpl().startEnabler("spitz.call"));
		starter.start();
		for (int i = 0; i < 100 && shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
			Thread.sleep(20);
		}
		service.onStartCommand(nextStartOfCallService(), 0, 1);
		// the sound and bus part is one per process: a later test finds its bus connected
		until(() -> "0100".equals(state())
				|| controller.getAudioController().isBusConnected());
		int port = peer.getLocalPort();
		String sdp = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 41000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
		send("INVITE sip:alice@127.0.0.1:" + hostPort + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK-in1\r\n"
				+ "From: <sip:bob@127.0.0.1>;tag=bob1\r\n"
				+ "To: <sip:alice@127.0.0.1>\r\n"
				+ "Call-ID: in1@127.0.0.1\r\nCSeq: 1 INVITE\r\nMax-Forwards: 70\r\n"
				+ "Contact: <sip:bob@127.0.0.1:" + port + ">\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);

		SipResponse ringing = (SipResponse) receive();
		while (ringing.getStatusCode() < 180) {
			ringing = (SipResponse) receive();
		}
		assertEquals(180, ringing.getStatusCode());
		until(() -> "0400".equals(state()));

		// the call screen binds, then the user answers
		screenController = Robolectric.buildActivity(CallActivity.class).create();
		screen = screenController.get();
		until(() -> "0410".equals(state()));
		if (!answer) {
			return ringing;
		}
		handler.sendMessage(handler.obtainMessage(400, new CallAction(CallAction.ACTION_ACCEPT)));
		until(() -> "0610".equals(state()));
		SipResponse ok = (SipResponse) receive();
		while (ok.getStatusCode() < 200) {
			ok = (SipResponse) receive();
		}
		return ok;
	}

	@Test
	public void incomingCallRingsAndIsAnswered() throws Exception {
		SipResponse ok = incomingCall(true);
		assertEquals(200, ok.getStatusCode());
		assertTrue(new String(ok.getContent(), StandardCharsets.UTF_8).contains("RTP/AVP 0"));
		// the answered call is listed as incoming, no longer as missed
		assertEquals(1, controller.getCurrentCall().getType());
		// the remote control (headset keys) is told of the ringing call (4, a key answers it),
		// then of the call in talk (5, a key ends it)
		// with the words that GET_CALL_STATE gives for them
		List<String> modes = new ArrayList<>();
		for (Intent start; (start = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if ("com.garrebex.voip.android.extension.action.START".equals(start.getAction())) {
				CallStateInfo info = (CallStateInfo) start.getSerializableExtra("call_state");
				modes.add(info.getMode() + " " + org.robolectric.util.ReflectionHelpers.getField(info, "state"));
			}
		}
		assertEquals(List.of("4 Ringing", "5 In call"), modes);
	}

	@Test
	public void callOfAContactIsLoggedUnderItsName() throws Exception {
		// the phone's contacts hold the caller's number
		Robolectric.setupContentProvider(ContactsTabTest.PhoneBook.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ContactsTabTest.addContact("Bob", "bob");

		incomingCall(true);
		assertEquals("Bob", controller.getCurrentCall().getCachedName());
	}

	@Test
	public void muteSilencesTheCallAndKeypadDigitsStillGoOut() throws Exception {
		incomingCall(true);
		MediaSession media = controller.getAudioController().getAudio();
		// the answered call sends its voice, whatever the ringer was set to
		assertFalse(media.isMuted());
		screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.muteButtonId()).performClick();
		until(media::isMuted);
		screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.keyStarId()).performClick();
		screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.keyHashId()).performClick();
		// the keypad shows the digits that its call has sent; the call stays silent
		assertEquals("*#", ((android.widget.TextView) screen.findViewById(
				com.altaria.android.ims.call.ResourceIds.ViewIds.keypadDisplayId())).getText().toString());
		assertTrue(media.isMuted());
		screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.muteButtonId()).performClick();
		until(() -> !media.isMuted());
	}

	@Test
	public void speakerTurnsOnAndOffAndItsToggleCanBeTappedAgain() throws Exception {
		incomingCall(true);
		android.media.AudioManager audio = (android.media.AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		android.widget.ToggleButton speaker = screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.speakerButtonId());
		speaker.performClick();
		// the toggle waits for the engine's route report, then can be tapped again
		until(() -> audio.isSpeakerphoneOn() && speaker.isChecked() && speaker.isEnabled());
		speaker.performClick();
		until(() -> !audio.isSpeakerphoneOn() && !speaker.isChecked() && speaker.isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
	public void keypadOpenedFromItsHandleSendsTheKeyTappedOnTheScreen() throws Exception {
		incomingCall(true);
		screenController.start().resume().visible();
		screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.keypadToggleId()).performClick();
		ShadowLooper.idleMainLooper();
		// a finger on the middle of key 5, where the window shows it
		View key = screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.key5Id());
		int[] at = new int[2];
		key.getLocationInWindow(at);
		float x = at[0] + key.getWidth() / 2f, y = at[1] + key.getHeight() / 2f;
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		assertEquals("5", ((android.widget.TextView) screen.findViewById(
				com.altaria.android.ims.call.ResourceIds.ViewIds.keypadDisplayId())).getText().toString());
	}

	@Test
	public void ringingCallShowsAnswerAndDeclineAndNoEnd() throws Exception {
		incomingCall(false);
		screenController.start().resume().visible();
		assertTrue(screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.acceptButtonId()).isShown());
		assertTrue(screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.rejectButtonId()).isShown());
		assertFalse(screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.cancelButtonId()).isShown());
		assertFalse(screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.terminateButtonId()).isShown());
	}

	@Test
	public void declinedCallShowsItsCauseAsText() throws Exception {
		incomingCall(false);
		android.widget.TextView cause = screen.findViewById(com.altaria.android.ims.call.ResourceIds.ViewIds.causeTextId());
		handler.sendMessage(handler.obtainMessage(400, new CallAction(CallAction.ACTION_REJECT)));
		until(() -> cause.getText().length() > 0);
		// the decline's own text, with no code; not counted as missed
		assertEquals(6, controller.getCallResult().resolveResult(controller.getCurrentCall()));
		assertEquals(screen.getString(com.altaria.android.ims.call.ResourceIds.StringIds.canceledMessageId()),
				cause.getText().toString());
		assertNull(shadowOf(notifications()).getNotification(4098));
		SipResponse response = (SipResponse) receive();
		while (response.getStatusCode() < 200) {
			response = (SipResponse) receive();
		}
		assertEquals(603, response.getStatusCode());
	}

	@Test
	public void holdOfTheUserIsOfferedAndAccepted() throws Exception {
		SipResponse ok = incomingCall(true);
		int port = peer.getLocalPort();
		send("ACK sip:alice@127.0.0.1:" + hostPort + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK-ack1\r\n"
				+ "From: <sip:bob@127.0.0.1>;tag=bob1\r\nTo: " + ok.getHeaderValueByName("To") + "\r\n"
				+ "Call-ID: in1@127.0.0.1\r\nCSeq: 1 ACK\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
		// the call is confirmed once its session has taken the ACK: a hold before that goes out as
		// a re-INVITE while the answer still waits for its ACK, and the dialog refuses its 200
		until(() -> controller.getCallSession(controller.getCurrentCallId()).isConnected());

		// the hold button, switched on
		handler.sendMessage(handler.obtainMessage(400, new CallAction(CallAction.ACTION_HOLD, CallAction.POS_START)));
		until(() -> "0710".equals(state()));
		SipMessage msg = receive();
		while (!(msg instanceof SipRequest) || !((SipRequest) msg).isInvite()) {
			msg = receive();
		}
		SipRequest reInvite = (SipRequest) msg;
		assertTrue(new String(reInvite.getContent(), StandardCharsets.UTF_8).contains("a=sendonly"));
		String sdp = "v=0\r\no=bob 1 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 41000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=recvonly\r\n";
		send("SIP/2.0 200 OK\r\nVia: " + reInvite.getHeaderValueByName("Via") + "\r\n"
				+ "From: " + reInvite.getHeaderValueByName("From") + "\r\nTo: " + reInvite.getHeaderValueByName("To") + "\r\n"
				+ "Call-ID: " + reInvite.getCallId() + "\r\nCSeq: " + reInvite.getHeaderValueByName("CSeq") + "\r\n"
				+ "Contact: <sip:bob@127.0.0.1:" + port + ">\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
		until(() -> "0720".equals(state()));
	}

	@Test
	public void callCancelledBeforeTheAnswerEnds() throws Exception {
		incomingCall(false);
		int port = peer.getLocalPort();
		send("CANCEL sip:alice@127.0.0.1:" + hostPort + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK-in1\r\n"
				+ "From: <sip:bob@127.0.0.1>;tag=bob1\r\nTo: <sip:alice@127.0.0.1>\r\n"
				+ "Call-ID: in1@127.0.0.1\r\nCSeq: 1 CANCEL\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
		SipResponse response = (SipResponse) receive();
		while (response.getStatusCode() != 487) {
			response = (SipResponse) receive();
		}
		// the call ends without a card and the service goes back to idle
		until(() -> "0000".equals(state()));
		assertEquals(487, controller.getCallResult().getCause());
		// a missed call: the missed-call notification counts it
		assertEquals(1, shadowOf(notifications()).getNotification(4098).number);
	}

	/** The user dials out: the call screen binds and the INVITE goes to the IMS service. */
	public void dialOut() throws Exception {
		// the IMS service reports the registration and the network
		Context context = RuntimeEnvironment.getApplication();
		CallingStateMonitor.getInstance().getCallReceiver().onReceive(context,
				new Intent(IntentActions.updateRegisteringAction).putExtra("registering", true));
		CallingStateMonitor.getInstance().getCallReceiver().onReceive(context,
				new Intent(IntentActions.connectionStateUpdatedAction).putExtra("network_connected", true));
		// the call screen opens with the dialled number and starts the call service with it
		shadowOf((Application) context).clearStartedServices();
		Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("sip:bob@127.0.0.1"));
		CallActivity activity = screen = Robolectric.buildActivity(CallActivity.class, dial).create().get();
		service.onStartCommand(nextStartOfCallService(), 0, 1);
		until(() -> !"0000".equals(state()));

		// the call screen binds once the bus to the IMS service is up
		until(() -> controller.getAudioController().isBusConnected());
		handler.onActivityBound(activity, true);
		until(() -> "0210".equals(state()));
	}

	@Test
	public void outgoingCallIsAnsweredAndEnded() throws Exception {
		dialOut();
		SipRequest invite = (SipRequest) atService.poll(5, TimeUnit.SECONDS);
		assertTrue(invite.isInvite());
		assertTrue(invite.getRequestUri().toString().contains("bob@127.0.0.1"));
		String sdp = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 41000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
		master.getBusImpl().sendSipMessage("spitz.call", new SipMessageParser().parse(false, new ByteArrayInputStream(
				("SIP/2.0 200 OK\r\nVia: " + invite.getHeaderValueByName("Via") + "\r\n"
				+ "From: " + invite.getHeaderValueByName("From") + "\r\nTo: <sip:bob@127.0.0.1>;tag=bob1\r\n"
				+ "Call-ID: " + invite.getCallId() + "\r\nCSeq: " + invite.getHeaderValueByName("CSeq") + "\r\n"
				+ "Contact: <sip:bob@127.0.0.1:5070>\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp)
				.getBytes(StandardCharsets.UTF_8)), null));
		until(() -> "0610".equals(state()));

		// the user ends the call
		handler.sendMessage(handler.obtainMessage(400, new CallAction(CallAction.ACTION_TERMINATE)));
		until(() -> atService.stream().anyMatch(m -> ((SipRequest) m).isBye()));
		// a connected call that the user ends shows no cause text
		assertEquals(1, controller.getCallResult().resolveResult(controller.getCurrentCall()));
		assertEquals("", ((android.widget.TextView) screen.findViewById(
				com.altaria.android.ims.call.ResourceIds.ViewIds.causeTextId())).getText().toString());
	}
}
