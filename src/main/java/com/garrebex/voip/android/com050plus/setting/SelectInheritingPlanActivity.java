/*
 * Lets the user choose how call-value totals carried over from a previous carrier are treated,
 * then rewrites the CallValues rows for the current month and the two months before it. onCreate
 * labels the first two radio buttons from a string array chosen by the carrier passed in the
 * launching intent. The button handler builds three "month/year" keys from the offset-adjusted
 * calendar and passes each one to updateUnitValues. Each update reads the radio selection at click
 * time through getSelectedPlanType, so the same choice applies to all three months before the main
 * activity opens on the dialer tab.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.provider.AppContract;

import app.jaltatix.ConfigKeys;
import app.util.IntentExtras;
import app.util.Logger;

import carrier.CarrierType;

import oss.OssUtil;

import java.util.Calendar;

public class SelectInheritingPlanActivity extends BasicOssActivity {
    private static final String TAG = "SelectInheritingPlanActivity";

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0221;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Logger.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com0221);
		disableBackKey();

		Bundle bundle = getIntent().getExtras();
        // This extra is the carrier the user is moving from, and setPlanLabels switches on it
        // directly.
        CarrierType oldCarrier = IntentExtras.getSerializable(bundle, "key_is_old_carrier", CarrierType.class);

		setPlanLabels(oldCarrier);

		Button btn01 = (Button)findViewById(R.id.com0221_btn01);
        btn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The calendar is shifted by the OssUtil offset, so the months written come
                    // from the adjusted date rather than the raw device clock.
                    Calendar calendar = OssUtil.applyOffsetToCalendar(SelectInheritingPlanActivity.this, Calendar.getInstance());
                    // Calendar.MONTH is zero-based, so one is added. The key has no zero padding,
                    // so month three gives "3/" followed by the year, and it must match the unit
                    // column text exactly.
                    int mm = calendar.get(Calendar.MONTH) + 1;
                    int yyyy = calendar.get(Calendar.YEAR);
                    StringBuilder builder = new StringBuilder();

                    String ymThisMonth = builder.append(mm).append("/").append(yyyy).toString();
                    updateUnitValues(ymThisMonth);

                    // Stepping back wraps across the year. From month 1 this gives 0, which
                    // becomes 12 with the year reduced by one, and the next step then gives 11 of
                    // that same earlier year.
                    mm--;
                    if (mm < 1) {
                        mm += 12;
                        yyyy--;
                    }
                    // The builder is reused, so it is emptied before each new key is built.
                    builder.setLength(0);
                    builder.append(mm).append("/").append(yyyy);
                    String ymPrevMonth = builder.toString();
                    updateUnitValues(ymPrevMonth);

                    mm--;
                    if (mm < 1) {
                        mm += 12;
                        yyyy--;
                    }
                    builder.setLength(0);
                    builder.append(mm).append("/").append(yyyy);
                    String ymPrevPrevMonth = builder.toString();
                    updateUnitValues(ymPrevPrevMonth);

                    // This runs only after all three months have been updated, each through a
                    // synchronous content resolver call.
                    OssUtil.startMainActivityWithDialerTab(SelectInheritingPlanActivity.this);
            }
        });

	}

    /**
     *  Updates value1 of the CallValues row for the given month by the selected plan type:
     *  type 2 copies value2 to value1, type 3 resets value1 to 0.
     *
     * @param ymInTable "month/year" value of the unit column.
     */
    private void updateUnitValues(String ymInTable) {
        // Only the first matching row is read. The update below uses the same where clause, so
        // every row with that unit is written.
        Cursor c = getContentResolver().query(AppContract.CallValues.CONTENT_URI, null, "unit='"+ymInTable+"'", null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                float value1;
                ContentValues values = new ContentValues();
                // Plan type 1 leaves values empty, so the size check below skips the update
                // entirely.
                switch (getSelectedPlanType()) {
                    case 1:
                        // no actions.
                        break;
                    case 2:
                        // The value2 of the first matching row becomes the new value1.
                        value1 = c.getFloat(c.getColumnIndex("value2"));
                        values.put("value1", value1);
                        break;
                    case 3:
                        value1 = 0;
                        values.put("value1", value1);
                    default:
                        // no actions.
                        break;
                }
                // An empty ContentValues means no change was chosen, so no update call is made.
                if (values.size() != 0) {
                    getContentResolver().update(AppContract.CallValues.CONTENT_URI, values, "unit='"+ymInTable+"'", null);
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }

    /**
     * Any selection other than the first two buttons counts as type 3, which zeroes value1. That
     * includes no selection at all, where getCheckedRadioButtonId returns -1.
     */
    private int getSelectedPlanType() {
        RadioGroup radioGroup01 = (RadioGroup) findViewById(R.id.com0221_radioGroup01);
        int selectedRadioButtonId = radioGroup01.getCheckedRadioButtonId();
        switch (selectedRadioButtonId) {
            case R.id.com0221_radio01:
                return 1;
            case R.id.com0221_radio02:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    protected void onStart() {
    	Logger.debug(TAG, "onStart");
    	super.onStart();
    }

    @Override
    protected void onRestart() {
    	Logger.debug(TAG, "onRestart");
    	super.onRestart();
    }

    @Override
    protected void onResume() {
    	Logger.debug(TAG, "onResume");
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	Logger.debug(TAG, "onPause");
    	super.onPause();
    }

    @Override
    protected void onStop() {
    	Logger.debug(TAG, "onStop");
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	Logger.debug(TAG, "onDestroy");
    	super.onDestroy();
    }

	/**
	 * Only the three listed carriers relabel the buttons. For any other carrier arrayId stays null
	 * and the layout's own labels remain. The chosen array must hold at least two entries.
	 */
	private void setPlanLabels(CarrierType oldCarrier) {
		Integer arrayId = null;

		switch (oldCarrier) {
		case NTT_DOCOMO:
			arrayId = R.array.com0220_docomo_plan;
			break;
		case AU:
			arrayId = R.array.com0220_au_plan;
			break;
		case SOFTBANK:
			arrayId = R.array.com0220_softbank_plan;
			break;
		}

		if (arrayId != null) {
			String[] values = getResources().getStringArray(arrayId);

			RadioButton btn01 = (RadioButton) findViewById(R.id.com0221_radio01);
			btn01.setText(values[0]);
			RadioButton btn02 = (RadioButton) findViewById(R.id.com0221_radio02);
			btn02.setText(values[1]);
		}
	}
}
