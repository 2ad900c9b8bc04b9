package sip.core2;

import logging.LoggerFactory;
import net.oblafen.AudioRoute;

import java.net.InetAddress;

/**
 * The settings of the framework itself (client id "framework"), read through from the host (its Fuser) and set by the
 * host. Keys are named by their type and number.
 */
public class FrameworkSettingNames extends ConfigBase {

    private static final String TYPE_PREFIXES = "?IBSAUOL";

    private final ImsFramework framework;

    public FrameworkSettingNames(ImsFramework framework) {
        super("framework", framework.getFuser());
        this.framework = framework;
        this.logger = LoggerFactory.getLogger(FrameworkSettingNames.class);
        // Default of battery-save mode (off): the transport reads it while the framework is built,
        // before the service has stored any setting; a stored value takes its place.
        setBoolean(131096, false);
        // Likewise the flag for one port for TLS too (off: TLS on the SIP port plus one).
        setBoolean(131099, false);
    }

    /**
     * The type letter (I int, B boolean, S String, A address, U URI, O object, L long) and the
     * number of the key, e.g. 65537 gives "I_1".
     */
    public static String getName(int key) {
        int type = (key >> 16) & 0x0f;
        char prefix = type < TYPE_PREFIXES.length() ? TYPE_PREFIXES.charAt(type) : '?';
        return prefix + "_" + (key & 0xffff);
    }

    @Override
    public String getKeyName(int key) {
        return getName(key);
    }

    @Override
    public void onBeforeSet(int key, Object value) {
    }

    @Override
    public void onSet(int key, Object value) {
        if (logger.isDebugEnabled()) {
            logger.logInfo("framework setting changed,state=[" + StateNames.nameOf(framework.getState()) + "],key=["
                    + getName(key) + "]");
        }
        // The framework's information takes these settings under its own keys (ImsInfo writes the
        // setting back here when its key is still unset).
        if (value instanceof Integer && (key == 65537 || key == 65555)) {
            framework.setInt(key == 65537 ? 65537 : 65543, (Integer) value);
        } else if (value instanceof Boolean && key == 131091) {
            framework.setFlag(131074, (Boolean) value);
        } else if (value instanceof AudioRoute && key == 327681) {
            framework.setPayload(327682, (AudioRoute) value);
        } else if (value instanceof InetAddress && (key == 262145 || key == 262147)) {
            framework.setAddress(key, (InetAddress) value);
        }
    }
}
