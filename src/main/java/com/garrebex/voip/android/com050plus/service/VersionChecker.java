/*
 * Fetches an update description over HTTP, reads it as XML into UpdateXmlContents, and decides by
 * trigger whether a newer version is offered, posting a notification that opens the download link.
 * The static helpers schedule checks as WorkManager jobs run by VersionCheckService. Every job
 * uses one unique name and tag, so a new job replaces a pending one and all of them can be
 * cancelled together. Each trigger also stores the server's version code and check interval
 * through VersionCheckUtil, and scheduleNextCheck reads that interval back to delay the next ALERM
 * check. An instance keeps the request in flight so that abortRequest can stop a blocking
 * checkVersion call.
 */
package com.garrebex.voip.android.com050plus.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.garrebex.voip.android.com050plus.R;

import app.update.UpdateXmlContents;
import app.util.DeviceProfile;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import oss.VersionCheckUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import pcall.network.PlainHttpClientFactory;

import app.notification.NotificationHelper;

public class VersionChecker {
    /**
     * Source for the check URL and the timeout read in checkVersion.
     */
    private Context context;
    /**
     * Set at the start of each checkVersion call and left in place afterwards, so abortRequest
     * always targets the latest request.
     */
    private HttpGet currentRequest;

    /**
     * Each constant decides whether a parsed result means an update, and its name is passed as the
     * "trigger" input of the work request.
     */
    public enum VersionCheckTrigger {
        LAUNCH {
            @Override
            public boolean isUpdateRequired(final Context context, final UpdateXmlContents contents) {
                // Stored before the comparison, so the next ALERM check compares against this
                // server version.
                VersionCheckUtil.setUpdateVersion(context, contents.versionCode);
                VersionCheckUtil.setCheckInterval(context, contents.checkInterval);

                final int currentVersion = DeviceProfile.getVersionCode(context);
                Logger.debug(LOG_TAG, "CurrentVersion=[" + currentVersion + "]");
                // An installed version code of zero or less is treated as unknown, so no
                // notification is shown.
                if (currentVersion <= 0) {
                    return false;
                }
                // Example: installed 10 and server 12 posts the notification and returns true,
                // while installed 12 and server 12 returns false.
                if (currentVersion < contents.versionCode) {
                    showUpdateNotification(context, contents);
                    return true;
                }
                return false;
            }
        },
        ALERM {
            @Override
            public boolean isUpdateRequired(final Context context, final UpdateXmlContents contents) {
                // Compares against the version stored at the previous check, not the installed
                // one, so a notification appears only once per newly offered version.
                int updateVersion = VersionCheckUtil.getUpdateVersion(context);
                Logger.debug(LOG_TAG, "UpdateVersion=[" + updateVersion + "]");
                if (updateVersion <= 0) {
                    // When nothing has been stored yet, the installed version code is used
                    // instead.
                    updateVersion = DeviceProfile.getVersionCode(context);
                }

                // Must run after the stored value is read; writing it first would make both sides
                // equal, so the comparison could never be true.
                VersionCheckUtil.setUpdateVersion(context, contents.versionCode);
                VersionCheckUtil.setCheckInterval(context, contents.checkInterval);
                // Example: stored 12 and server 13 replaces the notification, while stored 13 and
                // server 13 returns false.
                if (updateVersion < contents.versionCode) {
                    // The old notification is cancelled before the new one is posted under the
                    // same id.
                    dismissNotification(context);
                    showUpdateNotification(context, contents);
                    return true;
                }
                return false;
            }
        },
        MANUAL {
            @Override
            public boolean isUpdateRequired(final Context context, final UpdateXmlContents contents) {
                // Same comparison as LAUNCH, but no notification is posted; the caller gets only
                // the boolean.
                VersionCheckUtil.setUpdateVersion(context, contents.versionCode);
                VersionCheckUtil.setCheckInterval(context, contents.checkInterval);

                final int currentVersion = DeviceProfile.getVersionCode(context);
                Logger.debug(LOG_TAG, "CurrentVersion=[" + currentVersion + "]");
                if (currentVersion <= 0) {
                    return false;
                }
                if (currentVersion < contents.versionCode) {
                    return true;
                }
                return false;
            }
        };

        public abstract boolean isUpdateRequired(Context context, UpdateXmlContents contents);
    }

    static void dismissNotification(final Context context) {
        cancelNotification(context);
    }

    public static void cancelPendingChecks(final Context context) {
        WorkManager.getInstance(context.getApplicationContext())
                .cancelAllWorkByTag("version_check_worker_tag");
    }

