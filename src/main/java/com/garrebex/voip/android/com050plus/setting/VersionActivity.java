/*
 * Shows the app version and a privacy-policy link and, when VersionCheckUtil allows it, runs a
 * version check through a loader. onCreate starts the loader only on a fresh start, and its
 * background step calls versionChecker.checkVersion. When the result says a manual update is
 * required, onLoadFinished posts a dialog with the release note; its OK button opens the download
 * link in a browser. The next check is scheduled after each load, and onDestroy aborts any request
 * still under way.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.VersionChecker;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.call.CachedLoader;
import app.update.UpdateXmlContents;
import app.util.AppUtils;
import app.util.Logger;
import ims.settings.SettingsDatabase;
import oss.OssUtil;
import oss.VersionCheckUtil;

import java.util.Locale;

/**
 * バージョン情報画面。
 */
public class VersionActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<UpdateXmlContents>
{
    private static final String TAG = "VersionActivity";

    /**
     * Message and URL travel in the fragment arguments, so the dialog can rebuild itself when the
     * framework re-creates the fragment without calling newInstance.
     */
    public static class UpdateDialogFragment extends DialogFragment
    {
        public static UpdateDialogFragment newInstance(String message, String url)
        {
        	UpdateDialogFragment f = new UpdateDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("url", url);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                	// getActivity returns null once the fragment is detached, and
                                	// the click then does nothing.
                                	VersionActivity activity = (VersionActivity)getActivity();
                                    if (activity != null)
                                    {
                                    	activity.openUrl(getArguments().getString("url"));
                                    }
                                };
                            })
                    .setNeutralButton(R.string.common_cancel, null)
                    .create();
        }
    }

    /**
     * Created in onCreate and used both in the loader's background step and by onDestroy to abort
     * the request.
     */
    private VersionChecker versionChecker;

    /**
     * Html処理をして文字列をセット。
     * @param textView 文字列をセットするTextView。
     * @param strBuff 設定する文字列。
     */
    private void setHtmlText(TextView textView, StringBuilder strBuff)
    {
        // HTML変換 ( to Spanned )
        Spanned web_txt_spanned = Html.fromHtml(strBuff.toString(), Html.FROM_HTML_MODE_LEGACY);

        // TextViewセット
        textView.setText(web_txt_spanned);
    }

    /**
     * Opens the URL in an external viewer as a new task. Any Exception from parsing or launching
     * is logged and swallowed, so the dialog click does not end the screen.
     */
    private void openUrl(String url)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtils.startActivitySafely(this, intent);
        }
        catch (Exception e)
        {
            Logger.error(TAG, "", e);
        }
    }

    private void showUpdateDialog(final UpdateXmlContents updateXml)
    {
        String baseUrl;
        String releaseNote;

        // Only an exact ja_JP default locale picks the Japanese link and note. A plain "ja"
        // locale, like any other, uses the English fields.
        if (Locale.JAPAN.equals(Locale.getDefault()))
        {
            baseUrl = updateXml.downloadLink;
            releaseNote = updateXml.updateWrite;
        }
        else
        {
            baseUrl = updateXml.downloadLinkEn;
            releaseNote = updateXml.updateWriteEn;
        }

        UpdateDialogFragment.newInstance(releaseNote, baseUrl).show(getSupportFragmentManager(), "VersionUpDailogFragment");
    }

    @Override
    public void onLoadFinished(Loader<UpdateXmlContents> loader, final UpdateXmlContents updateXml)
    {
        // レスポンス解析
        if (updateXml != null)
        {
            // A null result skips the dialog but still reaches scheduleNextCheck below.
            Logger.debug(TAG, updateXml.toString());

            if (VersionChecker.VersionCheckTrigger.MANUAL.isUpdateRequired(this.getApplicationContext(), updateXml))
            {
                // The dialog is posted to the main looper instead of being shown inside the loader
                // callback itself.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showUpdateDialog(updateXml);
                    }
                });
            }
        }

        VersionChecker.scheduleNextCheck(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.com0606);

        this.versionChecker = new VersionChecker(this);

        ((TextView) this.findViewById(R.id.com0606_version)).setText(OssUtil.getAppVersionName(this));

        final TextView textView = (TextView) findViewById(ResourceIds.ViewIds.privacyPolicyView());

        String rawPolicyUrl;
        String encodedPolicyUrl = SettingsDatabase.decodeValue(
        		getString(ResourceIds.StringIds.privacyPolicyUrl()));
        if (TextUtils.isEmpty(encodedPolicyUrl))
        {
            rawPolicyUrl = "";
            Logger.warn(TAG, "privacy policy url is empty. url=\"" + encodedPolicyUrl + "\"");
        }
        else
        {
            String trimedUrl = encodedPolicyUrl.trim();
            if (trimedUrl.startsWith("http://") || trimedUrl.startsWith("https://"))
            {
                rawPolicyUrl = trimedUrl;
            }
            else
            {
                rawPolicyUrl = "";
                Logger.warn(TAG, "privacy policy url is invalid. url=" + trimedUrl);
            }

        }
        // Builds the anchor markup by hand. LinkMovementMethod then makes the link in the parsed
        // Spanned respond to taps.
        StringBuilder strBuf = new StringBuilder();
        strBuf.append("<a").append(" href=").append('"');
        strBuf.append(rawPolicyUrl);
        strBuf.append('"').append('>');
        strBuf.append(getString(ResourceIds.StringIds.privacyPolicyLinkText()));
        strBuf.append("</a>");
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        setHtmlText(textView, strBuf);
        textView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    // Tapping the link can start an activity from inside onTouchEvent. Any
                    // Throwable from that is logged, and the touch is consumed by returning true.
                    return v.onTouchEvent(event);
                }
                catch (Throwable e)
                {
                    Logger.error(TAG, "failed to start web browser. ", e);
                    return true; // 何もせず処理を中断する。
                }
            }
        });

        // On re-creation it returns before the loader step, so no new version check is started
        // from here.
        if (savedInstanceState != null)
        {
            return;
        }

        // 更新対象ならバージョンチェック実行
        if (VersionCheckUtil.isEnabled(this))
        {
            // Loader id 0 with no arguments, and onCreateLoader uses neither.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public Loader<UpdateXmlContents> onCreateLoader(int id, Bundle args)
    {
        // The check runs in loadInBackground, the loader's background step, so checkVersion stays
        // off the main thread.
        return new CachedLoader<UpdateXmlContents>(this)
        {

            @Override
            public UpdateXmlContents loadInBackground()
            {
                return versionChecker.checkVersion();
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        // Aborts any request versionChecker has under way before the activity is torn down.
        versionChecker.abortRequest();
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<UpdateXmlContents> arg0)
    {
        // Nothing from the result is kept, so a reset needs only a log entry.
        Logger.debug(TAG, "onLoaderReset.");
    }
}
