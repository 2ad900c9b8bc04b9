/*
 * Converts SipMessage notices to and from Android Intents with the NOTICE_ACTION action. The
 * integer "type" extra selects the notice subclass, and each type keeps its fields under its own
 * prefixed extra keys; toIntent writes these keys and parseNotice reads the same ones back. Every
 * intent carries the source id, and it carries the destination id only when that is not null. For
 * an unknown type, parseNotice logs it and returns null, while toIntent returns an intent holding
 * only the common extras.
 */
package enabler;

import android.content.Intent;

import sip.core.SipEvent;
import sip.core.OutboundEvent;
import sip.core.SipRequest;
import sip.core.SipResponse;

import com.altaria.android.ims.framework.bus.ParcelableEnablerError;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.net.sip.ParcelableDialogId;

import app.util.IntentExtras;

import app.util.Logger;

import app.device.DeviceEnvironment;

import sip.core2.SipMessage;
import sip.core2.SipErrorMessage;
import sip.core2.ModeMessage;
import sip.core2.RegistrationMessage;
import sip.core2.SessionMessage;
import sip.core2.DialogMessage;
import sip.core2.ErrorInfo;
import sip.core2.ResultEvent;
import sip.core2.StatusEvent;
import sip.core2.TransitionEvent;
import sip.core2.VersionUtil;

public class NoticeUtils
{

	/**
	 * Set on every intent that toIntent builds; parseNotice does not check it.
	 */
	public static final String NOTICE_ACTION = DeviceEnvironment.configValue2 + "Notice";

	/**
	 * Rebuilds the notice that a matching toIntent call encoded. A missing "type" reads as -1 and
	 * falls to the default branch, which gives null; missing int extras within a known type also
	 * read as -1.
	 */
	public static SipMessage parseNotice(final Intent intent)
	{
		SipMessage notice = null;
		final int messageType = intent.getIntExtra("type", -1);
		final String source = intent.getStringExtra("srcId");
		final String destination = intent.getStringExtra("dstId");
		ParcelableMessage req, res;
		ParcelableDialogId dialogId;
		ErrorInfo error;
		switch (messageType) {
		case 1:
			error = null;
			ParcelableEnablerError cause = IntentExtras.getParcelableExtra(intent, "frmupd.cause",
					ParcelableEnablerError.class);
			// The cause is optional. When toIntent had no cause the extra is absent, and error
			// stays null.
			if (cause != null)
				error = cause.getEnablerError();
			notice = new VersionUtil(intent.getIntExtra("frmupd.type", -1), error);
			break;
		case 2:
			error = null;
			cause = IntentExtras.getParcelableExtra(intent, "statupd.cause", ParcelableEnablerError.class);
			if (cause != null)
				error = cause.getEnablerError();
			notice = new TransitionEvent(source, destination, intent.getIntExtra("statupd.prev",
					-1), intent.getIntExtra("statupd.curr", -1), error);
			break;
		case 3:
			notice = new RegistrationMessage(source, destination, intent.getIntExtra("regupd.stat",
					-1));
			break;
		case 4:
			// Only mode 1 is rebuilt with a max-wait. toIntent writes control.max-wait for every
			// mode, but other modes use the constructor without it.
			final int mode = intent.getIntExtra("control.mode", -1);
			if (mode == 1)
				notice = new ModeMessage(source, destination, mode, intent.getLongExtra(
						"control.max-wait", -1L));
			else
				notice = new ModeMessage(source, destination, mode);
			break;
		case 5:
			final int code = intent.getIntExtra("sessupd.code", -1);
			dialogId = IntentExtras.getParcelableExtra(intent, "sessupd.dlgid", ParcelableDialogId.class);
			notice = new SessionMessage(source, destination, code, dialogId.getDialogId());
			break;
		case 6:
			final String subType = intent.getStringExtra("siperr.subtype");
			SipRequest request = null;
			SipResponse response = null;
			// Request and response may both be present. Each reads the same siperr.dlgid extra, so
			// attachedId is set when either message exists.
			ParcelableDialogId attachedId = null;
			req = IntentExtras.getParcelableExtra(intent, "siperr.req", ParcelableMessage.class);
			if (req != null) {
				attachedId = IntentExtras.getParcelableExtra(intent, "siperr.dlgid", ParcelableDialogId.class);
				request = (SipRequest) req.getSipMessage();
			}
			res = IntentExtras.getParcelableExtra(intent, "siperr.res", ParcelableMessage.class);
			if (res != null) {
				attachedId = IntentExtras.getParcelableExtra(intent, "siperr.dlgid", ParcelableDialogId.class);
				response = (SipResponse) res.getSipMessage();
			}
			final SipEvent sipError = new SipEvent(SipEvent.EventType.Error,
					SipEvent.ErrorSubType.valueOf(subType), request, response);
			final ResultEvent resultEvent = new ResultEvent(source, destination, sipError);
			if (attachedId != null)
				resultEvent.setAttachment(attachedId.getDialogId());
			notice = resultEvent;
			break;
		case 7:
			// The subscription id travels as sipob.flow and the reason as sipob.regid, the same
			// keys toIntent uses.
			final String subscriptionId = intent.getStringExtra("sipob.flow");
			final String reason = intent.getStringExtra("sipob.regid");
			final OutboundEvent outboundState = new OutboundEvent(
					OutboundEvent.OutboundState.valueOf(intent.getStringExtra("sipob.subtype")),
					null, reason);
			outboundState.setSubscriptionId(subscriptionId);
			notice = new StatusEvent(source, destination, outboundState);
			break;
		case 8:
			final String dlgId = intent.getStringExtra("dialog.id");
			final int state = intent.getIntExtra("dialog.state", -1);
			notice = new DialogMessage(source, destination, dlgId, state);
			break;
		case 10:
			notice = new SipErrorMessage(source, destination, intent.getIntExtra(
					"quick.recovery.type", -1), intent.getIntExtra("quick.recovery.cause", -1));
			break;
		default:
			Logger.warn("NoticeUtils", "unknown notice message. type=["
					+ SipMessage.MessageType.typeName(messageType) + "], [" + messageType + "]");
		}
		return notice;
	}

