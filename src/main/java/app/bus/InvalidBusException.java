package app.bus;

/**
 * A message reached the bus without a valid target enabler.
 */
public class InvalidBusException extends BusException {

    public InvalidBusException(String message) {
        super(message);
    }
}
