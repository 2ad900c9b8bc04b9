package sip.core2;

import java.io.IOException;

/**
 * Base of the enablers run by the framework. An enabler has a state code whose hundreds give its
 * category: 0 inactive, 100 disabled, 200 activating, 300 active, 400 deactivating, 500
 * recovering; a code such as 205 is a step within its category. Every change of state is
 * posted to the framework as a TransitionEvent.
 */
public abstract class CodeTable {

    /**
     * Names of the state codes.
     */
    public static final class CodeNames {

        private CodeNames() {
        }

        /**
         * The category name, followed by "+step" for a step within it, e.g. 205 gives
         * "ACTIVATING+5".
         */
        public static String nameOf(int code) {
            String name;
            switch (category(code)) {
            case 0:
                name = "INACTIVE";
                break;
            case 100:
                name = "DISABLED";
                break;
            case 200:
                name = "ACTIVATING";
                break;
            case 300:
                name = "ACTIVE";
                break;
            case 400:
                name = "DEACTIVATING";
                break;
            case 500:
                name = "RECOVERING";
                break;
            default:
                return "<UNKNOWN(" + code + ")>";
            }
            int step = code - category(code);
            return step == 0 ? name : name + "+" + step;
        }
    }

    private final String id;
    private final ImsFramework framework;
    private final ConfigBase store;
    private int state = 0;
    private SipEventListener listener;

    protected CodeTable(String id, ImsFramework framework, ConfigBase store) {
        this.id = id;
        this.framework = framework;
        this.store = store;
    }

    /**
     * The category of a state code, e.g. 205 gives 200.
     */
    public static int category(int code) {
        return code / 100 * 100;
    }

    /**
     * Inactive or disabled.
     */
    public static boolean isStopped(int code) {
        int category = category(code);
        return category == 0 || category == 100;
    }

    /**
     * Inactive, disabled or active: no start, stop or recovery under way.
     */
    public static boolean isStable(int code) {
        return code == 0 || code == 100 || code == 300;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public ImsFramework getFramework() {
        return framework;
    }

    /**
     * The settings of this enabler; null for an enabler without any.
     */
    public ConfigBase getStore() {
        return store;
    }

    public synchronized int getState() {
        return state;
    }

    public int getCategory() {
        return category(getState());
    }

    /**
     * A token for the User-Agent header, or null.
     */
    public String getUserAgent() {
        return null;
    }

    public synchronized void attachHandler(SipEventListener listener) {
        this.listener = listener;
    }

    public synchronized SipEventListener getListener() {
        return listener;
    }

    protected void changeState(int state) {
        transition(state, null);
    }

    /**
     * Sets the state and posts the change, with its cause, to the framework.
     */
    protected void transition(int state, ErrorInfo cause) {
        int previous;
        synchronized (this) {
            previous = this.state;
            this.state = state;
        }
        framework.onNotice(new TransitionEvent(id, null, previous, state, cause));
    }

    /**
     * Tells the framework, and through it the host, of an error of this enabler.
     */
    protected void publishError(ErrorInfo error) {
        framework.onNotice(new FrameworkNotice(2, error));
    }

    /**
     * Passes a notice dispatched by the framework to this enabler.
     */
    public void handleNotice(SipMessage notice) {
        onReceiveNotice(notice);
    }

    protected abstract String getStateName(int state);

    public abstract SessionConfig createInfo();

    /**
     * The transaction users to register with the transaction layer.
     */
    public abstract TransactionUser[] getHandlers();

    public abstract void onReceiveNotice(SipMessage notice);

    public abstract void start() throws FrameworkException2;

    public abstract void startRegister();

    public abstract void recover() throws IOException;

    public abstract void quickStop();

    public abstract void stopWithTimeout(long timeout) throws IOException;

    public abstract void halt();
}
