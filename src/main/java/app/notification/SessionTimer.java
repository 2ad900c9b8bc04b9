package app.notification;

/**
 * The holder of the registration retry timer (the IMS service): gives the delay, in seconds, that
 * RetryTimerManager waits in timer X mode.
 */
public interface SessionTimer {
    long getRetryInterval();
}
