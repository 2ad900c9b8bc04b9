/*
 * Static pass-throughs for call labels: each method takes the object SpitzApplication.getObject
 * returns for index 2, casts it to CallServiceResolver, forwards its arguments to one resolver
 * method and returns that result unchanged. A differently typed object there makes the cast throw
 * ClassCastException.
 */
package app.call;

import android.app.Activity;
import android.content.Context;

import com.altaria.android.ims.call.SpitzApplication;

import app.call.resolver.CallServiceResolver;

public class CallLabelLookup {
    public static String getCallerName(final Context context, final long callLabel) {
        return ((CallServiceResolver) SpitzApplication.getObject(2)).getCallerLabel(context, callLabel);
    }

    public static String getCallerNumber(final Context context, final long callLabel) {
        return ((CallServiceResolver) SpitzApplication.getObject(2)).getContactName(context, callLabel);
    }

    public static String getLocalizedCallLabel(final Activity activity, final long callLabel) {
        return ((CallServiceResolver) SpitzApplication.getObject(2)).getDurationText(activity, callLabel);
    }
}
