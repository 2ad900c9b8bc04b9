package app.call.resolver;

import android.content.Context;
import android.net.Uri;

import app.sound.CallControl;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import net.oblafen.SipUri;
import sip.core.SipAddress;
import sip.core.SipRequest;

/**
 * A resolver for tests of screens that list and open: numbers pass through unchanged and no call
 * is placed (the program's own resolver needs the settings and the IMS service for these).
 */
public class PlainResolver extends CallServiceResolver {
    public SipUri resolveCallee(String protocol, SipUri domain, SipUri contact) {
        return null;
    }
    public String normalizeNumber(String number) {
        return number;
    }
    public Uri buildDialUri(String number, Context context) {
        return null;
    }
    public void dialCall(Context context, CallControl call, SipAddress remote, CallLogRecord history,
            SipRequest signature) {
    }
}
