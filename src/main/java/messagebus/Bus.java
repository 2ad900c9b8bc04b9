package messagebus;

import app.bus.BusException;
import sip.core2.SipMessage;

/**
 * The bus a framework sends its notices over to the frameworks in other processes: the master
 * bus in the IMS service, the slave bus in the UI.
 */
public interface Bus {

    void send(SipMessage notice) throws BusException;
}
