/*
 * Shows call usage totals for one month: call count, total duration, charge, and the value1
 * column. The current month is shown first, and three buttons switch between the current, previous
 * and second-previous month. On each resume, refreshUsage sets the year and month fields through
 * loadCurrentMonth, then queries the CallValues content provider for the row whose unit matches
 * that month and fills the four views. bindCarrierNotice then shows or hides a carrier notice, and
 * setupMonthButtons labels the buttons and attaches listeners that rerun the same query for their
 * own month. The year, month and wrap flags are shared between these steps and the listeners, so
 * the call order in onResume matters.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppContract.CallValues;

import app.util.Logger;

import app.call.resolver.CallServiceResolver;

import carrier.CarrierType;

import ims.settings.SettingsDatabase;

import oss.OssUtil;

import app.jaltatix.ConfigKeys.ServiceCode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 通話情報画面。
 */
public class CallInformationActivity extends BasicOssActivity {

    // ------------------------------------------------------------------------
    // フィールド変数
    // ------------------------------------------------------------------------

    /** 年月(年) */
    private int year;
    /** 年月(月) */
    private int month;
    /** 前月が前年か否か */
    private boolean prevMonthWrapsYear = false;
    /** 前々月が前年か否か */
    private boolean twoMonthsAgoWrapsYear = false;

    /** 通話回数 */
    private long count = 0;
    /** 通話時間 */
    private long duration = 0;
    /** 通話料金 */
    private float charge = 0;
    /** value1列の値 */
    private float value = 0;

    /** 通話回数View */
    private TextView countView;
    /** 通話時間View */
    private TextView durationView;
    /** 通話料金View */
    private TextView chargeView;
    /** value1列の値View */
    private TextView valueView;

    /** 通話回数フォーマット */
    private String countFormat;
    /** 通話時間フォーマット */
    private String durationFormat;
    /** 通話料金フォーマット */
    private String chargeFormat;
    /** value1列の値フォーマット */
    private String valueFormat;
    /** ボタン名フォーマット */
    private String monthLabelFormat;

    /** キャリア情報取得用サービス */
    private CallServiceResolver carrierInfoService = null;

    // ------------------------------------------------------------------------
    // 制御用メソッド(onCreate, onResume等)
    // ------------------------------------------------------------------------

