package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import oss.FieldErrorDisplay;

/**
 * The field checks of the account forms (the rules read from the OssEditText attributes of the
 * password change screen) and how their errors are shown and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldErrorRulesTest {
    private static final int[][] TABLE = {
        {R.id.com0703_etxt01, R.id.com0703_tview01, R.string.com0703_etxt01_errmsg_required,
            R.string.com0703_etxt01_errmsg_type, R.string.com0703_etxt01_errmsg_size},
        {R.id.com0703_etxt02, 0, R.string.com0703_etxt02_errmsg_required,
            R.string.com0703_etxt02_errmsg_type, R.string.com0703_etxt02_errmsg_size},
    };
    private Activity activity;
    private FieldErrorDisplay display;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.com0703);
        display = new FieldErrorDisplay(TABLE, activity);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String message(List<FieldErrorDisplay.ValidationError> errors, int index) {
        return errors.get(index).getMessage();
    }

    @Test
    public void eachFieldGetsTheFirstBrokenRule() {
        List<FieldErrorDisplay.ValidationError> errors = display.validate();
        assertEquals(2, errors.size());
        assertEquals(activity.getString(R.string.com0703_etxt01_errmsg_required), message(errors, 0));
        assertEquals(R.id.com0703_tview01, errors.get(0).getViewId());

        type(R.id.com0703_etxt01, "abc-12");
        type(R.id.com0703_etxt02, "abc12");
        errors = display.validate();
        assertEquals(activity.getString(R.string.com0703_etxt01_errmsg_type), message(errors, 0));
        assertEquals(activity.getString(R.string.com0703_etxt02_errmsg_size), message(errors, 1));

        type(R.id.com0703_etxt01, "abc123");
        type(R.id.com0703_etxt02, "abcdef123456");
        assertTrue(display.validate().isEmpty());
    }

    @Test
    public void errorsShowUnderTheFieldOrInTheScreenMessageAndClear() {
        display.showErrors(display.validate(), R.id.com0703_root, R.id.com0703_mtxt01);
        TextView field = (TextView) activity.findViewById(R.id.com0703_tview01);
        TextView screen = (TextView) activity.findViewById(R.id.com0703_mtxt01);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(activity.getString(R.string.com0703_etxt01_errmsg_required), field.getText().toString());
        assertEquals(activity.getString(R.string.com0703_etxt02_errmsg_required), screen.getText().toString());

        display.clearErrors(R.id.com0703_mtxt01);
        assertEquals(View.GONE, field.getVisibility());
        assertEquals(View.GONE, screen.getVisibility());
    }
}
