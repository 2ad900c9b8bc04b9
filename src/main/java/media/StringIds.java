package media;

import com.garrebex.voip.android.com050plus.R;

/**
 * Strings of the remote control service.
 */
public final class StringIds {
    public static final int onHold = R.string.extension_on_hold;
}
