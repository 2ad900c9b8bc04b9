package app.util;

import android.os.Binder;

/**
 * Runs a block under this process's own identity: enter clears the binder caller's identity and
 * returns the token that exit restores it with.
 */
public class IdentityScope {

    public Object enter() {
        return Binder.clearCallingIdentity();
    }

    public void exit(Object token) {
        Binder.restoreCallingIdentity((Long) token);
    }
}
