package sip.session2;

/**
 * A time shift that subtracts 10 from the running time.
 *
 */
public class MinusTenShift implements TimeShift {
    /**
     * Returns the specified running-time minus 10.
     *
     * @param runningTime
     *        the current running time
     * @return the specified running-time minus 10
     */
    @Override
    public long shiftTime(long runningTime) {
        // For example, 25 gives 15, but any running time under 10 gives a negative, unspecified
        // value.
        return (runningTime - 10);
    }
}
