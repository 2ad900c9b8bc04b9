/*
 * Declares the intent actions for starting and aborting enablers and for the master and slave
 * buses; all of them share the configValue2 prefix.
 */
package enabler;

import app.device.DeviceEnvironment;

public interface IntentActions
{

	static final String START_ENABLER_ACTION = DeviceEnvironment.configValue2 + "START_ENABLER";

	static final String ABORT_ENABLER_ACTION = DeviceEnvironment.configValue2 + "ABORT_ENABLER";

	static final String MASTER_BUS_ACTION = DeviceEnvironment.configValue2 + "IMasterBus";

	static final String SLAVE_BUS_ACTION = DeviceEnvironment.configValue2 + "ISlaveBus";

}
