/*
 * Static helpers for the chat module: phone-number prefix conversion and validation, turning plain
 * text into HTML with phone and web links, screen and camera-preview geometry, permission and
 * network checks, device media queries, date and duration formatting, posting the chat
 * notification with its popup, background updates of each user's "chatted" flag through the chat
 * client, and message ordering. The phone check isPhoneNumber is shared: isNumberInContacts calls
 * it as a guard, and TextLinkifier calls it to decide whether a digit run becomes a "tel:" link.
 * Shared state is static: the logger used by every log method, IMAGE_PATTERN built once in the
 * static block and used by getPhotos, and the thread namers for the background updaters. The
 * notification path runs through showChatNotification, which creates the channels before building
 * and posting notification id 5, and through CancelNotification, which cancels that same id when
 * the close action fires.
 */
package jp.co.obbetec.mb050chatmodule.chat.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.altaria.android.ims.chat.lib.base.ChatClient;
import com.altaria.android.ims.chat.lib.base.ChatClientFactory;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chatkit.sdk.base.net.model.ChatRoomItem;
import chat.module.lib.core.ChatDrawables;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import jp.co.obbetec.mb050chatmodule.chat.activity.CameraActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.PopupNotificationActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.PopupNotificationFullActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.VideoEditingActivity;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.data.CommonChatInfo;
import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;
import jp.co.obbetec.mb050chatmodule.chat.data.NTVideo;

public class Utilities {
    private final static String    TAG         = Utilities.class.getSimpleName()       ;
    /**
     * Shared by all log methods; each of them fetches it again from the factory when it is null,
     * so a null here at class load is retried on the first log call.
     */
    private static ChatClient logger = ChatClientFactory.getInstance();
    /**
     * Lower-case extensions that getPhotos accepts; IMAGE_PATTERN matches them without regard to
     * case.
     */
    static String[] IMAGE_EXTENSIONS = new String[] {
            "jpg", "jpeg", "png", "gif"
    };

    /**
     * Built once by the static block below and read only by getPhotos, which matches it against
     * the file name part of each path.
     */
    private static Pattern IMAGE_PATTERN;

    static {
        // Each extension is wrapped with Pattern.quote so any regex metacharacter in it matches
        // literally; the joined pattern requires the name to end in a dot plus one of the
        // extensions, and the (?i) flag placed after the dot makes "IMG_1.JPG" match as well as
        // "img_1.jpg".
        String[] quotedExtensions = new String[IMAGE_EXTENSIONS.length];
        for (int index = 0; index < IMAGE_EXTENSIONS.length; ++index) {
            quotedExtensions[index] = Pattern.quote(IMAGE_EXTENSIONS[index]);
        }
        IMAGE_PATTERN = Pattern.compile("^.*\\.(?i)(" + TextUtils.join("|", quotedExtensions) + ")$");
    }

    /**
     * One namer per kind of background thread; markListAsChatted uses the first, updateListChatted
     * the second and updateChattedUsers the third.
     */
    private static final ThreadNamer resetChattedThreadName = new ThreadNamer("U_resetChatted_");
	private static final ThreadNamer updateListChattedThreadName = new ThreadNamer("U_updateListChatted_");
	private static final ThreadNamer updateChattedUserThreadName = new ThreadNamer("U_updateChattedListUser_");

