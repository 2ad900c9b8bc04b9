package ims.ui;

import app.device.DeviceEnvironment;

/**
 * Shares the device environment's label with implementing classes as LABEL.
 */
public interface ImsConstants {
	String LABEL = DeviceEnvironment.label;
}
