package sip.core2;

/**
 * The IMS service as host of the framework: a Fuser that also hears how the bus to its clients
 * fares.
 */
public interface ImsHost extends Fuser {

    /**
     * The state of the bus between the service and its clients; 1 means it failed.
     */
    void onBusStatus(BusStatus status);
}
