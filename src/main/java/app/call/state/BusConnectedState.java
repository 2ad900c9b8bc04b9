package app.call.state;

import app.util.Logger;

/**
 * Idle with the framework bus connected, as after a start by the IMS service: an incoming call or
 * an outgoing start is taken as in IdleCallState.
 */
public class BusConnectedState extends IdleCallState {
	private static BusConnectedState busConnectedInstance;

	public static BaseCallState getBusConnectedState() {
		if (busConnectedInstance == null) {
			busConnectedInstance = new BusConnectedState();
			Logger.debug("CallActivity#State0100", "create");
		}
		return busConnectedInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0100";
	}

	@Override
	public String getStateCode() {
		return "0100";
	}

	@Override
	public String getStateName() {
		return "Idle - Bus connected";
	}

	@Override
	public void onBusDisconnected(CallContext ctx) {
		ctx.setState(IdleCallState.getInstance());
	}
}