    /**
     * Target of the close action added in showChatNotification; it cancels id 5, the id that
     * showChatNotification posts under, so the two must keep the same number.
     */
    public static class CancelNotification extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(5);
        }
    }


    /**
     * Replaces a leading "int" of a number with "0"
     *
     * @param str
     * @return
     */
    public static String fixIntPrefix(String str) {
        // Null is treated as empty, so a null input yields "" rather than an exception.
        if (str == null)
            str = "";
        // Only a leading "int" is replaced: startsWith guarantees the first occurrence is at index
        // 0, e.g. "int5012345678" becomes "05012345678".
        if (str.startsWith("int"))
            return str.replaceFirst("int", "0");

        return str;
    }

    /**
     * Normalizes a 050-numbers to the format starting by "int50"
     *
     * @param str
     * 			a phone number in the 050-format
     * @return
     */
    public static String normalize050Prefix(String str) {
        // The reverse of fixIntPrefix for this prefix, e.g. "05012345678" becomes "int5012345678";
        // the null check only guards startsWith, because the fall-through returns the original
        // str, so null comes back as null.
        String number = str;
        if (number == null)
            number = "";
        if (number.startsWith("050"))
            return number.replaceFirst("050", "int50");

        return str;
    }

    /**
     * Used to obtain the status bar height.
     * @param activity
     * 			a reference to the activity
     * @return
     * 			the height of the status bar in pixels
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // The status bar height is looked up by its platform resource name; when the resource is
        // absent the id is 0 and the method returns 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Uses the physical horizontal dpi over DENSITY_DEFAULT (160) rather than the logical density,
     * e.g. an xdpi of 320 gives 2.0; dpToPx is its only caller.
     */
    private static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Width of the default display in pixels, read through getSize on API 13 and later and through
     * the older getWidth below that.
     */
    public static int getDisplayWidth(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 13 ) {
            Point size = new Point();
            display.getSize(size);
            return size.x;
        } else {
            return display.getWidth(); // deprecated
        }
    }

    /**
     * Used to obtain the height of device's screen area available for app content.
     * @param activity
     * 			a reference to the activity
     * @return
     * 			the height of available area in pixels
     */
    public static int getContentHeight(Activity activity) {
        // Display height, read the same way as getDisplayWidth, minus getStatusBarHeight, e.g.
        // 1920 - 72 = 1848 pixels.
        Display display = activity.getWindowManager().getDefaultDisplay();

        int mHeight;
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            mHeight = size.y;
        } else {
            mHeight = display.getHeight();
        }

        return mHeight - Utilities.getStatusBarHeight(activity);
    }

    public static boolean isWithinSizeLimit(long fileSize) {
        // 10 MiB, inclusive: 10485760 bytes passes and 10485761 fails.
        final long SIZE_LIMIT = 10 * 1024 * 1024;
        if (fileSize <= SIZE_LIMIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Computes the margins (left, top, right, bottom) that fit the camera preview into the given area.
     */
    public static int[] computePreviewMargins(Camera camera, int width, int height) {
        // Order is left, top, right, bottom; a null camera gets all zeros.
        int[] margins = new int[] {
                0	,
                0	,
                0	,
                0
        };
        if (camera == null) {
            return margins;
        }

        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        // Determine the aspect ratio of the previewSize.
        int previewWidth  = previewSize.width ;
        int previewHeight = previewSize.height;
        // Camera preview sizes are swapped so previewWidth is the shorter side, making the preview
        // ratio comparable with a portrait area.
        if (previewWidth > previewHeight) {
            int temp = previewWidth;
            previewWidth  = previewHeight;
            previewHeight = temp         ;
        }
        // In both branches the preview is scaled to cover the whole area, so the margins come out
        // zero or negative and the overflow is cropped on two sides. Example: preview 1920x1080
        // gives ratio 0.5625; an area of 1080x1600 has controlRatio 0.675, so the top branch runs
        // and top = bottom = (1600 - 1920) / 2 = -160.
        float ratio = ((float)previewWidth) / ((float)previewHeight);
        float controlRatio = ((float)width)/((float)height);

        if (ratio < controlRatio) {
            // Change the top and bottom
            margins[0] = 0;
            margins[1] = (height - (int) ((float)width * ((float)previewHeight / (float)previewWidth))) / 2;
            margins[2] = 0;
            margins[3] = margins[1];
        } else {
            // Change the left and right
            margins[0] = (width - (int) ((float)height * ratio)) / 2;
            margins[1] = 0;
            margins[2] = margins[0];
            margins[3] = 0;
        }

        return margins;
    }

    /**
     * Takes whole seconds. Below ten minutes the minutes are zero-padded ("01:15" for 75), from
     * ten to fifty-nine they are not ("12:34" for 754), and from an hour on the result is h:mm:ss
     * with hours padded only below ten, e.g. 3725 gives "01:02:05" and 36000 gives "10:00:00".
     */
    public static String formatDuration(long duration) {
        long minute = duration / 60;
        long seconds = duration - minute * 60;
        String secondsText;
        if (seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }

        if (minute < 10) {
            return "0" + minute + ":" + secondsText;
        } else {
            if (minute < 60) {
                return minute + ":" + secondsText;
            } else {
                long hour = minute / 60;
                minute = minute - 60 * hour;
                String temp;
                if (minute < 10) {
                    temp = "0" + minute;
                } else {
                    temp = "" + minute;
                }

                if (hour < 10) {
                    temp = "0" + hour + ":" + temp + ":" + secondsText;
                } else {
                    temp = "" + hour + ":" + temp + ":" + secondsText;
                }
                return temp;
            }
        }
    }

    /**
     * Generates a file path for photo capture
     * @param extension
     * 			an extension of the file
     * @return
     * 			the file path
     */
    public static String generateCaptureFilePath(String extension) {
        // The name is a 17-digit timestamp down to milliseconds followed by a random 0 to 99
        // without padding; the extension is appended as given, so the caller must include its dot.
        File pictureFile = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM );

        String path = pictureFile.getAbsolutePath()
                + "/"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar
                .getInstance().getTime())
                + (int) (Math.random() * 100) + extension;
        return path;
    }

    public static int dpToPx (Context context, int dp) {
        // Rounds to the nearest pixel using getDensity, e.g. 10 dp at density 2.0 gives 20.
        return Math.round(dp * getDensity(context));
    }

    /**
     * Expects options whose outWidth and outHeight already hold the raw image size, as a
     * bounds-only decode leaves them, and returns a power of two.
     */
    public static final int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Example: a 4000x3000 image requested at 1000x750 halves to 2000 and 1500; the loop
            // raises the size to 2 and then to 4, since 2000/2 and 1500/2 still reach 1000 and
            // 750, and stops because 1500/4 = 375 is below 750, so the image decodes at 1000x750.
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Keep doubling while both halved dimensions stay at least the requested size.
            while (heightRatio / inSampleSize >= reqHeight
                    && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Checks for external storage permission
     *
     * @return <b>true</b> if storage permission granted
     * <b>false</b> otherwise
     */
    public static boolean hasStoragePermission(Context context) {
        return Utilities.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Below Android 6 permissions are granted at install, so true is returned at once. Apps
     * targeting 6 or later use the runtime check; apps targeting older levels go through
     * PermissionChecker, which also reports a permission revoked through app ops, and any result
     * other than PERMISSION_GRANTED counts as denied.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return isGranted;
        }

        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

        isGranted = (targetSdkVersion >= Build.VERSION_CODES.M)
                ? (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                : (PermissionChecker.checkSelfPermission(context, permission)== PackageManager.PERMISSION_GRANTED);

        return isGranted;
    }

    /**
     * Checks for audio record permission
     *
     * @return <b>true</b> if audio record permission granted
     * <b>false</b> otherwise
     */
    public static boolean hasAudioPermission(Context context) {
        return Utilities.checkPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Checks for camera permission
     *
     * @return <b>true</b> if camera permission granted
     * <b>false</b> otherwise
     */
    public static boolean hasCameraPermission(Context context) {
        return Utilities.checkPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * Checks whether the text is an HTTP(S) url
     *
     * @param text passed string
     * @return <b>true</b> if HTTP url
     * <b>false</b> otherwise
     */
    public static boolean isHttpUrl(String text) {
        return TextLinkifier.isHttpUrl(text);
    }

    /**
     * Checks for whether a given phone number is in contact list
     *
     * @param context
     * 			a reference to the context
     * @param phoneNumber
     * 			phone number string
     * @return <b>true</b> if the number is in the contact list
     * <b>false</b> otherwise
     */
    public static boolean isNumberInContacts(Context context, String phoneNumber) {
        // Text that is not shaped like a phone number skips the contacts query and returns false.
        if (!isPhoneNumber(phoneNumber)) {
            return false;
        }

        // The number is URI-encoded and appended to the PhoneLookup filter URI, so the contacts
        // provider does the matching; one column is projected because only the existence of a
        // first row is used.
        Uri lookupUri 		  = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.NUMBER };
        boolean numberExists = false;

        Cursor	cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                numberExists = true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return numberExists;
    }

    /**
     * Two nulls count as the same and one null as different.
     */
    public static boolean isSamePhoneNumber(String phoneNumber1, String phoneNumber2) {
        if (phoneNumber1 == null || phoneNumber2 == null) {
            if (phoneNumber1 != null || phoneNumber2 != null) {
                return false;
            } else {
                return true;
            }
        } else {
            // Only ASCII hyphens are removed before comparing, so "050-1234-5678" equals
            // "05012345678", while the hyphen-like characters that isPhoneNumber accepts are still
            // compared as they are.
            String p1 = phoneNumber1.replace("-", "");
            String p2 = phoneNumber2.replace("-", "");
            return p1.equals(p2);
        }
    }

    /**
     * Looks up the display name stored for the given number.
     */
    public static String queryDisplayName(String phoneNumber) {
        // The number is converted from the "int" form first; the name is column 1 of the first
        // row, and null is returned when there is no row or the query throws, the error then being
        // logged.
        ChatClient chatClient = ChatClientFactory.getInstance();
        String displayName = null;
        Cursor cursor = null;
        try {
            cursor = chatClient.queryContactCursor(fixIntPrefix(phoneNumber));
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(1);
            }
        } catch (Exception ex) {
            logInfo(TAG, "[5406], " + ChatPreferences.getAppContext().getResources().getString(ChatStrings.anl_chat_error_5406));
            logException(TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    public static final boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= 16;
    }

    // True if the number contains two consecutive hyphen-like characters.
    private static boolean hasDoubleHyphen(String number) {
        // The three other hyphen-like characters are mapped to '-' first, so any mix of two
        // adjacent separators counts as a double hyphen.
        if (number.replace('\uff0d', '-').replace('\u30fc', '-').replace('\u2015', '-').contains("--")) {
            return true;
        }
        return false;
    }

    // True if the number (with full-width digits normalized) starts with one of the supported international prefixes.
    private static boolean startsWithInternationalPrefix(String number) {
        // Full-width digits in the replaced set are mapped to ASCII before the prefixes are
        // compared; the replaced string is used only for this comparison.
        String normalized = number.replace('\uff10', '0').replace('\uff11', '1').replace('\uff12', '2').replace('\uff13', '3')
                .replace('\uff14', '4').replace('\uff16', '6').replace('\uff17', '7').replace('\uff18', '8');
        return normalized.startsWith("0061") || normalized.startsWith("0080") || normalized.startsWith("0082") || normalized.startsWith("0041")
                || normalized.startsWith("0071") || normalized.startsWith("0033") || normalized.startsWith("0038") || normalized.startsWith("0060")
                || normalized.startsWith("001");
    }

    /**
     * Checks if network is connected or connecting
     */
    public static boolean isNetworkAvailable(Context context) {
        // Also true while a connection is still being set up, unlike isNetworkConnected, which
        // requires it to be fully connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo locNetInfo = cm.getActiveNetworkInfo();
        return locNetInfo != null && locNetInfo.isConnectedOrConnecting();
    }

    /**
     * Checks whether the given text has the shape of a phone number (half- or full-width digits and hyphens).
     */
    private static boolean isPhoneNumber(String number) {
        // Null and empty text are rejected.
        if (number != null && number.length() >= 1) {
            if (hasDoubleHyphen(number)) {
                return false;
            }
            // A separator at either end rejects the text, whichever hyphen-like character it is.
            if (!number.endsWith("-") && !number.endsWith("\u30fc") && !number.endsWith("\u2015") && !number.endsWith("\uff0d")
                    && !number.startsWith("-") && !number.startsWith("\u30fc") && !number.startsWith("\u2015")
                    && !number.startsWith("\uff0d")) {
                // Every accepted form starts with a zero, half- or full-width.
                if (number.charAt(0) != '\uff10' && number.charAt(0) != '0') {
                    return false;
                }
                int length;
                // The length counts only the non-separator characters, e.g. "050-1234-5678" has
                // length 11.
                if (!number.contains("-") && !number.contains("\u30fc") && !number.contains("\u2015") && !number.contains("\uff0d")) {
                    length = number.length();
                } else {
                    length = number.replace("-", "").replace("\u30fc", "").replace("\u2015", "").replace("\uff0d", "")
                            .length();
                }
                // International form: with at least nine counted characters, positions up to 7
                // exist in the string. It is accepted when "010" follows the prefix at position 4
                // or 3, with or without a separator before it, e.g. "0061010..." has '0','1','0'
                // at positions 4 to 6.
                if (length >= 9 && length <= 35 && startsWithInternationalPrefix(number)) {
                    if ((number.charAt(4) == '-' || number.charAt(4) == '\u30fc' || number.charAt(4) == '\u2015'
                            || number.charAt(4) == '\uff0d') && (number.charAt(5) == '0' || number.charAt(5) == '\uff10')
                            && (number.charAt(6) == '1' || number.charAt(6) == '\uff11')
                            && (number.charAt(7) == '0' || number.charAt(7) == '\uff10')) {
                        return true;
                    }
                    if ((number.charAt(4) == '0' || number.charAt(4) == '\uff10')
                            && (number.charAt(5) == '1' || number.charAt(5) == '\uff11')
                            && (number.charAt(6) == '0' || number.charAt(6) == '\uff10')) {
                        return true;
                    }
                    if ((number.charAt(3) == '-' || number.charAt(3) == '\u30fc' || number.charAt(3) == '\u2015'
                            || number.charAt(3) == '\uff0d') && (number.charAt(4) == '0' || number.charAt(4) == '\uff10')
                            && (number.charAt(5) == '1' || number.charAt(5) == '\uff11')
                            && (number.charAt(6) == '0' || number.charAt(6) == '\uff10')) {
                        return true;
                    }
                    if ((number.charAt(3) == '0' || number.charAt(3) == '\uff10')
                            && (number.charAt(4) == '1' || number.charAt(4) == '\uff11')
                            && (number.charAt(5) == '0' || number.charAt(5) == '\uff10')) {
                        return true;
                    }
                }
                // Ten-digit forms: each test fixes which of positions 1 to 5 may hold a zero or a
                // separator, and any match accepts. Example: "0312345678" fails the first test
                // because position 3 is '2', and passes the second because positions 1 to 3 are
                // "312".
                if (length == 10) {
                    if (number.charAt(1) != '0' && number.charAt(1) != '\uff10' && number.charAt(1) != '-' && number.charAt(1) != '\u30fc'
                            && number.charAt(1) != '\u2015' && number.charAt(1) != '\uff0d' && number.charAt(2) != '0'
                            && number.charAt(2) != '\uff10' && number.charAt(2) != '-' && number.charAt(2) != '\u30fc'
                            && number.charAt(2) != '\u2015' && number.charAt(2) != '\uff0d' && number.charAt(3) == '0'
                            || number.charAt(3) == '\uff10') {
                        return true;
                    }
                    if (number.charAt(1) != '0' && number.charAt(1) != '\uff10' && number.charAt(2) != '0' && number.charAt(2) != '\uff10'
                            && number.charAt(3) != '0' && number.charAt(3) != '\uff10' && number.charAt(1) != '-'
                            && number.charAt(1) != '\u30fc' && number.charAt(1) != '\u2015' && number.charAt(1) != '\uff0d'
                            && number.charAt(2) != '-' && number.charAt(2) != '\u30fc' && number.charAt(2) != '\u2015'
                            && number.charAt(2) != '\uff0d' && number.charAt(3) != '-' && number.charAt(3) != '\u30fc'
                            && number.charAt(3) != '\u2015' && number.charAt(3) != '\uff0d') {
                        return true;
                    }
                    if (number.charAt(1) != '0' && number.charAt(1) != '\uff10' && (number.charAt(2) == '-' || number.charAt(2) == '\u30fc'
                            || number.charAt(2) == '\u2015' || number.charAt(2) == '\uff0d') && number.charAt(3) != '0'
                            && number.charAt(3) != '\uff10' && number.charAt(4) != '0' && number.charAt(4) != '\uff10'
                            && number.charAt(4) != '-' && number.charAt(4) != '\u30fc' && number.charAt(4) != '\u2015'
                            && number.charAt(4) != '\uff0d') {
                        return true;
                    }
                    if (number.charAt(1) != '0' && number.charAt(1) != '\uff10' && number.charAt(1) != '-' && number.charAt(1) != '\u30fc'
                            && number.charAt(1) != '\u2015' && number.charAt(1) != '\uff0d' && number.charAt(2) != '0'
                            && number.charAt(2) != '\uff10' && (number.charAt(3) == '-' || number.charAt(3) == '\u30fc'
                            || number.charAt(3) == '\u2015' || number.charAt(3) == '\uff0d') && number.charAt(4) != '0'
                            && number.charAt(4) != '\uff10') {
                        return true;
                    }
                    if (number.charAt(1) != '0' && number.charAt(1) != '\uff10' && (number.charAt(2) == '-' || number.charAt(2) == '\u30fc'
                            || number.charAt(2) == '\u2015' || number.charAt(2) == '\uff0d') && number.charAt(3) != '0'
                            && number.charAt(3) != '\uff10' && number.charAt(3) != '\u2015' && number.charAt(3) != '\uff0d'
                            && (number.charAt(4) == '-' || number.charAt(4) == '\u30fc' || number.charAt(4) == '\u2015'
                            || number.charAt(4) == '\uff0d') && number.charAt(5) != '0' && number.charAt(5) != '\uff10') {
                        return true;
                    }
                }
                // Text of 5 to 35 counted characters whose positions 1 and 2 are "10" is accepted,
                // e.g. "01012".
                if (length >= 5 && length <= 35 && (number.charAt(1) == '1' || number.charAt(1) == '\uff11')
                        && (number.charAt(2) == '0' || number.charAt(2) == '\uff10')) {
                    return true;
                }
                // Eleven-digit form: the second character is a non-zero digit and the third is
                // zero, e.g. "09012345678" and "050-1234-5678" are both accepted.
                return length == 11 && number.charAt(1) != '0' && number.charAt(1) != '\uff10' && number.charAt(1) != '-'
                        && number.charAt(1) != '\u30fc' && number.charAt(1) != '\u2015' && number.charAt(1) != '\uff0d'
                        && (number.charAt(2) == '0' || number.charAt(2) == '\uff10');
            }
            return false;
        }
        return false;
    }

    /**
     * Checks whether the media file has a video track.
     */
    @TargetApi(18)
    public static final boolean hasVideoTrack(Context context, File file) {
        // METADATA_KEY_HAS_VIDEO reads "yes" only when the file has a video track; a file that
        // cannot be opened gives false.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Turns plain text into HTML in which URLs and accepted phone numbers become anchors and all
     * other text is escaped.
     */
    private static class TextLinkifier {

        /**
         * Matches a run of two or more digits that may be led or split by the hyphen-like
         * separators; appendLink decides afterwards whether the run is a phone number.
         */
        static final Pattern PHONE_PATTERN = Pattern
                .compile("(\u30fc?\\\u2015?\\-?\\\uff0d?\\d+)((\u30fc?\\\u2015?\\-?\\\uff0d?\\d+\\\u2015?\\-?\\\uff0d?)+)");

        /**
         * An http or https URL in any case of the scheme, up to the next whitespace.
         */
        static final Pattern URL_PATTERN   = Pattern
                .compile("[Hh][Tt][Tt][Pp][Ss]?://[^\\s]+");

        /**
         * The remaining text; linkify removes each processed prefix from the front, so an instance
         * is used for one linkify call.
         */
        StringBuilder input  ;
        StringBuilder output = new StringBuilder();

        public TextLinkifier(String input) {
            this.input = new StringBuilder(input);
        }

        public static boolean isHttpUrl(String text) {
            return !TextUtils.isEmpty(text) && text.matches("[Hh][Tt][Tt][Pp][Ss]?://[^\\s]+");
        }

        /*!
         * We need to normalize an HTTP scheme
         */
        public static String normalizeHttpScheme(String text) {
            // Null and empty text are returned unchanged.
            if( TextUtils.isEmpty(text)) {
                return text;
            }

            String regex;
            String replacement;
            if( text.matches("[Hh][Tt][Tt][Pp]://[^\\s]+") ) {
                regex = "[Hh][Tt][Tt][Pp]://";
                replacement = "http://";
            } else if( text.matches("[Hh][Tt][Tt][Pp][Ss]://[^\\s]+") ) {
                regex = "[Hh][Tt][Tt][Pp][Ss]://";
                replacement = "https://";
            } else {
                return text;
            }
            text = text.replaceFirst(regex, replacement);
            return text;
        }

        /**
         * Builds the result one character at a time through escapeChar.
         */
        private String escapeHtml (String text) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                builder.append(escapeChar(c));
            }

            return builder.toString();
        }
        private String escapeChar(char c) {
            // Spaces become &nbsp; and newlines <br> so the text keeps its spacing and line breaks
            // when rendered as HTML.
            switch (c) {
                case '<':
                    return "&lt;";
                case '>':
                    return "&gt;";
                case '&':
                    return "&amp;";
                case '"':
                    return "&quot;";
                case ' ':
                    return "&nbsp;";
                case '\n':
                    return "<br>";
                default:
                    return "" + c;
            }
        }

        /**
         * Returns false only for a null matcher, which linkify reads as "no match of this kind";
         * every other path consumes input up to the end of the match and returns true.
         */
        private boolean appendLink(Matcher matcher, boolean isPhone) {

            if (matcher == null) {
                return false;
            }

            String phoneNumber  = matcher.group();
            String handlerStart = "";
            if (isPhone) {
                if (!isPhoneNumber(phoneNumber)) {
                    // a rejected digit run stays plain text, and the search goes on after it
                    output.append(escapeHtml(input.substring(0, matcher.end())));
                    input.delete(0, matcher.end());
                    return true;
                }
                handlerStart = "tel:";
            }
            // The text before the match is escaped, then the anchor is added with both the href
            // and the visible text escaped; phone links get the "tel:" scheme and URLs keep their
            // own.
            output.append(escapeHtml(input.substring(0, matcher.start())));
            output.append("<a href=\"" + escapeHtml( handlerStart + phoneNumber) +"\">" + escapeHtml(phoneNumber) + "</a>");
            input.delete(0, matcher.end());

            return true;
        }

        /**
         * Each pass runs both patterns over the remaining text and uses the earlier match; on an
         * equal start the URL is used, since the phone match is kept only when it starts strictly
         * first. A URL that contains digits therefore starts before them and is linked whole.
         * Example: "call 05012345678 now" gives "call&nbsp;", a tel: anchor for the number, then
         * "&nbsp;now" on the last pass.
         */
        public String linkify() {

            while (input.length() > 0) {

                Matcher matcher = PHONE_PATTERN.matcher(input.toString());
                Matcher urlMatcher = URL_PATTERN.matcher(input.toString());

                if (!matcher.find()) {
                    matcher = null;
                }
                if (!urlMatcher.find()) {
                    urlMatcher = null;
                }
                // when both match, only the earlier one is used
                if (matcher != null && urlMatcher != null) {
                    if (matcher.start() < urlMatcher.start()) {
                        urlMatcher = null;
                    } else {
                        matcher = null;
                    }
                }

                // no match at all
                if (!appendLink(matcher, true) && !appendLink(urlMatcher, false)) {
                    // appends the remnant without any match and breaks the loop
                    output.append( escapeHtml(input.toString()));
                    break;
                }
            }
            return output.toString();
        }
    }

    /**
     * Converts a normal text into special text supporting phone linking.
     *
     * @param text a normal text formatted as a string
     * @return a resulting phone links
     */
    public static String linkifyText(String text) {
        // Returns HTML, with spaces and line breaks escaped as well.
        return new TextLinkifier(text).linkify();
    }

    /**
     * Normalizes the scheme of an HTTP(S) url to lower case.
     */
    public static String linkify(String text) {
        // Only the scheme of a text that is a whole URL is changed; all other text comes back
        // unchanged.
        return TextLinkifier.normalizeHttpScheme(text);
    }

    /**
     * Every log method below first fetches the logger again from ChatClientFactory if it is null,
     * then forwards tag and message to the matching level of the chat client.
     */
    public static void logInfo(String tag, String message) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.info(tag, message);
    }

    public static void logFatal(String tag, String message) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.fatal(tag, message);
    }

    public static void logErrorWithException(String tag, String message, Throwable t) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.errorWithException(tag, message, t);
    }

    public static void logVerbose(String tag, String message) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.verbose(tag, message);
    }

    public static void logWarningWithException(String tag, String message, Throwable t) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.warnWithException(tag, message, t);
    }

    public static void logNotice(String tag, String message) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.notice(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.debug(tag, message);
    }

    public static void logException(String tag, String message, Throwable t) {
        if (logger == null) {logger = ChatClientFactory.getInstance();}

        logger.exception(tag, message, t);
    }

    /**
     * Checks if network can be reached at the current moment by the device
     *
     * @return <b>true</b> if network is available
     * <b>false</b> otherwise
     */
	public static final boolean isNetworkConnected(Context context) {
		// Requires a fully connected active network; a connection still being set up counts as
		// unavailable here.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo locNetInfo = cm.getActiveNetworkInfo();

		boolean result = locNetInfo != null && locNetInfo.isConnected(); 
		return result;
	}

    /**
     * Converts a local path to a file uri
     *
     * @param localPath 	local path to a file
     * @return uri referencing the localPath
     */
    public static Uri fileToUri(String localPath) {
        return Uri.fromFile(new File(localPath));
    }

    /**
     * Runs only on Android 8 and later, where channels exist. The group and default channel are
     * created each time; the high-importance channel and the silent channel are created only from
     * API 29, which matches showChatNotification using them only on that path. The silent channel
     * gets no sound through setSound(null, null).
     */
    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if( mNotificationManager != null ) {
                NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(context.getString(ChatStrings.chat_notify_group_id), context.getString(ChatStrings.chat_notify_group));
                mNotificationManager.createNotificationChannelGroup(notificationChannelGroup);

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(context.getString(ChatStrings.chat_notify_channel_id), context.getString(ChatStrings.chat_notify_channel), importance);
                notificationChannel.setGroup(context.getString(ChatStrings.chat_notify_group_id));
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(notificationChannel);

                if (Build.VERSION.SDK_INT >= 29 ) {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    notificationChannel = new NotificationChannel(context.getString(ChatStrings.chat_notify_channel_high_id), context.getString(ChatStrings.chat_notify_high_channel), importance);
                    notificationChannel.setGroup(context.getString(ChatStrings.chat_notify_group_id));
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(notificationChannel);

                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    notificationChannel = new NotificationChannel(context.getString(ChatStrings.chat_notify_silent_channel_id), context.getString(ChatStrings.chat_notify_silent_channel), importance);
                    notificationChannel.setGroup(context.getString(ChatStrings.chat_notify_group_id));
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }

    }

    /**
     * getBytes uses the platform default charset. BigInteger drops leading zero bytes, so the hex
     * text is padded back to 32 digits, e.g. a digest starting with 0x0a would otherwise give 31;
     * "" is returned when MD5 is unavailable.
     */
    public static String md5(String plainStr) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainStr.getBytes(), 0, plainStr.getBytes().length);
            String digestStr = new BigInteger(1, md.digest()).toString(16);
            while (digestStr.length() < 32) {
                digestStr = "0" + digestStr;
            }

            return digestStr;
        } catch(NoSuchAlgorithmException nsex) {
            Utilities.logException(TAG, nsex.getMessage(), nsex);
        }

        return "";
    }

    /**
     * Ensures the app directory exists, then creates ".nomedia" in it. The file path is formed by
     * plain concatenation, so appDirectory must end with a separator. Returns true only when this
     * call created the file; false when it already existed or creation failed.
     */
    public static boolean createNoMediaFile() {
        File dirAppender = new File(AppConstants.appDirectory);
        if (!dirAppender.exists() && !dirAppender.isDirectory()) {
            // create empty directory
            Log.d(TAG, "050plus external directory does not exist, let's create it");
            dirAppender.mkdirs();
        }
        File noMediaFile = new File(AppConstants.appDirectory + ".nomedia");
        boolean isCreated = false;
        if (!noMediaFile.exists()) {
            try {
                isCreated = noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isCreated;
    }

    @TargetApi(13)
    public static Camera getBackCamera() {
        // Walks all cameras and returns a back-facing one that opened, or null when none could be
        // opened.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera camera = null;
        for (int index = 0; index < numberOfCameras; index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(index);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return camera;
    }

    /**
     * Returns before posting anything while the camera activity is recording or a video export is
     * running in the foreground. Otherwise it posts notification id 5 and, when popups are enabled
     * and no full-screen intent was used, starts a popup activity.
     */
    public static void showChatNotification(Context context, String roomId)
    {
        logInfo(TAG, "push notitify");
        // The room id is kept in a static preference field for screens started from this
        // notification.
        ChatPreferences.pushRoomId = roomId;
        // The channels must exist before the builders below refer to their ids.
        createNotificationChannels(context);
        PendingIntent pendingIntent = ChatClientFactory.getInstance().getRoomPendingIntent(roomId);
        Intent startIntent = ChatClientFactory.getInstance().getMainIntent();
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These PendingIntents share request code 5 but target different components, so they do
        // not replace each other; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent startPendingIntent = PendingIntent.getActivity(context, 5, startIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 5, new Intent(context, Utilities.CancelNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Intent fullScreenIntent = new Intent(context.getApplicationContext(), PopupNotificationFullActivity.class);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The "roomid" extra carries the room's PendingIntent, not the id string.
        fullScreenIntent.putExtra("roomid", pendingIntent);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top activity of the first running task is read, to detect the camera and
        // video-editing screens below.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        String foregroundActivity = "";
        if (!runningTasks.isEmpty()) {
            foregroundActivity = runningTasks.get(0).topActivity.getClassName();
        }
        if (foregroundActivity.equals(CameraActivity.class.getName()) && CameraActivity.recordingActive == true) {
            return;
        }
        if (foregroundActivity.equals(VideoEditingActivity.class.getName()) && VideoEditingActivity.exporting == true) {
            return;
        }
        fullScreenIntent.putExtra("ForegroundActivity", foregroundActivity);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 5, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        NotificationCompat.Builder builder1 = null;
        boolean needPopup = false;
        // On Android 10 and later, when the process is neither foreground nor visible and popups
        // are enabled, the high-importance channel with a full-screen intent replaces the popup
        // activity launched further down; it times out after 5 seconds and offers open and close
        // actions.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            int importance = myProcess.importance;

            if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    && ChatPreferences.isPopupEnabled( context )) {
                builder1 = new NotificationCompat.Builder(context, context.getString(ChatStrings.chat_notify_channel_high_id));
                builder1.setFullScreenIntent(fullScreenPendingIntent, true)
                        .setContentIntent(startPendingIntent)
                        .setAutoCancel(true)
                        .setTimeoutAfter(5000)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .addAction(ChatDrawables.icon_btn_play, context.getString(ChatStrings.chat_notify_open_button), pendingIntent)
                        .addAction(ChatDrawables.icon_btn_pause, context.getString(ChatStrings.chat_notify_close_button), cancelPendingIntent);
                needPopup = true;
            } else {
                // Otherwise the channel follows the room's sound setting, the silent channel being
                // used when sound is off.
                if( ChatPreferences.isSoundEnabled( roomId )) {
                    // If sound is enabled , put it to Alert Notification
                    builder1 = new NotificationCompat.Builder(context, context.getString(ChatStrings.chat_notify_channel_id));
                } else {
                    // if sound is disabled, put it to silent channel
                    builder1 = new NotificationCompat.Builder(context, context.getString(ChatStrings.chat_notify_silent_channel_id));
                }
                builder1.setContentIntent(pendingIntent);
            }
        } else {
            // Before Android 10 the default channel is used and the popup is shown through the
            // activity start below.
            builder1 = new NotificationCompat.Builder(context, context.getString(ChatStrings.chat_notify_channel_id));
            builder1.setContentIntent(pendingIntent);
        }
        builder1.setContentTitle(context.getString(ChatStrings.notif_popup_app_name))
                .setContentText(context.getString(ChatStrings.new_some))
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = builder1.build();
        // Assigning flags replaces whatever flags the builder set, leaving FLAG_AUTO_CANCEL alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Sound, and vibration when the ringer settings ask for it, are added only for rooms with
        // sound enabled.
        if (ChatPreferences.isSoundEnabled( roomId )) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            if (shouldVibrate2(context)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling and re-posting the same id keeps a single chat notification and makes it
        // alert again for each new message.
        nManager.cancel(5);
        nManager.notify(5, notification);

        // Runs when popups are enabled but the full-screen notification was not chosen; the
        // lighter popup is used only while the screen is on and unlocked.
        if (ChatPreferences.isPopupEnabled(context) && !needPopup ) {

            final Intent popupIntent;
            if (pm.isScreenOn() && !keyguardManager.inKeyguardRestrictedInputMode()) {
                popupIntent = new Intent(context.getApplicationContext(), PopupNotificationActivity.class);
            } else {
                popupIntent = new Intent(context.getApplicationContext(), PopupNotificationFullActivity.class);
            }

            // The activity is started from the application context, which needs a new task.
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.putExtra("roomid", ChatClientFactory.getInstance().getRoomPendingIntent(roomId));
            if (foregroundActivity.equals(CameraActivity.class.getName()) && CameraActivity.recordingActive == true) {
                return;
            }
            if (foregroundActivity.equals(VideoEditingActivity.class.getName()) && VideoEditingActivity.exporting == true) {
                return;
            }
            popupIntent.putExtra("ForegroundActivity", foregroundActivity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logInfo("TAG", "DrawOverlays : " + Settings.canDrawOverlays(context.getApplicationContext()));
            }
            context.getApplicationContext().startActivity(popupIntent);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(Long dateTime) {
        Calendar calMessage = Calendar.getInstance();
        calMessage.setTimeInMillis(dateTime);
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat;
        if (calMessage.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)
                && calMessage.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)
                && calMessage.get(Calendar.DAY_OF_MONTH) == calNow.get(Calendar.DAY_OF_MONTH)) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
            return simpleDateFormat.format(new Date(dateTime));
        } else {
            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            return simpleDateFormat.format(new Date(dateTime));
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateOrTime(Long dateTime) {
        Calendar calMessage = Calendar.getInstance();
        calMessage.setTimeInMillis(dateTime);
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat;
        if (calMessage.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)
                && calMessage.get(Calendar.MONTH) == calNow.get(Calendar.MONTH)
                && calMessage.get(Calendar.DAY_OF_MONTH) == calNow.get(Calendar.DAY_OF_MONTH)) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
            return simpleDateFormat.format(new Date(dateTime));
        } else {
            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            return simpleDateFormat.format(new Date(dateTime));
        }
    }

    /**
     * Images are read newest first by DATE_TAKEN.
     */
    public static ArrayList<NTPhoto> getPhotos(Activity activity) {
        ArrayList<NTPhoto> resultArray = new ArrayList<>();
        Uri MEDIA_EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = activity.getContentResolver().query(MEDIA_EXTERNAL_CONTENT_URI, projection, null, null,
                sortOrder);

        int indexPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            String path = cursor.getString(indexPath);
            // A path is kept only when it is non-null, its file has non-zero length, which also
            // drops missing files since their length reads 0, and its file name matches
            // IMAGE_PATTERN.
            if (path != null && (new File(path).length() != 0) && IMAGE_PATTERN.matcher(getFileName(path)).matches()) {
                resultArray.add(new NTPhoto(path));
            }
        }
        return resultArray;
    }

    /**
     * Videos are read newest first.
     */
    public static ArrayList<NTVideo> getVideos(Activity activity) {
        ArrayList<NTVideo> resultArray = new ArrayList<>();
        Uri MEDIA_EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Media.DATA};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = activity.getContentResolver().query(MEDIA_EXTERNAL_CONTENT_URI, projection, null, null,
                sortOrder);

        int indexPath = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        while (cursor.moveToNext()) {
            String path = cursor.getString(indexPath);
            try {
                // The extension is the text after the last dot and must be exactly "mp4" or "3gp"
                // in lower case; files under the app's own directory are left out, and a row whose
                // handling throws is skipped without ending the loop.
                String extension = path.substring(path.lastIndexOf(".") + 1, path.length());
                if ((extension.equals("mp4") || extension.equals("3gp")) && !path.startsWith(AppConstants.appDirectory)) {
                    resultArray.add( new NTVideo(path));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultArray;
    }

    /**
     * Follows the ringer vibrate setting and decides whether DEFAULT_VIBRATE is added to the chat
     * notification.
     */
    private static boolean shouldVibrate2(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }

    public static String createTimestampedName(String extension) {
        // Seconds resolution; unlike generateCaptureFilePath this adds the dot itself, so "jpg"
        // gives fourteen digits followed by ".jpg".
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = dateTimeFormat.format(new Date());
        return timestamp + '.' + extension;
    }

    /**
     * Gets the MIME type from the extension; mediaType 2 falls back to "video/", any other to "image/".
     */
    public static String getMimeType(int mediaType, String ext) {
        // Example of the fallback: getMimeType(2, "xyz") gives "video/xyz" when the platform map
        // has no entry for "xyz".
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            if(mediaType == 2) {
                mime = "video/" + ext;
            } else {
                mime = "image/" + ext;
            }
        }
        return mime;
    }

    /**
     * Returns the duration in milliseconds as reported by MediaPlayer, or 0 when the source cannot
     * be set or prepared; the player is reset and released in every case.
     */
    public static long getAudioDuration(Context context, String fileUri) {
        MediaPlayer mediaPlayer = null;
        long audioDuration = 0;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(fileUri));
            mediaPlayer.prepare();
            audioDuration = mediaPlayer.getDuration();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

        }

        return audioDuration;
    }


    /**
     * Same steps as getAudioDuration, applied to a video source.
     */
    public static long getVideoDuration(Context context, String fileUri) {
        MediaPlayer mediaPlayer = null;
        long audioDuration = 0;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(fileUri));
            mediaPlayer.prepare();
            audioDuration = mediaPlayer.getDuration();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

        }
        return audioDuration;
    }

    /**
     * The dialog cannot be cancelled by back or outside touches, so the "OK" button, which runs
     * the given listener, is the only way out; null is returned when creating or showing it
     * throws.
     */
    public static AlertDialog showAlertDialogWithListener(Context context, final String message, final DialogInterface.OnClickListener onDismissListener) {
        try {
            AlertDialog alertDialog;

            alertDialog = new AlertDialog
                    .Builder(context, ChatStyles.chat_alert_dialog)
                    .create()
            ;
            alertDialog.setCancelable(false);
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", onDismissListener);
            alertDialog.show();

            return alertDialog;
        } catch( Exception ex) {
            logException(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Same dialog as showAlertDialogWithListener, with an "OK" button that only dismisses it.
     */
    public static AlertDialog showAlertDialog(Context context, final String message) {
        try {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog
                    .Builder(context, ChatStyles.chat_alert_dialog)
                    .create()
            ;
            alertDialog.setCancelable(false);
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return alertDialog;
        } catch( Exception ex) {
            logException(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Reads the first row by column position: type, title, start and end times divided by 1000
     * (e.g. 90000 becomes 90), and an extra value; null is returned when there is no row or the
     * query throws.
     */
    public static CommonChatInfo queryCommonChatInfo(boolean isRingOut, long recordId) {
        ChatClient chatClient = ChatClientFactory.getInstance();
        CommonChatInfo commonChatInfo = null;
        Cursor cursor = null;
        try {
            cursor = chatClient.queryChatRoomGroupStateCursor(isRingOut, recordId);
            if (cursor != null && cursor.moveToFirst()) {
                int type = cursor.getInt(0);
                String title = cursor.getString(1);
                long startSeconds = cursor.getLong(2) / 1000L;
                long endSeconds = cursor.getLong(3) / 1000L;
                long extra = cursor.getLong(4);
                // type 3 carries no end time
                commonChatInfo = type == 3
                        ? new CommonChatInfo(type, title, startSeconds, 0L, extra, recordId)
                        : new CommonChatInfo(type, title, startSeconds, endSeconds, extra, recordId);
            }
        } catch (Exception ex) {
            logException(TAG, ex.getMessage(), ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return commonChatInfo;
    }

    /**
     * Runs on a new thread, so the list must not change while it runs; each non-empty name is
     * converted from the "int" form and marked chatted.
     */
    public static void updateChattedUsers(final List<String> userlist) {
        Thread thread = new Thread(updateChattedUserThreadName.nextName()) {
            @Override
            public void run() {
                for (final String userName : userlist) {
                    if (userName != null && !userName.equals("")) {
                        ChatClientFactory.getInstance().setChatted(fixIntPrefix(userName), true);
                    }
                }
                super.run();
            }
        };
        thread.start();
    }

    /**
     * Zero is treated as absent: minNonZero(0, 5) is 5, minNonZero(3, 5) is 3 and minNonZero(0, 0)
     * is 0.
     */
    private static int minNonZero(int a, int b) {
        return (a == 0) ? b : ((b == 0) ? a : (a < b ? a
                : b));
    }

    public static int minOfNonZero(int a, int b, int c) {
        // Example: minOfNonZero(0, 4, 2) first gives 4 from (0, 4), then 2 from (4, 2).
        return minNonZero(minNonZero(a, b), c);
    }

    /**
     * Runs on a new thread. A group room is marked through its first member, whose name is saved
     * for the room, or through the saved name when the member list is empty; other rooms mark each
     * member, and the map lets each name reach setChatted once.
     */
    public static void markListAsChatted(final List<ChatRoomItem> items) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                ChatClient chatClient = ChatClientFactory.getInstance();

                // names already marked, so each is updated once
                Map<String, String> roomMember = new HashMap<>();
                for (ChatRoomItem subItem : items) {
                    List<String> members = subItem.getMembers();

                    if (subItem.isGroup()) {
                        String roomName;
                        if (members == null || members.size() == 0) {
                            // The saved name can be null or empty, and the check below then skips
                            // the room.
                            roomName = ChatPreferences.loadRoomName(subItem.getRoomId());
                        } else {
                            roomName = members.get(0);
                            ChatPreferences.saveRoomName(roomName, subItem.getRoomId());
                        }
                        if (roomName != null && !roomName.equals("") && !roomMember.containsKey(roomName)) {
                            roomMember.put(roomName, roomName);
                            /**
                             * Update Room list info chatted status
                             */
                            chatClient.setChatted(fixIntPrefix(roomName), true);
                        }
                    } else {
                        for (String roomName : members) {
                            if (roomName != null && !roomName.equals("") && !roomMember.containsKey(roomName)) {
                                roomMember.put(roomName, roomName);
                                /**
                                 * Update Room list info chatted status
                                 */
                                chatClient.setChatted(fixIntPrefix(roomName), true);
                            }
                        }
                    }
                }
            }
        };
        thread.setName(resetChattedThreadName.nextName());
        thread.start();
    }

    public static String getFileExtensionFromUrl(String url) {
        String extension = "";
        try {
            // The url is URL-encoded as UTF-8 before the lookup, so slashes and other reserved
            // characters become percent escapes; any failure leaves the result empty.
            extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(url, "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return extension;
    }

    /**
     * Runs on a new thread in two passes. Keys in neu that are absent from old are marked not
     * chatted, as given without converting the "int" prefix; then every non-empty key of old is
     * converted and marked chatted. Example: old [A, B] and neu [B, C] marks C false, then A and B
     * true; a key in both lists ends up true.
     */
    public static void updateListChatted(final List<String> old, final List<String> neu) {
        Thread thread = new Thread(updateListChattedThreadName.nextName()) {
            @Override
            public void run() {
                ChatClient chatClient = ChatClientFactory.getInstance();
                for (String key : neu) {
                    /**
                     * Check key is in old list , if not then mark it as not chatted
                     */
                    boolean isExist = false;
                    for (String oldKey : old) {
                        if (key.equals(oldKey)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist && key != null && !key.equals("")) {
                        chatClient.setChatted(key, false);
                    }
                }
                /**
                 * Mark every key of the old list as chatted
                 */
                for (String newRoom : old) {
                    if (newRoom != null && !newRoom.equals("")) {
                        chatClient.setChatted(fixIntPrefix(newRoom), true);
                    }
                }
                super.run();
            }
        };
        thread.start();
    }

    public static String getFileName(String path) {
        // Text after the last '/', or the whole string when there is none.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static long getFileSize(String uri) {
        File fileNT = new File(uri);
        // File.length gives 0 for a missing file, so 0 also means "not found".
        return fileNT.length();
    }

    private static int compareLong(long x, long y) {
        // Returns 1, -1 or 0 the way Long.compare does.
        return (x > y) ? 1 : ((x < y) ? -1 : 0);
    }

    /**
     * Type-12 messages sort after all others and type-11 messages after the rest, so the order is
     * ordinary, then 11, then 12. Ordinary messages that are both not special compare by sort key,
     * and every other pair compares by timestamp; Collections.sort keeps equal elements in their
     * order.
     */
    public static void sortMessagesByPriority(List<ChatMessage> messages) {
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage m1, ChatMessage m2) {
                if (m1.messageType == 12 && m2.messageType != 12)
                    return 1;
                if (m1.messageType != 12 && m2.messageType == 12)
                    return -1;

                if (m1.messageType == 11 && m2.messageType != 11)
                    return 1;
                if (m1.messageType != 11 && m2.messageType == 11)
                    return -1;

                if (!m1.special && !m2.special && (m1.messageType != 11) && (m1.messageType != 12) &&
                        (m2.messageType != 11) && (m2.messageType != 12))
                    return m1.getSortKey().compareTo(m2.getSortKey());
                else
                    return compareLong(m1.getTimestamp(), m2.getTimestamp());
            }
        });
    }

    /**
     * Pairs where either message is special or of type 11 or 12 compare by timestamp; all other
     * pairs compare by sort key, with no grouping by type.
     */
    public static void sortMessagesByTime(List<ChatMessage> messages) {
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage m1, ChatMessage m2) {
                if (m1.special || m2.special ||
                        (m1.messageType == 11) ||
                        (m1.messageType == 12) ||
                        (m2.messageType == 12) ||
                        (m2.messageType == 11)
                        ) {
                    return compareLong(m1.getTimestamp(), m2.getTimestamp());
                }
                return m1.getSortKey().compareTo(m2.getSortKey());
            }
        });
    }

    /**
     * Null or empty lists lose to the other list; otherwise the list whose first message has the
     * larger timestamp wins, and a tie goes to the second list.
     */
    private static List<ChatMessage> pickLatestList(List<ChatMessage> messages, List<ChatMessage> messages1) {
        if(messages == null || messages.size()==0)
            return messages1;
        if(messages1 == null || messages1.size()==0)
            return messages;
        return messages.get(0).getTimestamp() > messages1.get(0).getTimestamp() ? messages : messages1;
    }

    /**
     * Never returns null. Example: first timestamps 100, 200 and 150 pick updatedList twice, once
     * against beforeUpdatelist and once against dataList; ties favour the later argument, and
     * three empty or null lists give a new empty list.
     */
    public static List<ChatMessage> pickNewestList(List<ChatMessage> beforeUpdatelist, List<ChatMessage> updatedList, List<ChatMessage> dataList){
        List<ChatMessage> refreshedList =  Utilities.pickLatestList(Utilities.pickLatestList(beforeUpdatelist, updatedList), dataList);
        return refreshedList!=null&&refreshedList.size()!=0?refreshedList:new ArrayList<ChatMessage>();
    }

}
