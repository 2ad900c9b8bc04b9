package media;

import com.garrebex.voip.android.com050plus.R;

/**
 * Layout of the extension control screen.
 */
public final class LayoutIds {
    public static final int main = R.layout.extension_control_main;
}
