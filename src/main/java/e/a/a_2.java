package e.a;

/**
 * Checks of list sizes the screens rely on.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * Fails when fewer entries are stored than there are fields to fill.
     *
     * @param stored number of stored entries
     * @param fields number of fields that read them
     */
    public static void a(int stored, int fields) {
        if (stored < fields) {
            throw new IllegalStateException("only " + stored + " entries for " + fields + " fields");
        }
    }
}
