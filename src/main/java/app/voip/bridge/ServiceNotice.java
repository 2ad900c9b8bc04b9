package app.voip.bridge;

import android.content.Intent;

/**
 * Content of the service's status notification: icon, ticker, text and the intent the
 * notification opens (null opens the default view).
 */
public class ServiceNotice {
    private final int icon;
    private final CharSequence ticker;
    private final CharSequence text;
    private final Intent intent;

    public ServiceNotice(int icon, CharSequence ticker, CharSequence text, Intent intent) {
        this.icon = icon;
        this.ticker = ticker;
        this.text = text;
        this.intent = intent;
    }

    public int getIcon() {
        return icon;
    }

    public CharSequence getTicker() {
        return ticker;
    }

    public CharSequence getText() {
        return text;
    }

    public Intent getIntent() {
        return intent;
    }
}
