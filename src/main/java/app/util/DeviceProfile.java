/*
 * Holds per-device behaviour flags that are read once from an XML asset and served through static
 * getters. The first getter that needs a flag calls loadDeviceProfile, which parses the asset with
 * a SAX ProfileHandler for the current model and copies the handler's results into the static
 * fields; later calls return the cached values. The handler walks section elements such as
 * early-wifi or proximity. A nested device element whose model attribute equals the device model
 * turns on the flag of the section that is currently open. Version and build queries such as
 * getVersionCode read the platform directly and never load the profile.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceProfile {


    /**
     * Guards the one-time load in loadDeviceProfile.
     */
    private static boolean loaded = false;
    /**
     * When this is null, the asset DeviceProfile.xml is read. deviceModelOverride and
     * sdkVersionOverride likewise replace Build.MODEL and Build.VERSION.SDK_INT when set to a
     * non-null value or a value other than -1.
     */
    private static String profileFileName = null;
    private static String deviceModelOverride = null;
    private static int sdkVersionOverride = -1;

    /**
     * These defaults apply until a profile loads and are kept when loading fails. Each one mirrors
     * a field of ProfileHandler.
     */
    private static boolean earlyWifi = false;
    private static boolean lazyMobile = false;
    private static float proximityThreshold = 0.1f;
    private static boolean reverse = false;
    private static boolean uncatchableCallPrivileged = false;
    private static boolean catchableCallPrivileged = false;
    private static boolean uncatchableNewOutgoingCall = false;
    private static boolean defaultRouteSpeaker = false;
    private static boolean dialogButtonCollapsed = false;
    private static boolean enableSlideEndCallButton = false;
    private static boolean checkNwSuspendEvent = false;
	private static boolean proximityMethodCall = false;

    /**
     * Loads the profile on first use, then returns the flag from the check_nw_suspend_event
     * section.
     */
    public static final boolean isSuspendSupported(Context context) {
        loadDeviceProfile(context);
        return checkNwSuspendEvent;
    }

	public static final String getDeviceModel() {
        return Build.MODEL;
    }

    public static final int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns -1 when the package lookup throws. From Android 9 the long version code is cut to
     * its low 32 bits, so 0x100000005 becomes 5, and a value with bit 31 set comes out negative.
     */
    public static final int getVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (getSdkVersion() >= Build.VERSION_CODES.P) {
                long versionCodeL = pi.getLongVersionCode();
                return (int)(versionCodeL & 0x00000000FFFFFFFFL);
            } else {
                return pi.versionCode;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns "unknown" when the lookup through IntentExtras throws for any reason.
     */
    public static final String getVersionName(Context context) {
        try {
            PackageInfo pi = IntentExtras.getPackageInfo(context.getPackageManager(),
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return pi.versionName;
        } catch (Exception e) {
        }
        return "unknown";
    }

    public static final boolean isDefaultRouteSpeaker(Context context) {
        loadDeviceProfile(context);
        return defaultRouteSpeaker;
    }

	/**
	 * Returns the flag set by the early-wifi section.
	 */
	public static final boolean isLazyWifiConnected(Context context) {
        loadDeviceProfile(context);
        return earlyWifi;
    }

    public static final boolean isEnableSlideEndCallButton(Context context) {
        loadDeviceProfile(context);
        return enableSlideEndCallButton;
    }

    /**
     * The context argument is not read; only the running SDK level decides the result.
     */
    public static final boolean isAndroid10OrLater(Context context) {
        return getSdkVersion() >= Build.VERSION_CODES.Q;
    }

	/**
	 * Returns the flag set by the lazy-mobile section.
	 */
	public static final boolean isLazyMobileDisconnected(Context context) {
        loadDeviceProfile(context);
        return lazyMobile;
    }

    public static final boolean isProximityMethodCall(Context context) {
        loadDeviceProfile(context);
        return proximityMethodCall;
    }

    /**
     * Compares Build.MODEL exactly against two fixed model strings. No profile is loaded.
     */
    public static final boolean isSpecialDevice() {
        String model = getDeviceModel();

        if("BizSmartPhone".equals(model)) {
            return true;

        }else if("Dell Venue".equals(model)){
            return true;

        }

        return false;
    }

	/**
	 * Returns the flag set by the uncatchable-new-outgoing-call section, whose entries can be
	 * limited to particular SDK levels.
	 */
	public static final boolean isUncatchableNewOutgoingCall(Context context) {
        loadDeviceProfile(context);
        return uncatchableNewOutgoingCall;
    }

    /**
     * Because the method is synchronized, concurrent first calls parse the asset only once. A
     * caller returning from here also sees the fields written by the thread that loaded them.
     */
    private static synchronized void loadDeviceProfile(Context context) {

        if (loaded) {
            return;
        }

        // loaded is set before parsing, so an exception still leaves it true. The load is then not
        // retried, and the flags keep their defaults.
        loaded = true;

        String fileName = null;
        try {
            // Open our profile
            fileName = profileFileName != null ? profileFileName : "DeviceProfile.xml";
            InputStream in = context.getAssets().open(fileName);

            // Load the XML data
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            SAXParser saxP = saxPF.newSAXParser();
            String model = deviceModelOverride == null ? getDeviceModel() : deviceModelOverride;
            // The handler matches device elements against this model, so an override makes another
            // model's profile apply.
            ProfileHandler profileHandler = new ProfileHandler(model);
            XMLReader xmlR = saxP.getXMLReader();
            xmlR.setContentHandler(profileHandler);
            xmlR.parse(new InputSource(in));

            // The flags are copied only after parse returns normally. A parse error partway
            // through leaves every static flag at its default, even if the handler had already set
            // some.
            earlyWifi = profileHandler.earlyWifi;
            lazyMobile = profileHandler.lazyMobile;
            proximityThreshold = profileHandler.proximityThreshold;
            reverse = profileHandler.reverse;
            uncatchableCallPrivileged = profileHandler.uncatchableCallPrivileged;
            catchableCallPrivileged = profileHandler.catchableCallPrivileged;
            uncatchableNewOutgoingCall = profileHandler.uncatchableNewOutgoingCall;
            defaultRouteSpeaker = profileHandler.defaultRouteSpeaker;
            dialogButtonCollapsed = profileHandler.dialogButtonCollapsed;
            enableSlideEndCallButton = profileHandler.enableSlideEndCallButton;
            checkNwSuspendEvent = profileHandler.checkNwSuspendEvent;
            proximityMethodCall = profileHandler.proximityMethodCall;

            Logger.info("DeviceProfile", "load device profile. early-wifi=[" + earlyWifi + "]"
                    + ", threashold=[" + proximityThreshold + "]"
                    + ", default-route-speaker=[" + defaultRouteSpeaker + "]"
                    + ", reverse=[" + reverse + "]"
                    + ", uncatchableCallPrivileged=[" + uncatchableCallPrivileged + "]"
                    + ", catchableCallPrivileged=[" + catchableCallPrivileged + "]"
                    + ", uncatchableNewOutgoingCall=[" + uncatchableNewOutgoingCall + "]"
                    + ", dialogButtonCollapsed=[" + dialogButtonCollapsed + "]"
                    + ", enableSlideEndCallButton=[" + enableSlideEndCallButton + "]"
                    + ", checkNWSuspendEvent=[" + checkNwSuspendEvent + "]"

            );

        } catch (Exception ex) {
            // Any failure, including a missing asset, is logged and swallowed, so the getters fall
            // back to their defaults.
            Logger.error("DeviceProfile", "failed to load device profile. fname=[" + fileName + "]", ex);
        }
    }

    /**
     * Has one constant per profile section. NONE means no section is open, and device elements are
     * then ignored.
     */
    private enum ProfileTag {
        NONE,
        EARLY_WIFI,
        LAZY_MOBILE,
        PROXIMITY,
		UNCATCHABLE_CALL,
        CATCHABLE_CALL,
        UNCATCHABLE_NEW_OUTGOING_CALL,
        DEFUALT_ROUTE_SPEAKER,
        DIALOG_BUTTON_COLLAPSED,
        ENABLE_SLIDE_END_CALL_BUTTON,
        CHECK_NW_SUSPEND_EVENT,
		PROXIMITY_METHOD_CALL
    }

    /**
     * A SAX handler that collects flags for one model. startElement records the open section in
     * currentTag, and each later device element with a matching model attribute sets that
     * section's flag. Flags therefore only change from false to true, except the proximity values,
     * which each matching device overwrites.
     */
    private static class ProfileHandler extends DefaultHandler {

        private final String deviceModel;
        /**
         * Holds the section most recently opened. Device elements read it to know which flag to
         * set.
         */
        private ProfileTag currentTag;
        private boolean earlyWifi = false;
        private boolean lazyMobile = false;
		private float proximityThreshold = 0.1f;
        private boolean reverse = false;
        private boolean uncatchableCallPrivileged = false;
        private boolean catchableCallPrivileged = false;
        private boolean uncatchableNewOutgoingCall = false;
        private boolean defaultRouteSpeaker = false;
        private boolean dialogButtonCollapsed = false;
        private boolean enableSlideEndCallButton = false;
        private boolean checkNwSuspendEvent = false;
		private boolean proximityMethodCall = false;

        ProfileHandler(String model) {
            deviceModel = model;
        }

        @Override
        public void startDocument() {
            // Starting at NONE means device elements that appear before any section are ignored.
            currentTag = ProfileTag.NONE;
        }

        @Override
        public void endDocument() {
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) {
            // Names other than a known section or device are ignored and leave currentTag as it
            // was.
            if (localName.equals("early-wifi")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.EARLY_WIFI;
            } else if (localName.equals("lazy-mobile")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.LAZY_MOBILE;
            } else if (localName.equals("default-route-speaker")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.DEFUALT_ROUTE_SPEAKER;
            } else if (localName.equals("proximity")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.PROXIMITY;
            } else if (localName.equals("uncatchable-call-privileged")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.UNCATCHABLE_CALL;
            } else if (localName.equals("catchable-call-privileged")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.CATCHABLE_CALL;
            } else if (localName.equals("uncatchable-new-outgoing-call")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.UNCATCHABLE_NEW_OUTGOING_CALL;
            } else if (localName.equals("dialog-button-collapsed")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.DIALOG_BUTTON_COLLAPSED;
            } else if (localName.equals("enable-slide-end-call-button")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.ENABLE_SLIDE_END_CALL_BUTTON;
            } else if (localName.equals("check_nw_suspend_event")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.CHECK_NW_SUSPEND_EVENT;
            } else if (localName.equals("proximity-method-call")) {
                Logger.debug("DeviceProfile", "startElement: localName=[" + localName + "]");
                currentTag = ProfileTag.PROXIMITY_METHOD_CALL;
            } else if (localName.equals("device")) {
                // amodel is null when the attribute is absent; equals then returns false and
                // nothing is set.
                String amodel = attributes.getValue("model");
                Logger.debug("DeviceProfile", "startElement: localName=["
                        + localName + "], amodel=[" + amodel + "], model=["
                        + deviceModel + "]");
                if (deviceModel.equals(amodel)) {
                    switch (currentTag) {
                    case NONE:
                        break;
                    case EARLY_WIFI:
                        earlyWifi = true;
                        break;
                    case LAZY_MOBILE:
                        lazyMobile = true;
                        break;
                    case DEFUALT_ROUTE_SPEAKER:
                        defaultRouteSpeaker = true;
                        Logger.verbose("DeviceProfile", "startElement isDefaultRouteSpeaker=["
                                + defaultRouteSpeaker + "]");
                        break;
                    case PROXIMITY:
                        // A missing or non-numeric threashold attribute is logged and the previous
                        // threshold is kept. Float.valueOf throws NullPointerException for null,
                        // which is why both exceptions are caught.
                        String thresholdStr = attributes.getValue("threashold");

                        try {
                            proximityThreshold = Float.valueOf(thresholdStr);
                        } catch (NumberFormatException | NullPointerException e) {
                            Logger.warn("DeviceProfile", "failed to parse threashold for proximity attribute. value=[" + thresholdStr + "]", e);
                        }
                        
                        // Boolean.valueOf gives true only for "true" in any case; a missing
                        // attribute gives false.
                        reverse = Boolean.valueOf(attributes.getValue("reverse"));
                        break;
                    case UNCATCHABLE_CALL:
                        uncatchableCallPrivileged = true;
                        break;
                    case CATCHABLE_CALL:
                        catchableCallPrivileged = true;
                        break;
                    case UNCATCHABLE_NEW_OUTGOING_CALL:
                        // An absent targetVersion or "*" applies to every SDK level. Otherwise it
                        // is a comma list: for example, "29, 30" on SDK 30 splits into "29" and "
                        // 30", is trimmed, and matches the second entry.
                        String targetVersionStr = attributes.getValue("targetVersion");

                        if (targetVersionStr == null || "*".equals(targetVersionStr)) {
                            uncatchableNewOutgoingCall = true;
                        }
                        else {
                            int sdkVersion = sdkVersionOverride != -1 ? sdkVersionOverride : getSdkVersion();
                            for (String tv : targetVersionStr.split(",")) {
                                if (tv != null) {
                                    try {
                                        int targetVersionNum = Integer.parseInt(tv.trim());
                                        if (sdkVersion == targetVersionNum) {
                                            uncatchableNewOutgoingCall = true;
                                            break;
                                        }
                                    } catch (NumberFormatException e) {
                                        // A bad entry is logged and skipped, and the remaining
                                        // entries are still tried.
                                        Logger.warn("DeviceProfile", "failed to parse targetVersion for uncatchable-new-outgoing-call attribute. value=["+tv+"]", e);
                                    }
                                }
                            }
                        }
                        break;
                    case DIALOG_BUTTON_COLLAPSED:
                        // Applies the same targetVersion rule as the outgoing-call section,
                        // written out inline.
                        String dialogTargetVersionStr = attributes.getValue("targetVersion");

                        if (dialogTargetVersionStr == null || "*".equals(dialogTargetVersionStr)) {
                            dialogButtonCollapsed = true;
                        }
                        else {
                            int sdkVersion = sdkVersionOverride != -1 ? sdkVersionOverride : getSdkVersion();
                            for (String tv : dialogTargetVersionStr.split(",")) {
                                if (tv != null) {
                                    try {
                                        int targetVersionNum = Integer.parseInt(tv.trim());
                                        if (sdkVersion == targetVersionNum) {
                                            dialogButtonCollapsed = true;
                                            break;
                                        }
                                    } catch (NumberFormatException e) {
                                        Logger.warn("DeviceProfile", "failed to parse targetVersion for dialog-button-collapsed attribute. value=["+tv+"]", e);
                                    }
                                }
                            }
                        }
                        break;
                    case ENABLE_SLIDE_END_CALL_BUTTON:
                        // matchesTargetVersion applies the same rule as the inline checks above.
                        if (matchesTargetVersion(attributes.getValue("targetVersion"))) {
                            enableSlideEndCallButton = true;
                        }
                        break;
                    case CHECK_NW_SUSPEND_EVENT:
                        if (matchesTargetVersion(attributes.getValue("targetVersion"))) {
                            checkNwSuspendEvent = true;
                        }
                        break;
                    case PROXIMITY_METHOD_CALL:
                        proximityMethodCall = true;
                        break;
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            Logger.debug("DeviceProfile", "endElement: localName=[" + localName + "]");
            // Only these three names reset currentTag. After any other section ends, the tag stays
            // until the next section element replaces it.
            if (localName.equals("early-wifi")
                    || localName.equals("proximity")
                    || localName.equals("early-mobile")) {
                currentTag = ProfileTag.NONE;
            }
        }

        /**
         * Null or "*" matches any SDK level. Otherwise it returns true when any trimmed,
         * comma-separated integer equals the running or overridden SDK level: for example, "28,31"
         * returns true on SDK 31 and false on SDK 30. Entries that cannot be parsed are logged
         * with the whole string and skipped.
         */
        private boolean matchesTargetVersion(String targetVersionStr) {
            if (targetVersionStr == null) {
                return true;
            }
            if ("*".equals(targetVersionStr)) {
                return true;
            }
            int sdkVersion =
                sdkVersionOverride != -1 ? sdkVersionOverride : getSdkVersion();
            for (String tv : targetVersionStr.split(",")) {
                if (tv != null) {
                    try {
                        if (sdkVersion == Integer.parseInt(tv.trim())) {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        Logger.warn("DeviceProfile", "failed to parse targetVersion." +
                                " value=["+targetVersionStr+"]", e);
                    }
                }
            }
            return false;
        }
    }
}