    @Override
    protected ServiceCode getStateListener() {
        // Service code this screen hands to the BasicOssActivity hook.
        return ServiceCode.COM0603;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("SettingIndexActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0603);
        disableBackKey();

        // Looked up by index from the application's object registry; the cast throws
        // ClassCastException if another type is registered there. It must be set here because
        // bindCarrierNotice uses it on every resume unless the carrier is OTHER.
        carrierInfoService = (CallServiceResolver) SpitzApplication
                .getObject(2);

        // Views are cached once so that refreshUsage and all three button listeners can write to
        // them on each resume and click.
        countView = (TextView) findViewById(R.id.com0603_txt01);
        durationView = (TextView) findViewById(R.id.com0603_txt02);
        chargeView = (TextView) findViewById(R.id.com0603_txt03);
        valueView = (TextView) findViewById(R.id.com0603_txt06);

        // These are MessageFormat patterns. The duration pattern receives hours, minutes and
        // seconds as {0}, {1} and {2}; the others receive one argument.
        countFormat = this.getString(R.string.com0603_txt10);
        durationFormat = this.getString(R.string.com0603_txt11);
        chargeFormat = this.getString(R.string.com0603_txt12);
        valueFormat = this.getString(R.string.com0603_txt13);
        monthLabelFormat = this.getString(R.string.com0603_txt14);
    }

    @Override
    protected void onDestroy() {
        Logger.log("SettingIndexActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.log("SettingIndexActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.log("SettingIndexActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.log("SettingIndexActivity", "onResume");
        super.onResume();

        // refreshUsage must run before setupMonthButtons because it sets month and year through
        // loadCurrentMonth. Otherwise the labels and wrap flags would use stale values, or 0 on
        // the first resume. Recomputing on every resume also picks up a month change while the
        // screen was in the background.
        this.refreshUsage();
        this.bindCarrierNotice();
        this.setupMonthButtons();
    }

    @Override
    protected void onStart() {
        Logger.log("SettingIndexActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.log("SettingIndexActivity", "onStop");
        super.onStop();
    }

    // ------------------------------------------------------------------------
    // 内部処理メソッド(DryCode)
    // ------------------------------------------------------------------------

    /**
     * カーソルを閉じる
     * @param cursor カーソル
     */
    private void closeCursor(Cursor cursor) {
        // ContentResolver.query can return null, so the close is guarded.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 現在の年月を取得
     */
    private void loadCurrentMonth() {
        // Calendar.MONTH is zero-based, so January reads as 0 and is stored as month 1. The
        // calendar is first adjusted by OssUtil.applyOffsetToCalendar, so year and month come from
        // that adjusted time.
        Calendar cal = OssUtil.applyOffsetToCalendar(this, Calendar.getInstance()); // カレンダーへの反映
        month = cal.get(Calendar.MONTH) + 1;
        year = cal.get(Calendar.YEAR);
    }

    /**
     * キャリアに応じた通知文と案内ボタンを表示する。
     * 該当するものがなければ関連Viewを非表示にする。
     */
    private void bindCarrierNotice() {
        String groupId = OssUtil.getCarrier(this);
        String carrierCode = OssUtil.getPlan(this);
        int priorityMessageId = -1;

        // キャリア情報の取得
        if (!groupId.equals(CarrierType.OTHER.name())) {
            // Each entry pairs a plan code at [0] with a string resource name at [1]. The loop
            // does not break, so the last entry matching the current plan wins.
            ArrayList<String[]> carrierList = carrierInfoService.queryContacts(this, groupId);
            for (int i = 0; i < carrierList.size(); i++) {
                String[] carrierPair = carrierList.get(i);
                if (carrierCode.equals(carrierPair[0])) {
                    // getIdentifier returns 0 when no string resource has that name, which leaves
                    // the id at or below 0 and sends control to the hiding branch.
                    priorityMessageId = this.getResources().getIdentifier(carrierPair[1], "string",
                            this.getPackageName());
                }
            }
        }

        // 通知文が特定できたか否か
        if (priorityMessageId > 0) {
            // 通知文をセット
            ((Button) findViewById(R.id.com0603_btn4)).setOnClickListener(this
                    .createWebViewListener());
            ((TextView) findViewById(R.id.com0603_txt05)).setText(priorityMessageId);
            ((TextView) findViewById(R.id.com0603_txt09)).setText(R.string.com0603_txt09_au);
        } else {
            // フレーム無効
            findViewById(R.id.com0603_frame01).setVisibility(View.GONE);
            // Hiding the label, the notice text and the button together with the frame leaves no
            // empty notice area when no notice was found.
            findViewById(R.id.com0603_txt04).setVisibility(View.GONE);
            findViewById(R.id.com0603_txt09).setVisibility(View.GONE);
            findViewById(R.id.com0603_btn4).setVisibility(View.GONE);
        }
    }

    /**
     * 月ナビゲーション用ボタンのセットアップ
     */
    private void setupMonthButtons() {

        // Application context used only to look up the short month names for the three labels.
        final Context context = this.getApplicationContext();

        // 今月ボタンの更新
        Button targetButton = (Button) findViewById(R.id.com0603_btn1);
        // The label is monthLabelFormat with the short name of the current month as its one
        // argument.
        targetButton.setText(MessageFormat.format(this.monthLabelFormat,
                OssUtil.getMonthShortName(context, month)));
        targetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button for the month on display is disabled and the other two are enabled,
                // so the disabled button marks the selected month.
                findViewById(R.id.com0603_btn1).setEnabled(false);
                findViewById(R.id.com0603_btn2).setEnabled(true);
                findViewById(R.id.com0603_btn3).setEnabled(true);

                // The key is month, slash, year with no zero padding; month 3 gives "3/" followed
                // by the year. It must match the unit column of CallValues rows exactly, or the
                // zero branch is taken.
                String unit = CallInformationActivity.this.month + "/"
                        + CallInformationActivity.this.year;

                ContentResolver resolver = CallInformationActivity.this.getContentResolver();
                // Only the first row is read (moveToFirst), so any further rows with the same unit
                // are ignored.
                Cursor cursor = resolver.query(CallValues.CONTENT_URI, null, "unit='" + unit + "'",
                        null, null);
                // With no row or a null cursor, all four totals are reset to 0 so figures from the
                // previously shown month are not displayed.
                if (cursor != null && cursor.moveToFirst()) {
                    CallInformationActivity.this.count = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    CallInformationActivity.this.duration = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    CallInformationActivity.this.charge = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    CallInformationActivity.this.value = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                } else {
                    CallInformationActivity.this.count = 0;
                    CallInformationActivity.this.duration = 0;
                    CallInformationActivity.this.charge = 0;
                    CallInformationActivity.this.value = 0;
                }
                // The cursor is closed after reading on both paths.
                CallInformationActivity.this.closeCursor(cursor);

                CallInformationActivity.this.countView.setText(MessageFormat.format(
                        CallInformationActivity.this.countFormat,
                        String.format("%d", CallInformationActivity.this.count)));

                // Splits the stored seconds: 3725 gives hour 3725/3600 = 1, min (3725/60)%60 = 2,
                // sec 3725%60 = 5. Hours are not capped at 24.
                int sec = (int) (CallInformationActivity.this.duration % 60);
                int min = (int) ((CallInformationActivity.this.duration / 60) % 60);
                int hour = (int) (CallInformationActivity.this.duration / 3600);
                CallInformationActivity.this.durationView.setText(MessageFormat.format(
                        CallInformationActivity.this.durationFormat, String.valueOf(hour),
                        String.valueOf(min), String.valueOf(sec)));

                // The charge is rounded up before display, then padded to width 6 with leading
                // spaces; 12.1 becomes 13 and is shown as "    13".
                CallInformationActivity.this.chargeView.setText(MessageFormat.format(
                        CallInformationActivity.this.chargeFormat,
                        String.format("%6d", (int) Math.ceil(CallInformationActivity.this.charge))));

                // value1 uses the same ceiling and width-6 padding as the charge.
                CallInformationActivity.this.valueView.setText(MessageFormat.format(
                        CallInformationActivity.this.valueFormat,
                        String.format("%6d", (int) Math.ceil(CallInformationActivity.this.value))));
            }
        });

        // 先月ボタンの更新
        targetButton = (Button) findViewById(R.id.com0603_btn2);
        // If the current month is 1, then 1 - 1 = 0 < 1, so the flag is set. The label then uses 0
        // + 12 = 12, and the listener queries month 12 of year - 1.
        prevMonthWrapsYear = month - 1 < 1;
        targetButton.setText(MessageFormat.format(
                this.monthLabelFormat,
                OssUtil.getMonthShortName(context, prevMonthWrapsYear ? month - 1 + 12 : month - 1)));
        targetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.com0603_btn1).setEnabled(true);
                findViewById(R.id.com0603_btn2).setEnabled(false);
                findViewById(R.id.com0603_btn3).setEnabled(true);

                // The key is built when the button is clicked from the month, year and flag
                // fields. It therefore follows any values that a later resume has recomputed.
                String unit = (prevMonthWrapsYear ? month - 1 + 12 : month - 1) + "/"
                        + (prevMonthWrapsYear ? year - 1 : year);

                ContentResolver resolver = CallInformationActivity.this.getContentResolver();
                Cursor cursor = resolver.query(CallValues.CONTENT_URI, null, "unit='" + unit + "'",
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    CallInformationActivity.this.count = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    CallInformationActivity.this.duration = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    CallInformationActivity.this.charge = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    CallInformationActivity.this.value = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                } else {
                    CallInformationActivity.this.count = 0;
                    CallInformationActivity.this.duration = 0;
                    CallInformationActivity.this.charge = 0;
                    CallInformationActivity.this.value = 0;
                }
                CallInformationActivity.this.closeCursor(cursor);

                CallInformationActivity.this.countView.setText(MessageFormat.format(
                        CallInformationActivity.this.countFormat,
                        String.format("%d", CallInformationActivity.this.count)));

                int sec = (int) (CallInformationActivity.this.duration % 60);
                int min = (int) ((CallInformationActivity.this.duration / 60) % 60);
                int hour = (int) (CallInformationActivity.this.duration / 3600);
                CallInformationActivity.this.durationView.setText(MessageFormat.format(
                        CallInformationActivity.this.durationFormat, String.valueOf(hour),
                        String.valueOf(min), String.valueOf(sec)));

                CallInformationActivity.this.chargeView.setText(MessageFormat.format(
                        CallInformationActivity.this.chargeFormat,
                        String.format("%6d", (int) Math.ceil(CallInformationActivity.this.charge))));

                CallInformationActivity.this.valueView.setText(MessageFormat.format(
                        CallInformationActivity.this.valueFormat,
                        String.format("%6d", (int) Math.ceil(CallInformationActivity.this.value))));
            }
        });

        // 先々月ボタンの更新
        targetButton = (Button) findViewById(R.id.com0603_btn3);
        // The flag is set for months 1 and 2. Month 2 gives 0 + 12 = 12 and month 1 gives -1 + 12
        // = 11, both in the previous year; month 3 gives 1 with no wrap.
        twoMonthsAgoWrapsYear = month - 2 < 1;
        targetButton.setText(MessageFormat.format(
                this.monthLabelFormat,
                OssUtil.getMonthShortName(context, twoMonthsAgoWrapsYear ? month - 2 + 12
                        : month - 2)));
        targetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.com0603_btn1).setEnabled(true);
                findViewById(R.id.com0603_btn2).setEnabled(true);
                findViewById(R.id.com0603_btn3).setEnabled(false);

                // Same key scheme as the previous-month button, shifted two months back.
                String unit = (twoMonthsAgoWrapsYear ? month - 2 + 12 : month - 2) + "/"
                        + (twoMonthsAgoWrapsYear ? year - 1 : year);

                ContentResolver resolver = CallInformationActivity.this.getContentResolver();
                Cursor cursor = resolver.query(CallValues.CONTENT_URI, null, "unit='" + unit + "'",
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    CallInformationActivity.this.count = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    CallInformationActivity.this.duration = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    CallInformationActivity.this.charge = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    CallInformationActivity.this.value = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                } else {
                    CallInformationActivity.this.count = 0;
                    CallInformationActivity.this.duration = 0;
                    CallInformationActivity.this.charge = 0;
                    CallInformationActivity.this.value = 0;
                }
                CallInformationActivity.this.closeCursor(cursor);

                CallInformationActivity.this.countView.setText(MessageFormat.format(
                        CallInformationActivity.this.countFormat,
                        String.format("%d", CallInformationActivity.this.count)));

                int sec = (int) (CallInformationActivity.this.duration % 60);
                int min = (int) ((CallInformationActivity.this.duration / 60) % 60);
                int hour = (int) (CallInformationActivity.this.duration / 3600);
                CallInformationActivity.this.durationView.setText(MessageFormat.format(
                        CallInformationActivity.this.durationFormat, String.valueOf(hour),
                        String.valueOf(min), String.valueOf(sec)));

                CallInformationActivity.this.chargeView.setText(MessageFormat.format(
                        CallInformationActivity.this.chargeFormat,
                        String.format("%6d", (int) Math.ceil(CallInformationActivity.this.charge))));

                CallInformationActivity.this.valueView.setText(MessageFormat.format(
                        CallInformationActivity.this.valueFormat,
                        String.format("%6d", (int) Math.ceil(CallInformationActivity.this.value))));
            }
        });

    }

    /**
     * WebView起動用のリスナー作成。
     * @return クリックリスナーオブジェクト
     */
    private OnClickListener createWebViewListener() {

        // The target URL string resource is passed through SettingsDatabase.decodeValue before it
        // is put in the intent, so the resource value is not sent as it stands.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallInformationActivity.this, WebViewActivity.class);
                intent.putExtra("target_url", SettingsDatabase
                        .decodeValue(CallInformationActivity.this.getString(ResourceIds
                                .StringIds.targetUrlId())));
                intent.putExtra("target_url_title",
                        CallInformationActivity.this.getString(ResourceIds.StringIds.targetUrlTitleId()));
                // method is sent as the integer 1 alongside the URL and title extras.
                intent.putExtra("method", 1);

                startActivity(intent);
            }
        };

        return listener;
    }

    /**
     * 利用状況を更新する
     */
    private void refreshUsage() {

        // Only the current-month button is disabled here, marking the current month as shown; the
        // enabled state of the other two buttons is left as it was.
        findViewById(R.id.com0603_btn1).setEnabled(false);

        // This also refreshes the month and year fields that setupMonthButtons reads right after
        // this method in onResume.
        this.loadCurrentMonth();

        String unit = this.month + "/" + this.year;

        // get data
        ContentResolver resolver = this.getContentResolver();

        // Same unit='M/YYYY' lookup as the button listeners, for the current month only.
        Cursor cursor = resolver.query(CallValues.CONTENT_URI, null, "unit='" + unit + "'", null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            this.count = cursor.getLong(cursor.getColumnIndex("count"));
            this.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            this.charge = cursor.getFloat(cursor.getColumnIndex("charge"));
            this.value = cursor.getFloat(cursor.getColumnIndex("value1"));
        } else {
            this.count = 0;
            this.duration = 0;
            this.charge = 0;
            this.value = 0;
        }
        this.closeCursor(cursor);

        this.countView.setText(MessageFormat.format(this.countFormat,
                String.format("%d", this.count)));
        // Same seconds-to-hours/minutes/seconds split as in the listeners: 3725 seconds gives 1, 2
        // and 5.
        int sec = (int) (this.duration % 60);
        int min = (int) ((this.duration / 60) % 60);
        int hour = (int) (this.duration / 3600);
        this.durationView.setText(MessageFormat.format(this.durationFormat, String.valueOf(hour),
                String.valueOf(min), String.valueOf(sec)));

        this.chargeView.setText(MessageFormat.format(this.chargeFormat,
                String.format("%6d", (int) Math.ceil(this.charge))));

        this.valueView.setText(MessageFormat.format(this.valueFormat,
                String.format("%6d", (int) Math.ceil(this.value))));
    }

}
