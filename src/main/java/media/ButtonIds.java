package media;

import com.garrebex.voip.android.com050plus.R;

/**
 * View ids of the extension control screen's buttons.
 */
public final class ButtonIds {
    public static final int start = R.id.extension_start;
    public static final int stop = R.id.extension_stop;
}
