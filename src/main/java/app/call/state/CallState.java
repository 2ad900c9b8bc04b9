package app.call.state;

/**
 * A state of the call flow: BaseCallState and its subclasses take the events of one call state,
 * CommonCallState carries the steps they share.
 */
public interface CallState {
}
