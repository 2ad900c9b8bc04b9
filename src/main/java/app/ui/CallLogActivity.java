/*
 * Specializes the shared call log fragment by supplying CallLogDefaultItemActivity as its item
 * activity class.
 */
package app.ui;

import com.garrebex.voip.android.client.CommonCallLogFragment;
import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;

public class CallLogActivity extends CommonCallLogFragment {

    @Override
    protected Class<?> itemActivityClass() {
        return CallLogDefaultItemActivity.class;
    }
}
