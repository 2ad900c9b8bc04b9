/*
 * Lets the user build a dialpad skin from a text colour, a button alpha and an optional background
 * image. The image can come from the gallery and can then be cropped by an external crop activity.
 * Stored values are read through OssUtil in onCreate, edited in fields, and written back only when
 * the store button's saveSettings succeeds. Each picked or cropped image is turned into two
 * screen-sized bitmaps, one scaled to fit and one centre-cropped to fill, and both are kept as
 * JPEGs in the internal files dir. The source image passes through cache files that are renamed
 * between a working copy, a backup and a timestamped crop input, and the crop input's path is kept
 * in preferences so a new instance can recover it. Dialogs are built and refreshed by id through
 * DialogHelper, and any dialog requested while the activity is not resumed is held until onResume.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds;

import oss.BitmapUtils;
import oss.GalleryIntents;
import oss.OssUtil;
import ims.settings.SettingsDatabase;
import app.ui.MessageDialog;
import app.ui.WaitDialog;
import app.phone.DialPadDialog;
import app.jaltatix.ConfigKeys;
import call.DialogUtils;
import app.util.AppUtils;
import app.util.AsyncTaskRunner;
import app.util.DialogHelper;
import app.util.IntentExtras;
import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The picker dialogs call back into the two listener methods, which write only the in-memory
 * colour and alpha fields.
 */