    private static void cancelNotification(final Context context) {
        final NotificationManager notify = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notify.cancel(R.id.version_notify);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a notification,
     * outside any activity task.
     */
    private static PendingIntent buildViewPendingIntent(final Context context, final String targetUrl) {
        final Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The REPLACE policy on the unique name keeps at most one pending check, so enqueuing drops
     * any check still waiting. The worker receives action 1 and the trigger name.
     */
    private static void enqueueCheck(final Context context, final long delayMillis, final String trigger) {
        final WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        final Data inputData = new Data.Builder()
                .putInt("action", 1)
                .putString("trigger", trigger)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VersionCheckService.class)
                .setInputData(inputData)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .addTag("version_check_worker_tag")
                .build();
        workManager.enqueueUniqueWork(
                "version_check_worker_tag",
                ExistingWorkPolicy.REPLACE,
                request);
    }

    /**
     * 次回のバージョンチェックのアラームをセットする
     *
     */
    public static void scheduleNextCheck(final Context context) {
        final long checkIntervalMillis = VersionCheckUtil.getCheckInterval(context);
        Logger.debug(LOG_TAG, "setNextCheckAlarm: interval=[" + checkIntervalMillis + "]");
        // Delays below one second are raised to 1000 ms, so an interval of 0 runs the next check
        // after one second.
        enqueueCheck(context,
                checkIntervalMillis < 1000 ? 1000 : checkIntervalMillis,
                VersionCheckTrigger.ALERM.name());
    }

    private static void showUpdateNotification(final Context context, final UpdateXmlContents versionInfo) {
        try {
            final String title;
            final String message;
            final String targetUrl;
            // Japanese texts are chosen only when the default locale equals ja_JP exactly; any
            // other locale gets the English title, message and link.
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                title = versionInfo.updateWrite;
                message = versionInfo.updateWrite;
                targetUrl = versionInfo.downloadLink;
            } else {
                title = versionInfo.updateWriteEn;
                message = versionInfo.updateWriteEn;
                targetUrl = versionInfo.downloadLinkEn;
            }
            // The same text is used for both the title and the message.
            final Notification notification = NotificationHelper.createForegroundNotification(
                    context,
                    R.drawable.ic_notify_app,
                    title,
                    context.getString(R.string.app_spitz),
                    message,
                    buildViewPendingIntent(context, targetUrl));
            final NotificationManager notify =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notify.notify(R.id.version_notify, notification);
        } catch (Exception e) {
            // Failures are only logged, so the trigger still reports true even if nothing was
            // shown.
            Logger.warn(LOG_TAG, "Notify failed", e);
        }
    }

    private static final String LOG_TAG = "VersionCheck";

    public static void startLaunchCheck(final Context context) {
        // Zero delay, and it replaces any pending ALERM check because both share the unique work
        // name.
        enqueueCheck(context, 0, VersionCheckTrigger.LAUNCH.name());
    }

    public VersionChecker(final Context context) {
        this.context = context;
    }

    /**
     * バージョンチェックを中止する場合に呼ばれる。
     */
    public static void cancelVersionCheck(final Context context) {
        cancelPendingChecks(context);
    }

    private UpdateXmlContents parseVersionInfo(final InputStream json)
            throws IOException,
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            ParseException,
            ParserConfigurationException,
            XMLStreamException,
            ConvertException,
            PersistenceException,
            NodeException,
            SAXException,
            XmlPullParserException,
            Exception {

        // The Simple XML Persister maps the stream onto UpdateXmlContents, and any read or mapping
        // failure propagates to checkVersion.
        final Persister persister = new Persister();
        return persister.read(UpdateXmlContents.class, json);
    }

    /**
     * バージョンチェックをするURLのリクエストを中止する場合に呼ばれる。
     *
     */
    public void abortRequest() {
        // Reads the field once into a local, so a reassignment between the null check and the
        // abort cannot cause a null dereference.
        final HttpGet request = currentRequest;
        if (request != null) {
            request.abort();
        }
    }

    /**
     * Blocking call that returns the parsed contents only for HTTP 200 with a readable body, and
     * null for any other status or any exception. It does not apply a trigger; the caller does
     * that.
     */
    public UpdateXmlContents checkVersion() {
        Logger.debug(LOG_TAG, "Version check start.");
        HttpClient httpClient = null;
        try {
            currentRequest = new HttpGet(VersionCheckUtil.getCheckUrl(context));
            httpClient = new PlainHttpClientFactory().createClient();

            final int timeoutSeconds = VersionCheckUtil.getTimeoutSeconds(context);
            // The configured seconds apply to both the connect and read timeouts; for example, 30
            // becomes 30000 ms.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutSeconds * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSeconds * 1000);

            final HttpResponse response = FirebasePerfHttpClient.execute(httpClient, currentRequest);
            final int ret = response.getStatusLine().getStatusCode();
            Logger.debug(LOG_TAG, "Response code:" + ret);

            if (ret == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                try {
                    is = response.getEntity().getContent();
                    // The inner finally closes the stream, and the outer finally shuts down the
                    // client, before this value reaches the caller.
                    return parseVersionInfo(is);
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // ignore.
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "Version check failed", e);
        } finally {
            // Shutting down the connection manager on every path releases the client's
            // connections, including after an abort or an error.
            if (httpClient != null) {
                final ClientConnectionManager cm = httpClient.getConnectionManager();
                if (cm != null) {
                    cm.shutdown();
                }
            }
        }
        // Reached for non-200 statuses and after any caught exception.
        return null;
    }
}
