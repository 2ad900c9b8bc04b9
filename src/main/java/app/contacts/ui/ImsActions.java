/*
 * Defines intent action names for IMS dial, log, call, admin, busy and bind events, call accept
 * and decline, notifications and tab changes. Each name appends a suffix to a package-name prefix.
 */
package app.contacts.ui;

import app.device.DeviceEnvironment;

public interface ImsActions {

    String ACTION_IMS_DIAL = DeviceEnvironment.CONFIG_PACKAGE_NAME + "IMS_DIAL";
    String ACTION_IMS_LOG = DeviceEnvironment.CONFIG_PACKAGE_NAME + "IMS_LOG";
    String ACTION_IMS_CALL = DeviceEnvironment.CONFIG_PACKAGE_NAME + "IMS_CALL";
    String ACTION_IMS_ADMIN = DeviceEnvironment.CONFIG_PACKAGE_NAME + "IMS_ADMIN";
    String ACTION_IMS_BUSY = DeviceEnvironment.CONFIG_PACKAGE_NAME + "IMS_BUSY";
    String ACTION_IMS_BIND = DeviceEnvironment.CONFIG_PACKAGE_NAME + "IMS_BIND";
    String ACTION_ACCEPT_CALL = DeviceEnvironment.CONFIG_PACKAGE_NAME + "ACCEPT_CAL";
    String ACTION_DECLINE_CALL = DeviceEnvironment.CONFIG_PACKAGE_NAME + "DECLINE_CALL";
    String ACTION_INCOMING_NOTIFICATION = DeviceEnvironment.CONFIG_PACKAGE_NAME + "INCOMING_NOTIFICATION";
    String ACTION_CANCEL_INCOMING_NOTIFICATION = DeviceEnvironment.CONFIG_PACKAGE_NAME + "CANCEL_INCOMING_NOTIFICATION";
    String ACTION_CURRENT_TAB = DeviceEnvironment.CONFIG_PACKAGE_NAME + "CURRENT_TAB";
    /**
     * Unlike the rest, this uses PACKAGE_NAME rather than CONFIG_PACKAGE_NAME, giving a second
     * action name with the IMS_ADMIN suffix.
     */
    String ACTION_IMS_ADMIN_FALLBACK = DeviceEnvironment.PACKAGE_NAME + "IMS_ADMIN";
}
