package app.bus;

import java.io.IOException;

/**
 * A call over the bus between the UI and the IMS framework failed (no master framework, no
 * connection, or the remote call threw).
 */
public class BusException extends IOException {

    public BusException(String message) {
        super(message);
    }

    public BusException(String message, Throwable cause) {
        super(message, cause);
    }
}
