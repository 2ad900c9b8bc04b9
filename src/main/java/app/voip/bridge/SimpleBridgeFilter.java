/*
 * Screens incoming call requests for the call service and turns missed ones into call-log entries
 * and notifications. selectTargets runs four checks in a fixed order (request URI, offered audio
 * formats, busy state, session timer) and returns the first rejection, or null to let the request
 * through, tagging accepted group calls with a header. Codec, timer and feature choices come from
 * the settings database and the IMS framework's values, keyed by network type and spec mode. A
 * broadcast receiver registered by start and removed by stop keeps the VoIP client's busy flag,
 * which checkBusy reads alongside the device call state. recordMissedCall is shared by the busy
 * path and onComplete.
 */
package app.voip.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import sip.core.SipAddress;
import sip.core.SipRequest;

import app.call.ComUtil;
import app.call.NotificationUtil;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.device.ObjectCache;
import app.util.AsyncTaskRunner;
import app.util.Logger;
import app.util.TelephonyUtils;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.altaria.android.ims.core.service.BasicIpphoneService;
import com.altaria.android.ims.core.service.ImsService;

import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import ims.ui.PrefKeys;

import mime.SdpContent;

import net.elnerel.MediaDescription;
import net.elnerel.RtpMapAttribute;
import net.elnerel.SdpAttribute;
import net.elnerel.SessionDescription;

import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import net.oblafen.TelUri;

import app.bus.BusException;

import sip.HeaderField;
import sip.Expires;

import sip.core2.ImsFramework;
import sip.core2.ProfileRegistry;
import sip.core2.SessionConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters incoming call requests before they reach the call service.
 *
 */
