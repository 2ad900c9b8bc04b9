/*
 * Creates CallControl objects for createInstance; a subclass can override newCallControl to supply
 * a subclass.
 */
package app.sound;

import android.content.Context;

public class CallControlFactory {
    public CallControl createCallControl(Context context, boolean autoStart) {
        return newCallControl(context, autoStart);
    }

    protected CallControl newCallControl(Context context, boolean autoStart) {
        return new CallControl(context, autoStart);
    }
}