public class SettingSkinActivity extends BasicOssActivity implements
        ColorPickerDialog.OnColorSelectedListener,
        AlphaPickerDialog.OnAlphaChangedListener {

    // --- Member Variables ---
    private static final String PREF_KEY_ERROR_MESSAGE_ID = "pref_key_setting_skin_error_message_id";

    private ImageView backgroundView;
    /**
     * Bitmap scaled to fit inside the screen with its aspect ratio kept. It is owned here: it is
     * recycled whenever it is replaced, reset or destroyed, and it is null until an image is
     * loaded.
     */
    private Bitmap longBackground;
    /**
     * Bitmap cropped around its centre and scaled to exactly screenWidth x screenHeight.
     */
    private Bitmap shortBackground;
    private Button trimButton;

    /**
     * Colour and alpha being edited; they reach storage only through saveSettings.
     */
    private int colorValue;
    private int alphaValue;
    /**
     * Null means no custom background, in which case saveSettings deletes the stored background
     * files.
     */
    private Uri currentUri;
    /**
     * 0 selects the long bitmap and 1 the short one; setupViews turns any other stored value into
     * 0.
     */
    private int backgroundType;

    /**
     * String resource shown by the error dialog. ImageCopyTask sets it to -1 for success, and only
     * values above 0 open the dialog.
     */
    private int errorMessageId;
    /**
     * Gates whether saveSettings rewrites or deletes the background files.
     */
    private boolean backgroundChanged = false;

    private boolean resumed = false;
    /**
     * Holds a single deferred dialog id, with -1 meaning none; a later deferral replaces an
     * earlier one.
     */
    private int pendingDialogId = -1;

    /**
     * Instance-wide buffer used by ImageCopyTask's read/write loop.
     */
    private byte[] copyBuffer = new byte[256];

    /**
     * Crop input file, set in launchTrimming or rebuilt from the saved path in onCreate.
     */
    private File tempSrcFile;

    private SharedPreferences prefs;
    private int screenWidth;
    private int screenHeight;

    private File cacheDir;

    /**
     * Preference key holding the absolute path of the crop input file while the crop activity
     * runs.
     */
    private static final String PREF_KEY_TRIM_FILE = "pref_key_trim_file";
    private static final String FILENAME_LONG = "backgournd_long.jpg";
    private static final String FILENAME_SHORT = "background_short.jpg";
    private static final String FILENAME_CACHE_SRC = "cache_src.jpg";
    /**
     * Gives the name backup_cache_src.jpg, the copy of the last saved source image.
     */
    private static final String FILENAME_BACKUP_SRC = "backup_" + FILENAME_CACHE_SRC;
    private static final String FILENAME_CACHE_DST = "cache_dst.jpg";

    private File cacheSrcFile;
    private File backupSrcFile;
    private File cropDstFile;

    /**
     * Content URI for cropDstFile that the crop activity writes into.
     */
    private Uri trimOutputUri;

    /**
     * Gallery results are routed to handleActivityResult as request type 0.
     */
    private ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleActivityResult(0, result.getResultCode(), result.getData());
                }
            }
    );

    /**
     * Crop results are routed to handleActivityResult as request type 1.
     */
    private ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleActivityResult(1, result.getResultCode(), result.getData());
                }
            }
    );

    // --- ColorPickerDialog.OnColorSelectedListener ---
    @Override
    public void onColorSelected(int color) {
        colorValue = color;
    }

    // --- Activity Lifecycle ---
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0609);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Restores the message so an error dialog recreated after a configuration change shows the
        // same text.
        if (savedInstanceState != null) {
            errorMessageId = savedInstanceState.getInt(PREF_KEY_ERROR_MESSAGE_ID);
        }

        screenWidth = OssUtil.getScreenWidth(this);
        screenHeight = OssUtil.getScreenHeight(this);
        colorValue = OssUtil.getSkinColor(this);
        alphaValue = OssUtil.getSkinAlpha(this);
        currentUri = OssUtil.getSkinImageUri(this);
        backgroundType = OssUtil.getSkinBackgroundType(this);

        cacheDir = getExternalCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Working copy of the chosen source image; the trim button is enabled only while it
        // exists.
        cacheSrcFile = new File(cacheDir, FILENAME_CACHE_SRC);
        backupSrcFile = new File(cacheDir, FILENAME_BACKUP_SRC);
        cropDstFile = new File(cacheDir, FILENAME_CACHE_DST);

        Logger.debug("SettingSkinActivity", "currentUri: " + currentUri);
        // Without a stored custom image, any leftover source copy is discarded, which keeps
        // trimming disabled.
        if (currentUri == null) {
            cacheSrcFile.delete();
        }

        // A backup exists only if a gallery pick was started and not followed by a successful
        // save. Moving it back to cache_src returns the working copy to the last saved source.
        if (backupSrcFile.exists()) {
            backupSrcFile.renameTo(cacheSrcFile);
        }

        // A stored path means a crop was launched earlier. The crop input is moved back to
        // cache_src and the output URI is rebuilt so that a crop result reaching this instance can
        // still be read.
        String pathname = prefs.getString(PREF_KEY_TRIM_FILE, null);
        if (pathname != null) {
            tempSrcFile = new File(pathname);
            tempSrcFile.renameTo(cacheSrcFile);
            trimOutputUri = FileProvider.getUriForFile(this, "com.garrebex.voip.android.com050plus.FileProvider",
                    cropDstFile);
        }

        disableBackKey();
        disableSearchKey();
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the current error message across recreation; it is read back in onCreate.
        outState.putInt(PREF_KEY_ERROR_MESSAGE_ID, errorMessageId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // Set before any deferred dialog is shown, because showOrDeferDialog would otherwise defer
        // it again.
        resumed = true;
        super.onResume();

        if (-1 != pendingDialogId) {
            showOrDeferDialog(pendingDialogId);
        }
    }

    @Override
    protected void onPause() {
        // From here on showOrDeferDialog stores ids instead of showing them.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees both background bitmaps and empties the preview view.
        recycleBackgrounds();
        clearBackgroundView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item ids 0 and 1 are mapped to dialog ids 100 and 101 in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.com0609_menu01);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.com0609_menu02);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int dialogId;
        // Only ids 0 and 1 open a dialog; any other item goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case 0:
                // reset-to-default dialog
                dialogId = 100;
                break;
            case 1:
                // screen size dialog
                dialogId = 101;
                break;
        }
        DialogHelper.showDialog(this, dialogId, null);
        return true;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper helper) {
        // Resource-id dialogs return at once. The numeric ids 100 and 101 build alert dialogs, the
        // picker ids are handled in the nested switch, and anything else goes to the superclass.
        Dialog dialog;
        switch (id) {
            case R.id.skin_preview_dialog:
                // The preview dial pad is given the full screen size so the background bitmaps fit
                // it exactly.
                return new DialPadDialog(this, screenWidth, screenHeight);
            case R.id.waiting_dialog:
                return new WaitDialog.WaitDialogBuilder(this, helper).build();
            case R.id.error_dialog:
                return new MessageDialog.MessageDialogBuilder(this, helper).build();
        }
        switch (id) {
            case 100:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.com0609_menu01)
                        .setMessage(R.string.com0609_message_default)
                        .setPositiveButton(ResourceIds.StringIds.okLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes only the in-memory values; nothing is stored until the store
                        // button succeeds.
                        resetToDefault();
                    }
                }).setNegativeButton(ResourceIds.StringIds.cancelLabel(), null).create();
                break;
            case 101:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.com0609_menu02)
                        .setMessage(screenHeight + " x " + screenWidth + "(H x W)")
                        .setPositiveButton(ResourceIds.StringIds.okLabel(), null).create();
                break;
            default:
                switch (id) {
                    case R.id.color_picker_dialog:
                        dialog = new ColorPickerDialog(this);
                        ((ColorPickerDialog) dialog).setOnColorSelectedListener(this);
                        break;
                    case R.id.alpha_pciker_dialog:
                        dialog = new AlphaPickerDialog(this);
                        ((AlphaPickerDialog) dialog).setOnAlphaChangedListener(this);
                        break;
                    default:
                        return super.onCreateDialog(id, args, helper);
                }
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, DialogHelper helper) {
        // Runs each time a dialog is shown, so it pushes the current unsaved values rather than
        // the stored ones.
        switch (id) {
            case R.id.skin_preview_dialog: {
                Bitmap bitmap2;
                DialPadDialog dialPadDialog = (DialPadDialog) dialog;
                dialPadDialog.setTextColor(colorValue);
                dialPadDialog.setButtonAlpha(alphaValue);
                // backgroundType picks which bitmap to preview. That bitmap is null when no image
                // has been loaded or after a reset, and any type other than 0 or 1 returns before
                // a background is set.
                switch (backgroundType) {
                    default:
                        return;
                    case 0:
                        bitmap2 = longBackground;
                        break;
                    case 1:
                        bitmap2 = shortBackground;
                        break;
                }
                dialPadDialog.setBackgroundImage(bitmap2);
                break;
            }
            case R.id.color_picker_dialog: {
                ColorPickerDialog colorPickerDialog = (ColorPickerDialog) dialog;
                // The colour picker also receives the alpha so its sample can be drawn with the
                // current transparency.
                colorPickerDialog.setColor2(colorValue);
                colorPickerDialog.setAlpha(alphaValue);
                break;
            }
            case R.id.alpha_pciker_dialog:
                AlphaPickerDialog alphaPickerDialog = (AlphaPickerDialog) dialog;
                alphaPickerDialog.setTextColor(colorValue);
                alphaPickerDialog.setAlphaValue(alphaValue);
                break;
            case R.id.error_dialog:
                ((MessageDialog) dialog).setMessageResource(errorMessageId);
                break;
            default:
                super.onPrepareDialog(id, dialog, args, helper);
                break;
        }
        // Id 101 reaches the superclass through the default branch above, then is also passed to
        // DialogUtils.prepare.
        if (id == 101)
            DialogUtils.prepare(this, dialog);
    }

    @Override
    public void onAlphaChanged(int alpha) {
        // Stored only in memory until saveSettings.
        alphaValue = alpha;
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0609;
    }

    // --- UI Construction & Events ---
    private void setupViews() {
        View colorButton = findViewById(R.id.com0609_btn_color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showDialog(SettingSkinActivity.this, R.id.color_picker_dialog, null);
            }
        });

        View alphaButton = findViewById(R.id.com0609_btn_alpha);
        alphaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showDialog(SettingSkinActivity.this, R.id.alpha_pciker_dialog, null);
            }
        });

        backgroundView = (ImageView) findViewById(R.id.com0609_background);
        backgroundView.setBackgroundColor(Color.GRAY);
        // The preview is a third of the screen in each direction; for example, a 1080 x 1920
        // screen gives 360 x 640.
        backgroundView.getLayoutParams().height = screenHeight / 3;
        backgroundView.getLayoutParams().width = screenWidth / 3;

        // Decodes the previously saved variants from the internal files dir so the preview starts
        // with the stored skin.
        File longFile = new File(getFilesDir(), FILENAME_LONG);
        if (longFile.exists()) {
            longBackground = BitmapFactory.decodeFile(longFile.getPath());
        }
        File shortFile = new File(getFilesDir(), FILENAME_SHORT);
        if (shortFile.exists()) {
            shortBackground = BitmapFactory.decodeFile(shortFile.getPath());
        }

        View galleryButton = findViewById(R.id.com0609_btn_image_select);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingSkinActivity.this.launchImagePicker();
            }
        });

        trimButton = (Button) findViewById(R.id.com0609_btn_image_triming);
        // Trimming needs a working source copy, so the button follows whether cache_src exists.
        trimButton.setEnabled(cacheSrcFile.exists());
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingSkinActivity.this.launchTrimming();
            }
        });

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.com0609_radio);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids other than the two known ones leave backgroundType unchanged.
                switch (checkedId) {
                    case R.id.com0609_radio_long:
                        backgroundType = 0;
                        break;
                    case R.id.com0609_radio_short:
                        backgroundType = 1;
                        break;
                }
                // Shows the variant for the selected type; a null bitmap clears the preview.
                switch (backgroundType) {
                    case 0:
                        setPreviewBitmap(longBackground);
                        return;
                    case 1:
                        setPreviewBitmap(shortBackground);
                        return;
                    default:
                        return;
                }
            }
        });
        // The listener is registered before this initial check so that, when the check changes the
        // selection, the listener also sets the preview.
        switch (backgroundType) {
            case 0:
                radioGroup.check(R.id.com0609_radio_long);
                break;
            case 1:
                radioGroup.check(R.id.com0609_radio_short);
                break;
            // An unknown stored type is shown and kept as the long layout.
            default:
                radioGroup.check(R.id.com0609_radio_long);
                backgroundType = 0;
                break;
        }

        View storeButton = findViewById(R.id.com0609_btn_store);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity closes only on a successful save; on failure it stays open and
                // shows the store error.
                if (SettingSkinActivity.this.saveSettings()) {
                    SettingSkinActivity.this.finish();
                    return;
                }
                errorMessageId = R.string.com0609_error_store;
                DialogHelper.showDialog(SettingSkinActivity.this, R.id.error_dialog, null);
            }
        });

        View previewButton = findViewById(R.id.com0609_btn_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showDialog(SettingSkinActivity.this, R.id.skin_preview_dialog, null);
            }
        });
    }

    // --- Activity Result Handling ---
    private void handleActivityResult(int requestType, int resultCode, Intent data) {
        // A resultCode of -1 is Activity.RESULT_OK.
        switch (requestType) {
            case 0:
                if (resultCode == -1) {
                    // The image is decoded before anything is adopted. On failure, currentUri, the
                    // bitmaps and the cache files stay as they were.
                    if (loadBackgroundFromUri(data.getData())) {
                        currentUri = data.getData();
                        backgroundChanged = true;
                        // The picked content is copied in the background so a later trim can work
                        // on a local file.
                        startImageCopy(currentUri, cacheSrcFile);
                    } else {
                        errorMessageId = R.string.com0609_error_create;
                        DialogHelper.showDialog(this, R.id.error_dialog, null);
                    }
                }
                // A code of -1 logs as RESULT_OK; every other code is logged as RESULT_CANCELED.
                String resultString = (resultCode == -1) ? "RESULT_OK" : "RESULT_CANCELED";
                Logger.debug("SettingSkinActivity", "REQUEST_GALLERY: ResultCode: " + resultString);
                break;
            case 1:
                // The crop input goes back to cache_src whatever the result, so trimming can be
                // repeated. The permissions granted to the crop packages in launchTrimming are
                // taken back here.
                tempSrcFile.renameTo(cacheSrcFile);
                revokeUriPermission(trimOutputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (resultCode == -1) {
                    // Loads the cropped output through its content URI. currentUri stays the
                    // picked image; only the bitmaps, and later the stored files, reflect the
                    // crop.
                    if (loadBackgroundFromUri(trimOutputUri))
                        backgroundChanged = true;
                    else {
                        errorMessageId = R.string.com0609_error_create;
                        DialogHelper.showDialog(this, R.id.error_dialog, null);
                    }
                }
                break;
        }
    }

    // --- Helper Methods ---

    /** Launch the gallery image picker for selecting a background image. */
    private void launchImagePicker() {
        // The picked image comes back through galleryLauncher as request type 0.
        AppUtils.launchActivityForResult(this, GalleryIntents.createPickImageIntent(), galleryLauncher);
    }

    /**
     * Launch a third-party crop app for trimming the currently loaded background image.
     */
    private void launchTrimming() {
        // Move the current cache source file to a timestamped file used as the trim input
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The crop input gets a name of the form <millis>_cache_src.jpg in the cache dir.
        tempSrcFile = new File(cacheDir, timestamp + "_" + FILENAME_CACHE_SRC);
        // commit writes the path synchronously, before the file is renamed and the crop starts, so
        // onCreate can find the file if this instance is recreated.
        prefs.edit().putString(PREF_KEY_TRIM_FILE, tempSrcFile.getAbsolutePath()).commit();
        cacheSrcFile.renameTo(tempSrcFile);

        Uri sourceUri = FileProvider.getUriForFile(this, "com.garrebex.voip.android.com050plus.FileProvider",
                tempSrcFile);
        trimOutputUri = FileProvider.getUriForFile(this, "com.garrebex.voip.android.com050plus.FileProvider",
                cropDstFile);
        Logger.debug("SettingSkinActivity", "requestTrimming: " + sourceUri.getPath());

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(sourceUri, "image/*");
        // These flags grant access only to the intent's data URI, the source. The output URI is
        // granted to each matching package in the loop below.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Collects every activity that can handle the crop action, so each one can be granted
        // write access to the output URI.
        List<ResolveInfo> resolvedActivities =
                IntentExtras.queryIntentActivities(getPackageManager(), cropIntent, PackageManager.MATCH_ALL);
        int activityCount = 0;
        if (resolvedActivities != null) {
            for (ResolveInfo info : resolvedActivities) {
                if (info != null) {
                    activityCount++;
                    grantUriPermission(info.activityInfo.packageName, trimOutputUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        // Finding no crop activity is only logged; the intent is still passed to the launcher
        // below.
        if (activityCount == 0)
            Logger.warn("SettingSkinActivity", "Failed to trim. No trim-supported-activity found.");

        // Extras read by crop activities; output names the file they should write the JPEG into.
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("output", trimOutputUri);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

        AppUtils.launchActivityForResult(this, cropIntent, cropLauncher);
    }

    /** Rotate the given bitmap to the specified orientation and recycle the source bitmap. */
    private Bitmap rotateBitmap(Bitmap src, int orientation) {
        // Rotates according to the EXIF orientation. The source is recycled only when a different
        // bitmap comes back, so the caller is left holding one live bitmap.
        Bitmap rotated = BitmapUtils.rotate(src, orientation);
        if (src != null && src != rotated)
            src.recycle();
        return rotated;
    }

    /** Clear the background drawable from the preview ImageView. */
    private void clearBackgroundView() {
        // Removes the gray colour set in setupViews; the image itself is cleared separately with
        // setImageDrawable.
        backgroundView.setBackground(null);
    }

    /** Set the given bitmap as the preview image. If null, clear the preview. */
    private void setPreviewBitmap(Bitmap bitmap) {
        // The view gets its own RGB_565 copy, so recycling longBackground or shortBackground later
        // does not touch what it draws.
        if (bitmap != null)
            backgroundView.setImageBitmap(bitmap.copy(Bitmap.Config.RGB_565, false));
        else
            backgroundView.setImageDrawable(null);
    }

    /** Reset all settings to their default values. */
    private void resetToDefault() {
        // Default colour and alpha come from string resources, are decoded by SettingsDatabase and
        // are parsed as integers.
        colorValue = Integer.valueOf(SettingsDatabase.decodeValue(
                getString(ResourceIds.StringIds.defaultSkinColor()))).intValue();
        alphaValue = Integer.valueOf(SettingsDatabase.decodeValue(
                getString(ResourceIds.StringIds.defaultSkinAlpha()))).intValue();
        // A null URI makes the next save delete the stored background files. cache_src is left in
        // place, but trimming is disabled.
        currentUri = null;
        recycleBackgrounds();
        backgroundChanged = true;
        trimButton.setEnabled(false);
    }

    /** Store settings. Returns false if saving failed. */
    private boolean saveSettings() {
        // Background files are written or deleted only when the image changed; colour, alpha, URI
        // and type are stored on every save.
        if (backgroundChanged) {
            if (currentUri != null) {
                FileOutputStream out = null;
                try {
                    File longFile = new File(getFilesDir(), FILENAME_LONG);
                    out = new FileOutputStream(longFile);
                    // JPEG at quality 100. A failed compress returns false before any OssUtil
                    // setter runs, so the stored preferences keep their old values.
                    boolean success = longBackground.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    if (!success)
                        return false;
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                    // The short variant goes to its own file, with its stream closed in the inner
                    // finally.
                    try {
                        FileOutputStream out2;
                        File shortFile = new File(getFilesDir(), FILENAME_SHORT);
                        out2 = new FileOutputStream(shortFile);
                        try {
                            success = shortBackground.compress(Bitmap.CompressFormat.JPEG, 100, out2);
                            if (!success)
                                return false;
                        } finally {
                            try {
                                out2.close();
                            } catch (IOException e3) {
                            }
                        }
                    } catch (FileNotFoundException e4) {
                        return false;
                    }
                } catch (FileNotFoundException e6) {
                    return false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e8) {
                        }
                    }
                }
            } else {
                // With no custom image, both stored variants are removed so the stored skin has no
                // background files.
                File longFile = new File(getFilesDir(), FILENAME_LONG);
                if (longFile.exists())
                    longFile.delete();
                File shortFile = new File(getFilesDir(), FILENAME_SHORT);
                if (shortFile.exists())
                    shortFile.delete();
            }
        }
        OssUtil.setSkinColor(this, colorValue);
        OssUtil.setSkinAlpha(this, alphaValue);
        OssUtil.setSkinImageUri(this, currentUri);
        OssUtil.setSkinBackgroundType(this, backgroundType);
        // Marked as changed on every successful save, whether or not the image changed.
        OssUtil.setSkinBackgroundChanged(this, true);
        // Drops the backup so the next onCreate does not move the old source back over the image
        // just saved.
        backupSrcFile.delete();
        return true;
    }

    /** Show the waiting dialog and copy a content URI to a file in the background. */
    private void startImageCopy(Uri uri, File file) {
        // The waiting dialog stays up until ImageCopyTask's UI runnable dismisses it; if the
        // activity is paused it is shown in onResume instead.
        showOrDeferDialog(R.id.waiting_dialog);
        // Only the first pick after a save creates the backup, so after several picks it still
        // holds the last saved source.
        if (!backupSrcFile.exists())
            cacheSrcFile.renameTo(backupSrcFile);
        AsyncTaskRunner.execute(new ImageCopyTask(uri, file));
    }

    /** Recycle and nullify both background bitmaps. */
    private void recycleBackgrounds() {
        // The view is cleared first so it is never left drawing a recycled bitmap.
        backgroundView.setImageDrawable(null);
        if (longBackground != null && !longBackground.isRecycled())
            longBackground.recycle();
        longBackground = null;
        if (shortBackground != null && !shortBackground.isRecycled())
            shortBackground.recycle();
        shortBackground = null;
    }

    /** Scale a bitmap to fit within the screen, keeping its aspect ratio (long). */
    private Bitmap createLongBackground(Bitmap src) throws IOException {
        // 画面サイズに合わせてリサイズ
        Bitmap bitmap0;
        // Fits the image inside the screen. For a 2000 x 2000 source on a 1080 x 1920 screen,
        // scaleW is about 1.85 and scaleH about 1.04, so the width becomes 1080 and dstH becomes
        // 1080, giving 1080 x 1080.
        float scaleW = ((float) src.getWidth() / (float) screenWidth);
        float scaleH = ((float) src.getHeight() / (float) screenHeight);
        if (scaleW < scaleH) {
            // The max with 1 stops a very thin source from producing a zero-sized bitmap.
            int dstW = Math.max((int) (src.getWidth() * ((float) screenHeight / src.getHeight())), 1);

            bitmap0 = Bitmap.createScaledBitmap(src, dstW, screenHeight, true);
        } else {
            int dstH = Math.max((int) (src.getHeight() * ((float) screenWidth / src.getWidth())), 1);

            bitmap0 = Bitmap.createScaledBitmap(src, screenWidth, dstH, true);
        }
        // The input is consumed: it is recycled whenever a new bitmap was made.
        if (src != bitmap0) {
            src.recycle();
        }
        return bitmap0;
    }

    /** Resize and crop a bitmap to exactly fill the full screen (short). */
    private Bitmap createShortBackground(Bitmap src) throws IOException {
        // 画面サイズに合わせてリサイズと切り取り
        Bitmap bitmap0;
        // Fills the screen by centre-cropping. For a 2000 x 2000 source on a 1080 x 1920 screen,
        // the else branch gives scale1 = 0.96, dstW = 1125 and dstX = 437, so a 1125 x 2000 strip
        // is scaled to 1080 x 1920.
        float scaleW = ((float) src.getWidth() / (float) screenWidth);
        float scaleH = ((float) src.getHeight() / (float) screenHeight);
        if (scaleW < scaleH) {
            int dstY, dstH;
            float scale1 = ((float) screenWidth / (float) src.getWidth());
            dstH = (int) ((float) screenHeight / scale1);
            if (dstH < 1) dstH = 1;
            dstY = src.getHeight() - dstH;
            // Half the spare height centres the crop; the clamp keeps the offset from going below
            // 0.
            dstY = Math.max(dstY / 2, 0);
            bitmap0 = Bitmap.createBitmap(src, 0, dstY, src.getWidth(), dstH);
        } else {
            int dstW, dstX;
            float scale1 = ((float) screenHeight / (float) src.getHeight());
            dstW = (int) ((float) screenWidth / scale1);
            if (dstW < 1) dstW = 1;
            dstX = src.getWidth() - dstW;
            dstX = Math.max(dstX / 2, 0);
            bitmap0 = Bitmap.createBitmap(src, dstX, 0, dstW, src.getHeight());
        }
        // The source is recycled after cropping; the cropped bitmap is recycled after the final
        // scale, so only the returned bitmap stays live.
        if (src != bitmap0) {
            src.recycle();
        }
        // The crop already has the screen's aspect ratio, so this scale mainly changes its size to
        // exactly match the screen.
        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap0, screenWidth, screenHeight, true);
        if (bitmap0 != null && bitmap0 != bitmap1) {
            bitmap0.recycle();
        }
        return bitmap1;
    }

    /**
     * Load the given content URI into the long and short background bitmaps
     * and update the preview.
     */
    private boolean loadBackgroundFromUri(Uri uri) {
        // Returns false when reading or decoding fails, leaving the current bitmaps and preview
        // unchanged. New bitmaps are swapped in only after both variants are built.
        Bitmap bitmap0;
        Bitmap bitmap2;
        BitmapFactory.Options options;
        InputStream is = null;
        // 1 is the EXIF value for normal orientation, kept when the EXIF data cannot be read.
        int orientation = 1;
        try {
            ExifInterface exif;
            // From API 29 the EXIF data is read through a file descriptor; older versions use a
            // file path resolved from the URI.
            if (Build.VERSION.SDK_INT >= 29) {
                FileDescriptor fd = BitmapUtils.getFileDescriptor(this, uri);
                exif = new ExifInterface(fd);
            } else {
                String filepath = BitmapUtils.getPath(this, uri);
                exif = new ExifInterface(filepath);
            }
            String strOri = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (strOri != null) {
                orientation = Integer.parseInt(strOri);
            }
        } catch (Exception e0) {
            // keep the default orientation
        }
        try {
            options = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight without allocating pixels. The
            // stream is then reopened because that pass consumed it.
            options.inJustDecodeBounds = true;
            options.inScaled = false;  // 調整しない設定
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = null;
            is = getContentResolver().openInputStream(uri);

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            float scaleW = ((float) options.outWidth / (float) screenWidth);
            float scaleH = ((float) options.outHeight / (float) screenHeight);
            // EXIF values 6 and 8 are quarter-turn rotations, so the width and height ratios are
            // swapped to match the image after rotation.
            if (orientation == 6 ||
                    orientation == 8) {
                float f0 = scaleW;
                scaleW = scaleH;
                scaleH = f0;
            }
            // The larger ratio, at least 1 and truncated, sets the subsampling. For example, 4000
            // x 3000 on 1080 x 1920 gives ratios of about 3.70 and 1.56, so inSampleSize is 3,
            // which the decoder may round down to a power of two.
            double scale = scaleW < scaleH ? scaleH : scaleW;
            scale = Math.max(1.0, scale);
            options.inSampleSize = (int) scale;
            bitmap0 = BitmapFactory.decodeStream(is, null, options);
            if (bitmap0 == null) {
                Logger.warn("SettingSkinActivity", "uri2Bitmap: failed to bitmap decode");
                throw new IOException("failed to bitmap decode");
            }

            // The decoded bitmap is replaced by its upright version, and the unrotated one is
            // recycled.
            bitmap0 = rotateBitmap(bitmap0, orientation);
        } catch (IOException e) {
            Logger.warn("SettingSkinActivity", "uri2Bitmap: failed");
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e4) {
                }
            }
        }

        Bitmap bitmap1;
        try {
            // Each builder recycles its input, so each one gets its own copy of the decoded
            // bitmap.
            bitmap1 = createLongBackground(bitmap0.copy(Bitmap.Config.RGB_565, false));
        } catch (IOException e7) {
            Logger.error("SettingSkinActivity", "uri2Bitmap: failed makeBackgroundLong");
            return false;
        }
        try {
            bitmap2 = createShortBackground(bitmap0.copy(Bitmap.Config.RGB_565, false));
        } catch (IOException e8) {
            Logger.error("SettingSkinActivity", "uri2Bitmap: failed makeBackgroundShort");
            if (bitmap1 != null && !bitmap1.isRecycled()) {
                bitmap1.recycle();
                return false;
            }
            return false;
        }
        // Old bitmaps are recycled only after both new ones exist; the preview is cleared first so
        // it never draws a recycled bitmap.
        backgroundView.setImageDrawable(null);
        if (longBackground != null && !longBackground.isRecycled())
            longBackground.recycle();
        longBackground = bitmap1;
        if (shortBackground != null && !shortBackground.isRecycled())
            shortBackground.recycle();
        shortBackground = bitmap2;
        switch (backgroundType) {
            case 0:
                setPreviewBitmap(longBackground);
                break;
            case 1:
                setPreviewBitmap(shortBackground);
                break;
        }
        // Re-checks cache_src, since a copy from an earlier pick may have finished by now.
        trimButton.setEnabled(cacheSrcFile.exists());
        return true;
    }

    /**
     * Copies a content URI into a file on a background thread, then posts the dialog and button
     * updates to the UI thread.
     */
    private class ImageCopyTask implements AsyncTaskRunner.AsyncTask {
        File destFile;
        Uri sourceUri;

        private ImageCopyTask(Uri uri, File file) {
            this.sourceUri = uri;
            this.destFile = file;
        }

        @Override
        public void run() {
            InputStream is = null;
            OutputStream os = null;
            // Reset so the UI step can tell success (-1) from a load error (a resource id above
            // 0).
            errorMessageId = -1;
            try {
                is = getContentResolver().openInputStream(sourceUri);
                os = new BufferedOutputStream(new FileOutputStream(destFile));
                while (true) {
                    // Reads in chunks of up to copyBuffer's size until end of stream; -1 ends the
                    // loop.
                    int n = is.read(copyBuffer);
                    if (n == -1)
                        break;
                    os.write(copyBuffer, 0, n);
                }
            } catch (IOException e0) {
                errorMessageId = R.string.com0609_error_load;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e3) {
                    }
                }
            }
            // Once the activity is destroyed, none of its views or dialogs are touched.
            if (isDestroyed())
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissDialog(SettingSkinActivity.this, R.id.waiting_dialog);
                    // A failed copy shows the load error, or holds it until onResume if the
                    // activity is paused.
                    if (errorMessageId > 0)
                        showOrDeferDialog(R.id.error_dialog);
                    // Enables trimming if the copy left a file at cache_src.
                    trimButton.setEnabled(cacheSrcFile.exists());
                }
            });
        }
    }

    // --- Pending Dialog Management ---

    /** Show the dialog if the activity is in the foreground, otherwise defer. */
    private void showOrDeferDialog(int id) {
        // Shows the dialog at once only while resumed; otherwise it records the id for onResume.
        if (resumed) {
            DialogHelper.showDialog(this, id, null);
            // The pending id is cleared only when the dialog just shown is the one that was
            // deferred.
            if (id == pendingDialogId)
                pendingDialogId = -1;
        } else {
            // Storing the id overwrites any earlier deferred id, so only the latest request is
            // shown on resume.
            pendingDialogId = id;
            Logger.info("SettingSkinActivity", "App is in background. Pending showDialog id: "
                    + pendingDialogId);
        }
    }
}
