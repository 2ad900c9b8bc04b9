package sip.session2;

/**
 * A time shift that leaves the time unspecified.
 * This returns -1 to indicate that the time is not yet specified.
 * For a usable value, another implementation of TimeShift needs be used.
 *
 */
public class UnsetTimeShift implements TimeShift {
    /**
     * Always returns -1 to indicate the unset time.
     *
     * @param runningTime the current running time
     * @return always returns -1 to indicate the unset time
     */
    @Override
    public long shiftTime(long runningTime) {
        // -1 is negative, so callers of TimeShift read it as not yet specified, whatever
        // runningTime is.
        return -1;
    }
}
