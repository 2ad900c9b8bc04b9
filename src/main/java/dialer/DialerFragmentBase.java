/*
 * Empty subclass of DialogHostFragment that adds no members and inherits all its behavior.
 */
package dialer;

import ims.ui.DialogHostFragment;

public class DialerFragmentBase extends DialogHostFragment {
}
