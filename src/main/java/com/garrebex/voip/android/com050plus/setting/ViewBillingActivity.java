/*
 * Shows a bill for one month and lets the user switch among three consecutive months. onCreate
 * turns the launch intent's "param" map into a DemandRecord and picks a base month: the record's
 * own month when its response code is N0000, otherwise the "base_month" extra. It derives the
 * three months ending at that base month and passes the launch map to handleBillResponse. That
 * method checks the record and shows a full bill, an empty bill, a no-item layout or an error.
 * Month buttons call requestBill, and its BillRequestCallback sends the server reply back into
 * handleBillResponse together with the month that was requested.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.DemandRecord;
import app.jaltatix.ConfigKeys;
import app.form.ApiRequest2;
import oss.OssUtil;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import app.util.IntentExtras;
import app.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on BasicOssActivity for validateOssResponse, showErrorResource, setOssSession,
 * createHttpClient and createRequestHandler.
 */
public class ViewBillingActivity extends BasicOssActivity {

    private final static String TAG = "ViewBillingActivity";

    /**
     * Record built from the launch intent; showEmptyBill takes its header from this one even when
     * the empty result came from a later month request.
     */
    private DemandRecord billData;
    /**
     * Three yyyyMM months, newest first, one per month button; the initial array of nulls is
     * replaced in onCreate before any layout reads it.
     */
    private String[] billMonths = new String[3];
    /**
     * Read from the "inquiry_id" extra; sent as the bundleID parameter of every month request and
     * shown in the header.
     */
    private String    inquiryId;
   
    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0710;
     }

    /**
     * create request parameter.
     *
     * @param billMonth the billmonth
     * @param usrNo     the usrno
     * @return the hash map
     */
    private HashMap<String, String> buildParams(String billMonth, String usrNo) {
        // Capacity two matches the two request fields: the id under bundleID and the yyyyMM month
        // under inDemdYM.
        HashMap<String, String> parameters = new HashMap<String, String>(2);
        parameters.put("bundleID", usrNo);
        parameters.put("inDemdYM", billMonth);
        return parameters;
    }

    /**
     * last three months format(yyyyMM)
     *
     * @param billingMonth the billing month
     * @return the string array
     */
    private String[] lastThreeMonths(Calendar billingMonth) {
        // Moves the caller's calendar back one month per step, so the passed calendar ends up
        // three months earlier; Calendar.add handles year rollover, e.g. January 2024 yields
        // 202401, 202312, 202311.
        String[] lastThreeMonths = new String[3];

        for (int i = 0; i < 3; i++) {
            lastThreeMonths[i] = OssUtil.formatYearMonth(billingMonth);
            billingMonth.add(Calendar.MONTH, -1);
        }
        return lastThreeMonths;
    }

    /**
     * On communication response 
     *
     * @param response the response
     * @param billMonth the billMonth
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handleBillResponse(Map<String, Object> response, String billMonth) {
        Logger.info(TAG, "Received BillRequester response.");
        DemandRecord demandRecord = new DemandRecord((HashMap<String, Object>) response);
        // validateOssResponse reduces the record to one of the result codes branched on below.
        BasicOssHttpResponse.ResultCode rc = validateOssResponse(demandRecord);
        if (rc == BasicOssHttpResponse.ResultCode.NO_ERR) {
            int demdCnt = demandRecord.getDemdCnt();
            // Zero items still fills the header and month buttons but hides the table.
            if (demdCnt == 0) {
                showEmptyBill();
            } else if (demdCnt == demandRecord.countShowOrder() && demdCnt == demandRecord.countDemdName()
                    && demdCnt == demandRecord.countTaxName() && demdCnt == demandRecord.countDemdSum()) {
                // Details are drawn only when all four per-item lists hold exactly demdCnt
                // entries, because buildDetailItems reads each list at indexes 0 to demdCnt-1.
                showBillDetails(demandRecord);
            } else {
                // A count mismatch logs all five counts and shows the bad-response error.
                String fmt = "Invalid data. demdCnt=[%s],showOrder=[%s],demdName=[%s],taxName=[%s],demdSum=[%s]";
                Logger.error(TAG,
                        String.format(fmt, demdCnt, demandRecord.countShowOrder(), demandRecord.countDemdName(),
                                demandRecord.countTaxName(), demandRecord.countDemdSum()));
                showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
            }
        } else if (rc == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_ERR_CD) {
            // E0515 shows its message, and E0516 shows the no-item layout with the requested
            // month's button disabled. Any other error code leaves the screen unchanged.
            if (demandRecord.getErrorCode() == BasicOssHttpResponse.ErrorCode.E0515) {
                showErrorResource(demandRecord.getErrorCode().getMessageId(), ConfigKeys.ServiceCode.COMPW1);
            
            }else if (demandRecord.getErrorCode() == BasicOssHttpResponse.ErrorCode.E0516) {
                showNoItemLayout(billMonth);
            }
        } else if (rc == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD) {
            // Only E4000 gets a message; other response codes change nothing.
            if (demandRecord.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000) {
                showErrorResource(demandRecord.getResponseCode().getMessageId(), ConfigKeys.ServiceCode.COMPW1);
            }
        }
    }

    /**
     * @param billMonth the billMonth
     * @param usrNo     the bundle id
     */
    private void requestBill(String billMonth, String usrNo) {
        // HTTP用Parameter作成
        HashMap<String, String> params = buildParams(billMonth, usrNo);
        // リスナ作成（OSS通信のRequestTaskに対して）
        ResponseListener listener = new BillRequestCallback(billMonth);
        // OSS通信のRequester作成
        RequestTask requester = new RequestTask(this, listener, getButtons());
        // The new task becomes the current session before it is started, so getOssSession returns
        // it; the month buttons are handed to the task and the callback remembers the month being
        // asked for.
        setOssSession(requester);
        // Parameterを指定して実行。キックのみ
        getOssSession().start(new ApiRequest2(this, createHttpClient(), "compatibility", params));
    }

    /**
     * Looks the buttons up in the current content view, so it finds them only after a layout
     * containing them has been set.
     */
    private List<View> getButtons() {
        List<View> buttons = new ArrayList<View>(3);
        buttons.add(findViewById(R.id.com0710_btn1));
        buttons.add(findViewById(R.id.com0710_btn2));
        buttons.add(findViewById(R.id.com0710_btn3));
        return buttons;
    }

    private String getInquiryId() {
        return inquiryId;
    }

    /**
     * Builds one BillDetail per index below demdCnt and sorts them by show order; Collections.sort
     * is stable, so items with equal order keep their record order.
     */
    private List<BillDetail> buildDetailItems(DemandRecord demandRecord) {
        List<BillDetail> detailItems = new ArrayList<BillDetail>();
        int numOfItems = demandRecord.getDemdCnt();
        for (int i = 0; i < numOfItems; i++) {
            BillDetail item = new BillDetail(demandRecord.getShowOrder(i).intValue(),
                    demandRecord.getDemdName(i),
                    demandRecord.getTaxName(i),
                    demandRecord.getDemdSum(i));
            detailItems.add(item);
        }
        Collections.sort(detailItems);
        return detailItems;
    }

    /**
     * Labels each button with the short month name for the digits after position 4 of its yyyyMM
     * string, e.g. "202403" parses to 3, plus the com0710_txt12 suffix. The button for shownMonth
     * is disabled and gets no listener, and every other button requests its own month when
     * clicked.
     */
    private void setupMonthButtons(String shownMonth) {
        Context context = getApplicationContext();
        OssButton btn1 = (OssButton) findViewById(R.id.com0710_btn1);
        btn1.setText(new StringBuilder().append(OssUtil
                .getMonthShortName(context, Integer.parseInt(billMonths[0].substring(4))))
                .append(getString(R.string.com0710_txt12)));
        if (billMonths[0].equals(shownMonth)) {
            btn1.setEnabled(false);
        } else {
            btn1.setOnClickListener(new MonthClickListener(billMonths[0]));
        }
        btn1.setRelatedButtons(getButtons());
        OssButton btn2 = (OssButton) findViewById(R.id.com0710_btn2);
        btn2.setText(new StringBuilder().append(OssUtil
                .getMonthShortName(context, Integer.parseInt(billMonths[1].substring(4))))
                .append(getString(R.string.com0710_txt12)));
        if (billMonths[1].equals(shownMonth)) {
            btn2.setEnabled(false);
        } else {
            btn2.setOnClickListener(new MonthClickListener(billMonths[1]));
        }
        btn2.setRelatedButtons(getButtons());
        OssButton btn3 = (OssButton) findViewById(R.id.com0710_btn3);
        btn3.setText(new StringBuilder().append(OssUtil
                .getMonthShortName(context, Integer.parseInt(billMonths[2].substring(4))))
                .append(getString(R.string.com0710_txt12)));
        if (billMonths[2].equals(shownMonth)) {
            btn3.setEnabled(false);
        } else {
            btn3.setOnClickListener(new MonthClickListener(billMonths[2]));
        }
        btn3.setRelatedButtons(getButtons());
    }

    /**
     * Header comes from billData, the launch record, not from the record just received.
     */
    private void showEmptyBill() {
        setContentView(R.layout.com0710);
        fillHeader(billData);
        findViewById(R.id.com0710_billTable).setVisibility(View.GONE);
    }

    private void showBillDetails(DemandRecord demandRecord) {
        setContentView(R.layout.com0710);
        fillHeader(demandRecord);
        fillDetailTable(demandRecord);
    }

    /**
     * The no-item layout carries only the month buttons, with billMonth disabled.
     */
    private void showNoItemLayout(String billMonth) {
        setContentView(R.layout.com0710_noitem);
        setupMonthButtons(billMonth);
    }

    /**
     * Sets the default style of the cell of tablelayout.
     *
     */
    private void applyDefaultCellStyle(TextView obj) {
        // A negative weight makes applyCellStyle leave the layout weight unset.
        applyCellStyle(obj, -1);
    }

    /**
     * Sets the style of the cell of tablelayout.
     *
     */
    private void applyCellStyle(TextView obj, float weight) {
        // Text is 14 scaled pixels; the 1-pixel margins and 6-pixel padding below are raw pixels,
        // and each cell wraps its width while filling the row height.
        obj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        obj.setTextColor(Color.BLACK);
        obj.setShadowLayer(3, 0, 0, 0xffffffff);
        obj.setBackgroundColor(0xffffffff);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (weight >= 0) {
            layoutParams.weight = weight;
        }
        layoutParams.setMargins(1, 1, 1, 1);
        obj.setLayoutParams(layoutParams);
        obj.setPadding(6, 6, 6, 6);
        obj.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void fillDetailTable(DemandRecord demandRecord) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.com0710_billTable);
        // Column index 2, the amount column, takes up spare width.
        tableLayout.setColumnStretchable(2, true);
        List<BillDetail> items = buildDetailItems(demandRecord);
        Logger.debug(TAG, "Number of detail item=[" + items.size() + "]");
        for (BillDetail item : items) {
            // Each sorted item becomes one row, added after any rows the layout already holds.
            TableRow tableRow = new TableRow(this);

            TextView itemnameTag = new TextView(this);
            applyDefaultCellStyle(itemnameTag);
            itemnameTag.setText(item.getItemName());
            // Break widths differ per column: 9 characters for the name, 4 for the tax class and
            // 10 for the amount.
            insertLineBreaks(itemnameTag, 9);
            tableRow.addView(itemnameTag);

            TextView taxnameTag = new TextView(this);
            applyDefaultCellStyle(taxnameTag);
            taxnameTag.setText(item.getTaxClass());
            insertLineBreaks(taxnameTag, 4);
            tableRow.addView(taxnameTag);

            TextView sumTag = new TextView(this);
            applyDefaultCellStyle(sumTag);
            sumTag.setText(item.getAmount());
            insertLineBreaks(sumTag, 10);
            tableRow.addView(sumTag);

            tableLayout.addView(tableRow);
        }
    }

    private void fillHeader(DemandRecord demandRecord) {
        String showBillMonth = demandRecord.getDemdYm();
        // The record's own month is the one whose button is disabled.
        setupMonthButtons(showBillMonth);
        TextView txt01 = (TextView) findViewById(R.id.com0710_txt01);
        txt01.setText(new StringBuilder().append(OssUtil.formatWithHyphens(OssUtil.getPhoneNumber(this)))
                .append(getString(R.string.com0710_txt01)));

        TextView txt02 = (TextView) findViewById(R.id.com0710_tview02);
        txt02.setText(demandRecord.getDemdNo());

        TextView txt03 = (TextView) findViewById(R.id.com0710_tview03);
        txt03.setText(getInquiryId());

        TextView txt04 = (TextView) findViewById(R.id.com0710_tview04);
        StringBuilder dispContract = new StringBuilder(showBillMonth);
        // Offset 4 assumes yyyyMM, so "202403" becomes "2024", then txt11, then "03", then txt12.
        dispContract.insert(4, getString(R.string.com0710_txt11));
        dispContract.append(getString(R.string.com0710_txt12));
        txt04.setText(dispContract);

        TextView txt05 = (TextView) findViewById(R.id.com0710_tview05);
        // Total amount followed by the txt09 and txt10 strings.
        StringBuilder total = new StringBuilder(demandRecord.getDemdTotal()).append(
                getString(R.string.com0710_txt09))
                .append(getString(R.string.com0710_txt10));
        txt05.setText(total);
    }

    /**
     * Inserts a newline after every perLine characters. The loop runs length/(perLine+1) times,
     * and each position adds i to step past newlines already inserted; e.g. perLine 4 on
     * "ABCDEFGHIJ" runs twice, inserting at 4 and then 9 to give "ABCD\nEFGH\nIJ". Text of perLine
     * characters or fewer is left as it is, and any styling is replaced by a plain string.
     */
    private void insertLineBreaks(TextView target, int perLine) {
        StringBuilder builder = new StringBuilder();
        String text = target.getText().toString();
        builder.append(text);
        for (int i = 0; i < (text.length() / (1 + perLine)); i++) {
            builder.insert((perLine * (i + 1)) + i, '\n');
        }
        target.setText(builder.toString());
    }

    /** MonthClickListener */
    private class MonthClickListener implements View.OnClickListener {

        /**
         * The yyyyMM month this button requests.
         */
        private String monthValue;

        public MonthClickListener(String monthValue) {
            this.monthValue = monthValue;
        }

        @Override
        public void onClick(View v) {
            // The inquiry id is sent as the bundle id.
            requestBill(this.monthValue, getInquiryId());
        }
    }

    /* callback method for BillRequester */
    private class BillRequestCallback implements ResponseListener {

        /**
         * The requested month, passed on so that an E0516 reply shows the no-item layout with this
         * month disabled.
         */
        private String billMonth;

        public BillRequestCallback(String billMonth) {
            this.billMonth = billMonth;
        }

        @Override
        public void onResponse(Map<String, Object> response) {
            handleBillResponse(response, this.billMonth);
        }

        @Override
        public void onError(OssHttpException ex) {
            Logger.exception(TAG, "Failed to send BillRequester. ", ex);
            // Transport failures go to the base class's request handler, not to
            // handleBillResponse.
            createRequestHandler().handle(ex);
        }
    }

    /**
     * One row of the detail table, ordered by the record's show order.
     */
    private class BillDetail implements Comparable<BillDetail> {

        private String itemName;
        private String taxClass;
        private String amount;
        private int order;

        public BillDetail(int order, String itemName, String taxClass, String amount) {
            this.order = order;
            this.itemName = itemName;
            this.taxClass = taxClass;
            this.amount = amount;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Comparable#compareTo(
         * java.lang.Object)
         */
        @Override
        public int compareTo(BillDetail another) {
            // Ascending by order; equal orders compare as 0.
            if (this.getOrder() < another.getOrder()) {
                return -1;
            } else if (this.getOrder() == another.getOrder()) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * @return the amount
         */
        public String getAmount() {
            return amount;
        }

        /**
         * @return the itemName
         */
        public String getItemName() {
            return itemName;
        }

        /**
         * @return the order
         */
        public int getOrder() {
            return order;
        }

        /**
         * @return the taxClass
         */
        public String getTaxClass() {
            return taxClass;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("BillDetail=[order=[");
            builder.append(getOrder());
            builder.append("],itemName=[");
            builder.append(getItemName());
            builder.append("],taxClass=[");
            builder.append(getTaxClass());
            builder.append("],amount=[");
            builder.append(getAmount());
            builder.append("]]");
            return builder.toString();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        disableBackKey();
        Intent request = getIntent();
        @SuppressWarnings("unchecked")
        Map<String, Object> responseMap = IntentExtras.getSerializable(request,
                "param", HashMap.class);
        // The launch map is kept as billData and also rendered at the end of onCreate.
        billData = new DemandRecord((HashMap<String, Object>) responseMap);
        Calendar billingMonth;

        try {
            // If the record's response code is not N0000, the base month is the "base_month" extra
            // parsed as yyyyMM; otherwise it is the record's own month.
            if (!BasicOssHttpResponse.ResponseCode.N0000.name().equals(billData.getResCode())) {
                // 起動パラメータから表示請求対象の基準日を取得
                Intent intent = getIntent();
                String billMonth = intent.getStringExtra("base_month");
                Logger.debug(TAG, "baseMonth=[" + billMonth + "]");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
                Date baseMonth = sdf.parse(billMonth);// 日付パース

                // 当月の情報を整形
                billingMonth = new GregorianCalendar();
                billingMonth.clear();
                billingMonth.setTime(baseMonth);
            }
            else {
                billingMonth = billData.getDemdYmCalendar();
            }
            // inquiry IDを詰める
            inquiryId = this.getIntent().getStringExtra("inquiry_id");
        } catch (ParseException ex) {
            // On a parse failure the current month becomes the base, and inquiryId stays unset
            // because the jump skips the assignment above.
            Logger.warn(TAG, "Failed to getBillingMonth.", ex);
            billingMonth = Calendar.getInstance();
        }
        // billMonths must be filled before handleBillResponse, whose layouts build month buttons
        // from it; its first entry is the base month.
        billMonths = lastThreeMonths(billingMonth);
        handleBillResponse(responseMap, billMonths[0]);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The lifecycle overrides here only log and then delegate to the superclass.
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }


    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        Logger.debug(TAG, "onRestart");
        super.onRestart();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Log-only, like the other lifecycle overrides.
        Logger.debug(TAG, "onStop");
        super.onStop();
    }
}