class SimpleBridgeFilter implements SessionConfig.Listener {
    /** framework of ims bus */
    private ImsFramework session;
    /** context */
    private Context context;
    /** flag for busy */
    private boolean busy;
    /** receives the busy state of the VoIP client */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("SimpleBridgeFilter", "onReceive: " + intent);
            // Only the busy action changes the flag; a missing "phone.state" extra counts as not
            // busy.
            if (ImsActions.ACTION_IMS_BUSY.equals(intent.getAction())) {
                busy = intent.getBooleanExtra("phone.state", false);
                Logger.debug("SimpleBridgeFilter", "onReceive: busy = " + busy);
            }
        }
    };

    /**
     * Initialize this filter.
     * @param session framework of IMS
     * @param context context
     */
    SimpleBridgeFilter(ImsFramework session, Context context) {
        // Starts not busy; the receiver stays unregistered until start is called.
        this.session = session;
        this.context = context;
        this.busy = false;
    }

    /**
     * Returns a 486 result when the device is in a call or the client has reported busy, and null
     * otherwise; both busy cases record a missed call first. The device check runs first, so when
     * both hold only its extra steps run: the idle timer is restarted with 10000 and the service
     * is told of a device-busy rejection, which happens only when the context is a
     * BasicIpphoneService.
     */
    private SessionConfig.Destination checkBusy(SipRequest request) {
        if (TelephonyUtils.isInCall2(context)) {
            Logger.info("SimpleBridgeFilter", "checkBusy: Device call state is busy.");
            recordMissedCall(request);
            if (context instanceof BasicIpphoneService) {
                ((BasicIpphoneService) context).stopIdleTimer();
                ((BasicIpphoneService) context).scheduleIdleTimer(10000);
                ((BasicIpphoneService) context).onCallRejected(BasicIpphoneService.RejectCause.DEVICE_BUSY);
            } else {
                Logger.warn("SimpleBridgeFilter", "checkBusy: unexpected context,context=["
                        + context + "]");
            }
            return new SessionConfig.Destination(486, "Device call state is busy");
        }
        // The client-busy path only logs and records the call; it leaves the idle timer untouched.
        if (busy) {
            Logger.info("SimpleBridgeFilter", "checkBusy: VoIP client is busy.");
            recordMissedCall(request);
            return new SessionConfig.Destination(486, "VoIP client is busy");
        }

        return null;
    }
    /**
     * Checks whether the request-URI contains a registered URI or not.
     * @param request incoming request
     * @return if the URI matches, return null;
     *          if it does not match, return a 404 result
     */
    private SessionConfig.Destination checkRequestUri(SipRequest request) {
        // With the check switched off every request passes. Otherwise both the user and the host
        // of the request URI must equal those of the registered URI. Any exception on the way,
        // such as a null registered URI or a URI that is not a SipUri, is logged and falls through
        // to the same 404 as a mismatch.
        if (!isUinfoCheckEnabled()) {
            Logger.verbose("SimpleBridgeFilter", "skip checking random uinfo");
            return null;
        }
        SipUri registeredUri = null;
        SipUri requestUri = null;
        try {
            registeredUri = (SipUri) getRegisteredUri();
            requestUri = (SipUri) request.getRequestUri();
            if (registeredUri.getUser().equals(requestUri.getUser())
                    && registeredUri.getHost().equals(requestUri.getHost())) {
                Logger.verbose("SimpleBridgeFilter", "request/registering URI match: req=["
                        + requestUri + "], reg=[" + registeredUri + "]");
                return null;
            } else {
                Logger.warn("SimpleBridgeFilter", "request/registering URI mismatch: req=["
                        + requestUri + "], reg=[" + registeredUri + "]");
            }
        } catch (Exception e) {
            Logger.warn("SimpleBridgeFilter", "failed to check request/registering URIs: req=["
                    + requestUri + "], reg=[" + registeredUri + "]", e);
        }
        return new SessionConfig.Destination(404, "unexpected request URI");
    }
    /**
     * Checks session-expires field.
     * @param request incoming request
     * @return if the session-expires is not smaller than min-SE, return null;
     *          if it is, return a 422 result
     */
    private SessionConfig.Destination checkSessionExpires(SipRequest request) {
        // The timer check applies only when the request carries the "timer" option tag, and a
        // request without the expires header passes. Equal values pass: min-SE 90 against
        // session-expires 60 gives 422 with a header carrying 90, while 90 against 90 returns
        // null.
        if (request.hasOptionTag(235012178, "timer")) {
            Expires expires = (Expires) request.getFirstHeader(50921549);
            if (null == expires) {
                return null;
            }
            long minSE = SettingsDatabase.getItem(context, "spitz.call",
                    65543).getIntValue();
            long sessionExpires = expires.getDeltaSeconds();
            if (minSE > sessionExpires) {
                Logger.info("SimpleBridgeFilter", "too small session-expires: session-expires=["
                        + sessionExpires + "],min-se=[" + minSE + "]");
                Expires hExpires = new Expires();
                hExpires.setDeltaSeconds(minSE);
                HeaderField fExpires = new HeaderField(17367075, hExpires);
                return new SessionConfig.Destination(422,
                        "Session Interval Too Small", fExpires);
            }
        }
        return null;
    }
    /**
     * Checks Audio codec.
     * @param request request
     * @return if server side support any codec that client side offered,
     *          return null; if both side cannot talk with same codec,
     *          return a 488 result
     */
    private SessionConfig.Destination checkMedia(SipRequest request) {
        // Accepts as soon as any audio media line offers a format in the supported set; formats
        // are compared as the strings that appear in the offer. Non-audio media are skipped, so an
        // offer with no audio at all ends in 488.
        Set<String> supported = getSupportedTypes();
        StringBuffer buffer = new StringBuffer("supported=[");
        for (String element : supported) {
            buffer.append(element).append(", ");
        }
        buffer.delete(buffer.length() - 2, buffer.length()).append("]");
        Logger.warn("SimpleBridgeFilter", buffer.toString());
        SessionDescription session = ((SdpContent) request.getContentBody()).getSession();
        int mediaCount = session.getMediaDescriptionCount();
        for (int i = 0; i < mediaCount; i++) {
            MediaDescription media = session.getMediaDescription(i);
            if ("audio".equals(media.getMediaType())) {
                int fmntCount = media.getFormatCount();
                StringBuffer fmtBuffer = new StringBuffer("offer=[");
                for (int j = 0; j < fmntCount; j++) {
                    if (j > 0) {
                        fmtBuffer.append(", ");
                    }
                    fmtBuffer.append(media.getFormat(j));
                }
                Logger.warn("SimpleBridgeFilter", fmtBuffer.append("]").toString());
                for (int k = 0; k < fmntCount; k++)
                    if (supported.contains(media.getFormat(k))) {
                        return null;
                    }
                // When no listed format matches and the spec mode is NcomFmc, each rtpmap
                // attribute of the same media line gets a second chance through isSilkSupported;
                // otherwise the loop moves on to the next media line.
                if (ProfileRegistry.isNcomFmc(getSpecMode())) {
                    for (int rtpmapIdx = 0; rtpmapIdx < media.getAttributeCount(); rtpmapIdx++) {
                        SdpAttribute typeAttr = media.getAttribute(rtpmapIdx);
                        if (typeAttr instanceof RtpMapAttribute
                                && isSilkSupported((RtpMapAttribute) typeAttr)) {
                            return null;
                        }
                    }
                }
            }
        }
        Logger.warn("SimpleBridgeFilter", "No acceptable media are found.");
        return new SessionConfig.Destination(488, "Media are unacceptable");
    }

    /**
     * Get local tel number.
     * @param request request
     * @return if everything is work fine, return local tel number
     *          else return null
     */
    private String getLocalTelNumber(SipRequest request) {
        // The stored setting is preferred. The user part of the To URI is used only when reading
        // the setting throws, and a failure there as well gives null.
        String result = null;
        try {
            result = ComUtil.getStringSettingForCall(context, PrefKeys.S_TELNO);
        } catch (Exception e) {
            Logger.warn("SimpleBridgeFilter", "failed to get VoIPConfig.S_TELNO", e);
            try {
                SipUri uri = (SipUri) request.getTo().getUri();
                result = uri.getUser();
            } catch (Exception e2) {
                Logger.warn("SimpleBridgeFilter", "failed to get tel number in To header");
                return null;
            }
        }
        return result;
    }
    /**
     * Get tel number in P-N-RepNo.
     * @param request request
     * @return if everything is work fine, return tel number in P-N-RepNo
     *          else return null
     */
    private String getRepNoHeader(SipRequest request) {
        // An absent header gives null without parsing. A tel URI yields its number and a SIP URI
        // its user part; any other URI kind or a parse error gives null.
        String phead = request.getHeaderValueByName("P-N-RepNo");
        if (null == phead) {
            return null;
        }
        AudioRoute rep = null;
        String repNo = null;
        try {
            rep = AudioRoute.parse(phead);
            if (rep.isTelUri()) {
                repNo = ((TelUri) rep).getNumber();
            } else if (rep.isSipUri()) {
                repNo = ((SipUri) rep).getUser();
            } else {
                Logger.warn("SimpleBridgeFilter", "P-N-RepNo has unknown URI");
                return null;
            }
        } catch (Exception e) {
            Logger.error("SimpleBridgeFilter", "failed to parse P-N-RepNo"
                    + " header field: " + phead, e);
            return null;
        }
        return repNo;
    }
    /**
     * Get registered URIs.
     * @return if everything is work fine, return AudioRoute
     *          if an exception occur, return null
     */
    private AudioRoute getRegisteredUri() {
        try {
            // A BusException is swallowed so callers see null, which checkRequestUri then turns
            // into a 404.
            return session.getPayload(327683);
        } catch (BusException e) {
        }
        return null;
    }
    /**
     * Gets spec mode.
     * @return if everything is work fine, return spec mode
     *          else return spec origin value
     */
    private int getSpecMode() {
        try {
            // Any exception gives ProfileRegistry.NONE instead of propagating.
            return session.getInt(65537);
        } catch (Exception e) {
            Logger.warn("SimpleBridgeFilter", "stop: failed to get spec mode", e);
            return ProfileRegistry.NONE;
        }
    }
    /**
     * This method gets supported filter codecs.
     * @return supported codec type set
     */
    private Set<String> getSupportedTypes() {
        Set<String> supported = new HashSet<String>();
        int networkType = -1;
        try {
            networkType = session.getInt(65542);
        } catch (Exception e) {
            Logger.warn("SimpleBridgeFilter", "failed to get network type", e);
        }
        // offset of the codec setting keys for the network type
        int delta = -1;
        // Network types 1 and 6 share delta 1 and type 0 gives 0. An unknown type or a failed read
        // leaves -1, which shifts each key down by one. For example, type 1 reads key 131083 for
        // format "0" and 131081 for "8".
        switch (networkType) {
        case 0:
            delta = 0;
            break;
        case 1:
            delta = 1;
            break;
        case 6:
            delta = 1;
            break;
        default:
            break;
        }

        if (SettingsDatabase.getItem(context, "spitz.call",
                131082 + delta).getBoolValue()) {
            supported.add("0");
        }
        if (SettingsDatabase.getItem(context, "spitz.call",
                131080 + delta).getBoolValue()) {
            supported.add("8");
        }
        if (SettingsDatabase.getItem(context, "spitz.call",
                131084 + delta).getBoolValue()) {
            supported.add("9");
        }
        if (SettingsDatabase.getItem(context, "spitz.call",
                131086 + delta).getBoolValue()) {
            supported.add("18");
        }
        // Format "3" uses its own pair of keys instead of the offset: 131123 only for delta 0, and
        // 131124 for delta 1 and also for -1.
        if (0 == delta) {
            if (SettingsDatabase.getItem(context, "spitz.call",
                    131123).getBoolValue()) {
                supported.add("3");
            }
        } else {
            if (SettingsDatabase.getItem(context, "spitz.call",
                    131124).getBoolValue()) {
                supported.add("3");
            }
        }
        return supported;
    }
    /**
     * Check the specified setting.
     * @param key settings key
     * @return if the setting is true, return true; else return false
     */
    private boolean isSettingEnabled(int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, "spitz.call", key);
        // A missing settings item counts as disabled rather than throwing.
        return null != item && item.getBoolValue();
    }
    /**
     * Checks whether incoming call address is same as the local tel number
     * or not. If the two numbers are different and "P-N-RepNo" exists, this is
     * a group call.
     * @param request request
     * @return if it is a group call, return true;
     *          if not, return false
     */
    private synchronized boolean isGroupCall(SipRequest request) {
        // Four conditions must all hold: an NcomFmc spec mode with index at least 6, a P-N-RepNo
        // header, a known local number, and a local number that differs from the number parsed
        // from that header. When the header is present but can't be parsed, getRepNoHeader returns
        // null, which never equals the local number, so the request counts as a group call.
        int specMode = getSpecMode();
        if (!ProfileRegistry.isNcomFmc(specMode)
                || ProfileRegistry.getIndex(specMode) < 6) {
            return false;
        }
        String repNoHead = request.getHeaderValueByName("P-N-RepNo");
        if (null == repNoHead) {
            return false;
        }
        String telNumber = getLocalTelNumber(request);
        if (null == telNumber) {
            return false;
        }

        Logger.debug("SimpleBridgeFilter", "isGroupCall: telno=[" + telNumber
                + "],p-n-repno=[" + repNoHead + "]");
        return !telNumber.equals(getRepNoHeader(request));
    }

    /**
     * check RtpMapAttribute.
     * @param typeAttr rtpmap attribute
     * @return if  match, return true; if not, return false
     */
    private boolean isSilkSupported(RtpMapAttribute typeAttr) {
        // Only SILK entries at clock rates 8000, 12000, 16000 or 24000 can match, and each rate is
        // gated by its own setting. Network type 0 uses one set of keys and any other readable
        // type uses the other set, while an unreadable type (-1) rejects outright. Rates are
        // compared as strings.
        int networkType = -1;
        try {
            networkType = session.getInt(65542);
        } catch (Exception e) {
            Logger.warn("SimpleBridgeFilter", "failed to get network type", e);
        }
        if (networkType == -1) {
            return false;
        }
        if (networkType == 0) {
            if (!"SILK".equals(typeAttr.getEncodingName())) {
                return false;
            }
            if ("8000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131099);
            }
            if ("12000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131102);
            }
            if ("16000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131105);
            }
            if ("24000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131108);
            }
        } else {
            if (!"SILK".equals(typeAttr.getEncodingName())) {
                return false;
            }
            if ("8000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131111);
            }
            if ("12000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131114);
            }
            if ("16000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131117);
            }
            if ("24000".equals(typeAttr.getClockRate())) {
                return isSettingEnabled(131120);
            }
        }
        return false;
    }

    /**
     * Checks whether the random uinfo check is enabled or not.
     * @return true if enabled; false if disabled.
     */
    private boolean isUinfoCheckEnabled() {
        // Reads the flag through the framework, not through the settings database used elsewhere
        // here.
        return session.isEnabledFor("framework", 131091);
    }
    /**
     * Shows missed call notification.
     * @param record Call log record.
     */
    private void notifyMissedCallRecord(CallLogRecord record) {
        NotificationUtil.showMissedCallNotification(context, record);
    }
    /**
     * Record missed call to database, and shows the notification.
     * @param request request
     */
    private void recordMissedCall(SipRequest request) {
        // Group calls are never logged or notified here. The new record is passed to the
        // resolver's dialCall with the caller and the request; its number, name, incoming type and
        // call id are read after that step.
        if (isGroupCall(request)) {
            return;
        }
        SipAddress caller = request.getFrom();
        Logger.info("SimpleBridgeFilter", "missedNotification: caller=[" + caller + "]");
        CallLogRecord record = new CallLogRecord(3);
        record.setDate(System.currentTimeMillis());
        CallServiceResolver jaltaTix = (CallServiceResolver)
                SpitzApplication.getObject(2);
        jaltaTix.dialCall(context, null, caller, record, request);

        // With push calls on, the latest stored push-call record for the same number is given zero
        // duration and the fields of the new record, then written back through insertCallLog; if
        // none is found, nothing is written. Without push calls, the new record itself is saved.
        if (PushCallUtils.isPushCallEnabled(context)) {
            CallLogRecord recordInDb = PushCallUtils.getLatestPushCallRecord(
                    context, record.getNumber());
            if (null != recordInDb) {
                recordInDb.setDuration(0L);
                recordInDb.setCachedName(record.getCachedName());
                recordInDb.setIncomingCallType(record.getIncomingCallType());
                recordInDb.setCallIdentifier(record.getCallIdentifier());
                ((CallLogGateway) ObjectCache.get(8)).insertCallLog(context, recordInDb);
            } else {
                Logger.warn("SimpleBridgeFilter",
                        "Failed to update missed push call record: cannot find record in DB.");
            }
        } else {
            ((CallLogGateway) ObjectCache.get(8)).saveCallLog(context, record);
        }

        // In smart PBX mode the notification is shown on a background task and the push dialog is
        // closed; otherwise the generic missed-call notification is used. Either way, the push
        // state store is then set to false with the display name from the resolver.
        if (context instanceof BasicIpphoneService && ((BasicIpphoneService) context).isSmartPbxMode()) {
            AsyncTaskRunner.run(() -> notifyMissedCallRecord(record));
            ((BasicIpphoneService) context).onPushDialogEnded();
        } else {
            NotificationUtil.onMissedCall(context);
        }
        ((BaseComApplication) context.getApplicationContext()).getPushStateStore()
                .update(false, jaltaTix.parseDisplayName(session));
    }

    @Override
    public synchronized void onStateChanged(int state) {
    }
    @Override
    public synchronized boolean acceptsResponse(SipRequest request) {
        // Always false, so this listener takes no responses.
        return false;
    }

    @Override
    public SessionConfig.Destination selectTargets(SipRequest request) {
        // For an initial request with push calls on, the idle timer is stopped and the push reason
        // cleared before any check runs, and only when the context is an ImsService.
        if (PushCallUtils.isPushCallEnabled(context)) {
            if (request.isInitial()) {
                if (context instanceof ImsService) {
                    ((ImsService) context).stopIdleTimerSync();
                    ((ImsService) context).setPushProcessReason(null);
                }
            }
        }
        // Checks run in this order and the first non-null result is returned; null means accept.
        // checkBusy is the only check that records a missed call itself, so URI or media
        // rejections never reach that step, and the session timer is checked last.
        SessionConfig.Destination result = checkRequestUri(request);
        if (null != result) {
            return result;
        }
        result = checkMedia(request);
        if (null != result) {
            return result;
        }
        result = checkBusy(request);
        if (null != result) {
            return result;
        }
        result = checkSessionExpires(request);
        if (null != result) {
            return result;
        }
        // Accepted group calls get X-ncomfmc-b-group set to the parsed P-N-RepNo number, which is
        // null when that header fails to parse.
        if (isGroupCall(request)) {
            request.addParsedHeader("X-ncomfmc-b-group", getRepNoHeader(request));
        }
        return null;
    }

    @Override
    public synchronized void onMessage(SipRequest request) {
    }
    @Override
    public synchronized void onRetry(SipRequest request, int statusCode) {
    }

    @Override
    public void onComplete(SipRequest request) {
        // Records a missed call through the same path as checkBusy, so group calls are skipped
        // here too.
        Logger.debug("SimpleBridgeFilter", "rejectedRequest");
        recordMissedCall(request);
    }
    /**
     * Starts this filter.
     */
    public void start() {
        Logger.debug("SimpleBridgeFilter", "start");
        // busy is reset so that a state left from an earlier run does not reject calls before a
        // fresh broadcast arrives. From SDK 33 the receiver is registered as not exported to other
        // apps.
        busy = false;
        IntentFilter busyFilter = new IntentFilter(ImsActions.ACTION_IMS_BUSY);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(callStateReceiver, busyFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(callStateReceiver, busyFilter);
        }
    }
    /**
     * Stops this filter.
     */
    public void stop() {
        Logger.debug("SimpleBridgeFilter", "stop");
        try {
            // Unregistering a receiver that is not registered throws, for example when stop runs
            // without start, so every Throwable is caught and logged; busy is cleared either way.
            context.unregisterReceiver(callStateReceiver);
        } catch (Throwable e) {
            Logger.warn("SimpleBridgeFilter", "stop: failed to unregister recevier", e);
        }
        busy = false;
    }
}
