/*
 * Shows the cost comparison for one finished call and adds it to a per-month totals row. The
 * constructor stores the call duration in a static field and builds the view at once through
 * populate. populate prices the first and second entries of dataList through the
 * CallServiceResolver and shows both charges and their difference. It then adds this call's count,
 * duration, charge and difference to the row for the month/year unit, updating that row or
 * inserting a new one. The confirm button, and a cancel reported through the DialogHelper, both
 * finish the host activity.
 */
package app.contacts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

import com.altaria.android.ims.call.SpitzApplication;

import com.altaria.android.ims.call.provider.AppContract;

import app.util.DialogHelper;
import app.util.Logger;

import app.call.resolver.CallServiceResolver;

import ims.settings.SettingsDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DealsDialog extends Dialog {

    /**
     * Used for resources, the content resolver and starting the link intent, and finished when the
     * dialog closes.
     */
    private Activity activity;
    /**
     * Static, so all instances share the duration from the latest constructor call. It is -1 until
     * a dialog is first built.
     */
    private static long displayTime = -1;
    private ArrayList<HashMap<String, Object>> dataList;
    /**
     * Passed unchanged to calculateCharge with each entry.
     */
    private long offsetMillis;

    /**
     * Fetched from SpitzApplication on each use rather than held in a field.
     */
    private CallServiceResolver getCostService() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }

    /**
     * Fields are assigned before populate reads them. The no-title feature is requested first
     * because requestWindowFeature must precede setContentView, which populate calls.
     */
    public DealsDialog(Activity c, long time, ArrayList<HashMap<String, Object>> dataList, long offsetMillis, DialogHelper dialogHelper) {
        super(c, android.R.style.Theme_Dialog);
        this.activity = c;
        displayTime = time;
        this.dataList = dataList;
        this.offsetMillis = offsetMillis;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        populate(dialogHelper);
    }

    public void populate(final DialogHelper dialogHelper) {

        // With a null dataList only the layout is set: no text, listeners or database write.
        super.setContentView(LayoutIds.dealsDialog());

        if (null != dataList) {
            StringBuilder sb = new StringBuilder();
            long displayTime = DealsDialog.displayTime; // duration (msec)

            // Milliseconds are truncated to whole seconds, e.g. 125900 becomes 125. This value
            // feeds both charge calculations and the stored duration total.
            long duration = displayTime / 1000L;
            String separate = "/";

            /*
             * Display call date and duration
             */
            final TextView mCallTimeTextView = (TextView) findViewById(ViewIds.dealsCallTime());
            final TextView mDiff1CostTextView = (TextView) findViewById(ViewIds.dealsDiff1Cost());
            final TextView mBudgetServiceTextView = (TextView) findViewById(ViewIds.dealsBudgetService());
            final TextView mDiff2CostTextView = (TextView) findViewById(ViewIds.dealsDiff2Cost());
            final TextView mCostDifftelTextView = (TextView) findViewById(ViewIds.dealsCostDiffTel());
            final TextView mCost2yenTextView = (TextView) findViewById(ViewIds.dealsCost2Yen());
            final TextView mTotalCostTextView = (TextView) findViewById(ViewIds.dealsTotalCost());
            final TextView mLinkTextView = (TextView) findViewById(ViewIds.dealsLink());
            final TextView mCallUsageTextView = (TextView) findViewById(ViewIds.dealsCallUsage());
            final TextView mLinkEmptyTextView = (TextView) findViewById(ViewIds.dealsLinkEmpty());
            final Button mBtnTextView = (Button) findViewById(ViewIds.dealsConfirmButton());
            final LinearLayout mResultLayout = (LinearLayout) findViewById(ViewIds.dealsResultLayout());
            final ScrollView mScreenDealsLayout = (ScrollView) findViewById(ViewIds.dealsScreenLayout());
            final LinearLayout mEmptyDealsLayout = (LinearLayout) findViewById(ViewIds.dealsEmptyLayout());

            // The shown call time is formatted from the raw milliseconds, not the seconds value.
            mCallTimeTextView.setText(getCostService().formatCallTime(activity, displayTime));

            /*
             * Calculate call fee and display in text view
             */
            String moneySetText1 = activity.getText(StringIds.dealsChargeFormat()).toString();
            String moneySetText2 = activity.getText(StringIds.dealsDifferenceFormat()).toString();
            String moneySetText3 = activity.getText(StringIds.dealsTotalFormat()).toString();
            String moneySetText4 = activity.getText(StringIds.dealsPlanNameFormat()).toString();

            // An empty list shows only the empty layout and optional link. The non-empty branch
            // reads indexes 0 and 1, so it needs at least two entries, either of which may be an
            // empty map.
            if (!dataList.isEmpty()) {
                BigDecimal yen1;
                BigDecimal yen2;
                BigDecimal telFeeDiff;

                /*
                 * Charge for the first entry
                 */
                if (!dataList.get(0).isEmpty()) {
                    yen1 = getCostService().calculateCharge(activity, dataList.get(0), duration, offsetMillis);
                } else {
                    yen1 = new BigDecimal(0);
                }
                // Rounded up to one decimal before formatting, e.g. 12.34 is shown as 12.4.
                mDiff1CostTextView.setText(MessageFormat.format(moneySetText1,
                        String.format("%.1f", yen1.setScale(1, RoundingMode.UP))).toString());

                /*
                 * Charge for the second entry
                 */
                if (!dataList.get(1).isEmpty()) {
                    yen2 = getCostService().calculateCharge(activity, dataList.get(1), duration, offsetMillis);
                    mDiff2CostTextView.setText(MessageFormat.format(moneySetText1,
                            String.format("%.1f", yen2.setScale(1, RoundingMode.UP))).toString());
                    // The difference is shown only when the second charge is strictly higher, e.g.
                    // 10.0 and 12.5 give 2.5. Otherwise the line is hidden and telFeeDiff stays
                    // null, so nothing is added to value1.
                    if (yen1.compareTo(yen2) < 0) {
                        telFeeDiff = yen2.subtract(yen1);
                        mCostDifftelTextView.setText(MessageFormat.format(moneySetText2,
                                String.format("%.1f", telFeeDiff.setScale(1, RoundingMode.UP))).toString());
                    } else {
                        telFeeDiff = null;
                        mCostDifftelTextView.setVisibility(View.GONE);
                    }

                    /*
                     * Budget service display
                     */
                    HashMap<String, Object> feeParams = getCostService().buildParams(activity, getCostService().getIconName(activity), getCostService().getPlanCode(activity));
                    // CSPlanName must name a string resource in this package, because its
                    // identifier is looked up by name before getString.
                    String costServiceTitle = activity.getString(activity.getResources().getIdentifier((String) feeParams.get("CSPlanName"), "string", activity.getPackageName()));
                    mBudgetServiceTextView.setText(MessageFormat.format(moneySetText4, costServiceTitle));
                    mCallUsageTextView.setText(StringIds.dealsCallUsageLabel());
                    mResultLayout.setVisibility(View.VISIBLE);

                } else {
                    // Without a second entry the result section is made invisible but keeps its
                    // space, and only the first charge reaches the totals.
                    telFeeDiff = null;
                    yen2 = new BigDecimal(0);
                    mResultLayout.setVisibility(View.INVISIBLE);
                }

                // About Cost-saving rate display function link url
                String costSaveUrl = SettingsDatabase.decodeValue(activity.getString(StringIds.costSaverUrlKey()));
                Logger.debug(getClass().getSimpleName(), "About Cost-saving rate display function link url=\""+costSaveUrl+"\"");
                if (!TextUtils.isEmpty(costSaveUrl)) {
                    mLinkTextView.setVisibility(View.VISIBLE);
                    mLinkTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = getCostService().createMainIntent(activity );
                            activity.startActivity(intent);
                        }
                    });
                }

                /*
                 * DB save
                 */
                Calendar cal = getCostService().getCallDate(activity, Calendar.getInstance());
                // Calendar.MONTH is zero-based, so January gives 1. sb is still empty here, so the
                // unit key is just month, a slash and the year.
                int month = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                String dbUnit = sb.append(month).append(separate).append(year).toString();

                ContentValues values;
                // Reads the totals row for this unit. With no row, every total starts at 0, so a
                // month's first call begins from zero.
                Cursor cursor = this.activity.getContentResolver().query(
                        AppContract.CallValues.CONTENT_URI, null,
                        "unit=" + "'" + dbUnit + "'", null, null);
                long dbCount = 0;
                long dbDuration = 0;
                float dbChage = 0;
                float dbValue1 = 0;

                if (cursor != null && cursor.moveToFirst()) {
                    dbCount = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    dbDuration = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    dbChage = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    dbValue1 = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                }

                // Count grows by 1, and duration by this call's seconds. Charge grows by the first
                // entry's charge, and value1 only by a positive difference. Sums pass through
                // float, e.g. a stored 10.5 plus 2.25 gives 12.75.
                dbCount++;
                dbDuration = dbDuration + duration;
                dbChage = yen1.add(new BigDecimal(dbChage)).floatValue();
                if (telFeeDiff != null) {
                    dbValue1 = telFeeDiff.add(new BigDecimal(dbValue1)).floatValue();
                }
                // Shows the running total of differences, not this call's, rounded up to a whole
                // unit, e.g. 12.1 shows as 13.
                mTotalCostTextView.setText(MessageFormat.format(moneySetText3,
                        String.format("%.0f", (new BigDecimal(dbValue1)).setScale(0, RoundingMode.UP))).toString());

                values = new ContentValues();
                values.put("unit", dbUnit);
                values.put("count", dbCount);
                values.put("duration", dbDuration);
                values.put("charge", dbChage);
                values.put("value1", dbValue1);

                // The cursor is still open, so moveToFirst tells again whether a row for the unit
                // exists. That result chooses update or insert, and the cursor is closed only
                // after the write.
                if (cursor != null && cursor.moveToFirst()) {
                    this.activity.getContentResolver().update(
                            AppContract.CallValues.CONTENT_URI, values,
                            "unit" + "=?",
                            new String[]{dbUnit});
                } else {
                    this.activity.getContentResolver().insert(
                            AppContract.CallValues.CONTENT_URI, values);
                }
                Logger.info("db",
                        "dbUnit = " + dbUnit + "dbCount = " + dbCount
                                + "dbDuration = " + dbDuration + "dbChage = "
                                + dbChage + "dbValue1 = " + dbValue1);

                if (cursor != null) {
                    cursor.close();
                }

                // Result screen shown and empty layout hidden, the reverse of the empty-list
                // branch.
                mScreenDealsLayout.setVisibility(View.VISIBLE);
                mEmptyDealsLayout.setVisibility(View.GONE);

            } else {
                /*
                 * About Cost-saving rate display function link url
                 */
                String costSaveUrl = SettingsDatabase.decodeValue(activity.getString(StringIds.costSaverUrlKey()));
                Logger.debug(getClass().getSimpleName(), "About Cost-saving rate display function link url=\""+costSaveUrl+"\"");
                if (!TextUtils.isEmpty(costSaveUrl)) {
                    mLinkEmptyTextView.setVisibility(View.VISIBLE);
                    mLinkEmptyTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = getCostService().createMainIntent(activity );
                            activity.startActivity(intent);
                        }
                    });
                }
                mScreenDealsLayout.setVisibility(View.GONE);
                mEmptyDealsLayout.setVisibility(View.VISIBLE);
            }

            /*
             * confirm action
             */
            mBtnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    activity.finish();
                }
            });

            // The cancel listener is set on the DialogHelper passed in, not on this dialog. It
            // finishes the activity without dismissing.
            dialogHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once the window is attached, since clearWindowFlags receives getWindow().
        getCostService().clearWindowFlags("DealsDialog", getWindow(), activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed and does nothing while the dialog is shown; every other key
        // gets default Dialog handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
