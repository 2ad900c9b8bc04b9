package sip.session2;

/**
 * Computes a time shifted from the given running time.
 *
 */
public interface TimeShift {
    /**
     * Returns the shifted time.
     *
     * @param runningTime the current running time
     * @return the shifted time;
     *         a negative value indicates it is not yet specified.
     */
    long shiftTime(long runningTime);
}