	public static Intent toIntent(final SipMessage notice)
	{
		final Intent intent = new Intent(NoticeUtils.NOTICE_ACTION);
		intent.putExtra("type", notice.getMessageType());
		intent.putExtra("srcId", notice.getSource());
		if (notice.getDestination() != null)
			intent.putExtra("dstId", notice.getDestination());
		switch (notice.getMessageType()) {
		case 1:
			final VersionUtil version = (VersionUtil) notice;
			intent.putExtra("frmupd.type", version.getUpdateType());
			final ErrorInfo cause = version.getCause();
			if (cause != null)
				intent.putExtra("frmupd.cause", new ParcelableEnablerError(cause));
			break;
		case 2:
			final TransitionEvent statusUpdate = (TransitionEvent) notice;
			intent.putExtra("statupd.prev", statusUpdate.getPrevious());
			intent.putExtra("statupd.curr", statusUpdate.getCurrent());
			final ErrorInfo error = statusUpdate.getCause();
			if (error != null)
				intent.putExtra("statupd.cause", new ParcelableEnablerError(error));
			break;
		case 3:
			final RegistrationMessage registration = (RegistrationMessage) notice;
			intent.putExtra("regupd.stat", registration.getRegStatus());
			break;
		case 4:
			final ModeMessage modeMessage = (ModeMessage) notice;
			intent.putExtra("control.mode", modeMessage.getMode());
			intent.putExtra("control.max-wait", modeMessage.getMaxWait());
			break;
		case 5:
			final SessionMessage req = (SessionMessage) notice;
			intent.putExtra("sessupd.code", req.getCode());
			intent.putExtra("sessupd.dlgid", new ParcelableDialogId(req.getSession()));
			break;
		case 6:
			final ResultEvent resultEvent = (ResultEvent) notice;
			intent.putExtra("siperr.subtype", resultEvent.getReason().getSubType().name());
			if (resultEvent.getReason().getRequest() != null) {
				// When both request and response exist, the response's dialog id is written second
				// and replaces the request's id under siperr.dlgid.
				intent.putExtra("siperr.dlgid", new ParcelableDialogId(resultEvent.getReason()
						.getRequest().getTransaction().getSessionId()));
				intent.putExtra("siperr.req", new ParcelableMessage(resultEvent.getReason()
						.getRequest()));
			}
			if (resultEvent.getReason().getResponse() != null) {
				intent.putExtra("siperr.dlgid", new ParcelableDialogId(resultEvent.getReason()
						.getResponse().getTransaction().getSessionId()));
				intent.putExtra("siperr.res", new ParcelableMessage(resultEvent.getReason()
						.getResponse()));
			}
			break;
		case 7:
			final StatusEvent statusEvent = (StatusEvent) notice;
			// toString is written here, and parseNotice reads it back with OutboundState.valueOf,
			// so the round trip depends on the constant's string form being its name.
			intent.putExtra("sipob.subtype", statusEvent.getStatus().getSubType().toString());
			// Optional fields are written only when set; parseNotice then receives null for them
			// from getStringExtra.
			if (statusEvent.getStatus().getSubscriptionId() != null)
				intent.putExtra("sipob.flow", statusEvent.getStatus().getSubscriptionId());
			if (statusEvent.getStatus().getReason() != null)
				intent.putExtra("sipob.regid", statusEvent.getStatus().getReason());
			break;
		case 8:
			final DialogMessage dialogMessage = (DialogMessage) notice;
			intent.putExtra("dialog.id", dialogMessage.getDialogId());
			intent.putExtra("dialog.state", dialogMessage.getState());
			break;
		case 10:
			final SipErrorMessage errorMessage = (SipErrorMessage) notice;
			intent.putExtra("quick.recovery.type", errorMessage.getType());
			intent.putExtra("quick.recovery.cause", errorMessage.getCause());
			break;
		default:
			Logger.warn("NoticeUtils", "unknown notice message. type=["
					+ SipMessage.MessageType.typeName(notice.getMessageType()) + "], ["
					+ notice.getMessageType() + "]");
		}
		return intent;
	}

}
