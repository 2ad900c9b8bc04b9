package sip.core2;

/**
 * The state of the bus between the framework host and its clients, reported to the host through
 * Fuser.onBusStatus: 0 while it works, 1 when it failed.
 */
public class BusStatus {

    private final int status;

    public BusStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
