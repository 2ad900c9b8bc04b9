package carrier;

public final class ResourceIds {
    /**
     * A static final int literal is a compile-time constant, so it is inlined into every class
     * using it.
     */
    public static final int resourceId = 2131493086;
}
