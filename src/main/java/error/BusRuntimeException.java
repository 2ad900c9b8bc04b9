package error;

/**
 * Unchecked bus failure: the enabler is unknown on the bus, its connection is dead, or a bus
 * message is of an unexpected type.
 */
public class BusRuntimeException extends RuntimeException {

    public BusRuntimeException(String message) {
        super(message);
    }
}
