/*
 * Shows one image full screen in a zoomable PhotoView and lets the user save it. The intent
 * supplies a server file name and a cache path; loadImage uses the cached file at that path, then
 * a cached copy found by name, and downloads from the server only when neither exists. A download
 * is tracked by the loadFinished flag, shared by the image loader callbacks and a 59-second
 * CountDownTimer, so that at most one of a failure and a timeout shows an error dialog. Saving
 * goes through MediaFileManager behind a progress dialog, ending in a toast or an alert.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chatmodule.sdk.base.core.data.callback.ResultCallback;
import chat.core.lib.base.settings.prefs.ChatPreferences;
import chat.core.lib.base.settings.prefs.ChatServerSettings;
import chatmodule.sdk.base.core.data.store.MediaFileManager;
import chatlib.core.api.callback.request.ChatRoomRequest;
import chatmodule.sdk.base.core.util.ui.ChatUiUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import jp.co.obbetec.mb050chatmodule.chat.utils.AppConstants;
import jp.co.obbetec.mb050chatmodule.chat.utils.CacheFileUtils;
import jp.co.obbetec.mb050chatmodule.chat.utils.ErrorFactory;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

import uk.co.senab.photoview.PhotoView;

public class ImageFullScreenActivity extends BaseActivity  {
    public static final String TAG = ImageFullScreenActivity.class.getSimpleName();
    private PhotoView photoView;
    private String imageFilename;
    private String cacheFilePath;
    /**
     * Set true once a download has ended in any way; the failure callback and the timer both
     * return early when it is already set.
     */
    private boolean loadFinished = false;

    private View cancelButton;
    private View saveButton;
    private AsyncTask saveTask;
    /**
     * Kept so onDestroy can cancel the countdown and no timeout dialog fires after the activity is
     * gone.
     */
    private CountDownTimer loadTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ChatLayouts.image_fullscreen_activity);
        photoView = (PhotoView) findViewById(ChatIds.imageView);

        // Get intent extras
        imageFilename = getIntent().getStringExtra("ImageFilename");
        cacheFilePath = getIntent().getStringExtra("ImageCacheFilePath");

        cancelButton = findViewById(ChatIds.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // 閉じるボタン押下
                cancelButton.setEnabled(false);
                finish();
            }
        });
        saveButton = findViewById(ChatIds.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // 保存ボタン押下

                ChatUiUtils.showProgressDialog(ImageFullScreenActivity.this, getString(ChatStrings.anl_wait_loading), false, false);
                // Both callbacks close the progress dialog themselves and post the toast or alert
                // through postToMainThread.
                MediaFileManager.saveMedia(ImageFullScreenActivity.this, imageFilename, cacheFilePath, 1, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Save media succeeded");
                        ChatUiUtils.dismissProgressDialog();
                        ChatUiUtils.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageFullScreenActivity.this, getText(ChatStrings.saved), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Object obj) {
                        Log.e(TAG, "onError occurred while save media");
                        // The callback's error object is turned into a request object whose
                        // message becomes the alert text.
                        final ChatRoomRequest errorInfo = ErrorFactory.createError(ImageFullScreenActivity.this, AppConstants.Operation.SAVE_FILE, 1, obj);
                        ChatUiUtils.dismissProgressDialog();
                        ChatUiUtils.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showAlertDialog(ImageFullScreenActivity.this, errorInfo.getMessage());
                            }
                        });
                    }
                });

            }
        });

        loadImage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recorded save task is abandoned whenever the screen pauses: the task, the detail
        // screen's save and the progress dialog are all cleared, and Save is enabled again.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveButton.setEnabled(true);
            ChatDetailActivity.getInstance().cancelSaveMedia();
            ChatUiUtils.dismissProgressDialog();
            Log.d(TAG, "mSaveMediaTask cancelled");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTimer != null) {
            loadTimer.cancel();
        }
    }

    private void loadImage() {
        // Get image file from cache
        File tmpImageFile = CacheFileUtils.getExistingFile(cacheFilePath);
        if (tmpImageFile == null) {
            tmpImageFile = CacheFileUtils.findCachedFile(ImageFullScreenActivity.this, 1, imageFilename);
        }
        if (tmpImageFile != null) {
            Bitmap btp = BitmapFactory.decodeFile(tmpImageFile.getAbsolutePath());
            photoView.setImageBitmap(btp);
        } else {
            // Download the image from the server
            String userName = ChatPreferences.getInstance().getAccount().getUserId();
            // The account's user id, password and cookie go into the query string, each passed
            // through Uri.encode so characters such as '&' or '=' stay inside their parameter.
            String password = ChatPreferences.getInstance().getAccount().getPassword();
            String cookie = ChatPreferences.getInstance().getAccount().getCookie();
            // The user API is reached over HTTP(S) at the chat server's ws/wss address.
            String URI = ChatServerSettings.getServerUrl(ImageFullScreenActivity.this).replaceFirst("^ws", "http") + "/userapi/download?auth_userId=" + Uri.encode(userName) + "&auth_password=" + Uri.encode(password) + "&auth_cookie=" + Uri.encode(cookie) + "&serverfilename=" + Uri.encode(imageFilename);

            // The shared image loader is set up if needed before displayImage is called.
            ChatUiUtils.ensureImageLoader(ImageFullScreenActivity.this);
            ImageLoader.getInstance().displayImage(URI, photoView, new ImageLoadingListener() {

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // If the timer has already reported a timeout, the flag is set and a late
                    // failure is ignored here.
                    if (loadFinished) {
                        return;
                    }
                    loadFinished = true;
                    // The dialog is chosen and shown inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatUiUtils.dismissProgressDialog();
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            };

                            // IO and network-denied failures are sorted by the cause's lowercased
                            // text: a SocketTimeoutException contains "timeout" and gives the 5507
                            // message, a ConnectException or UnknownHostException gives 5506,
                            // anything else 5505. Decoding errors also give 5505; other failure
                            // types only close the progress dialog and leave the screen open
                            // without an image.
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                case NETWORK_DENIED:
                                    String err = failReason.getCause().toString();
                                    err = err.toLowerCase();
                                    if (err.contains("timeout")) {
                                        Utilities.showAlertDialogWithListener(ImageFullScreenActivity.this, getString(ChatStrings.anl_chat_error_5507), listener);
                                    } else if (err.contains("connectexception") || err.contains("unknownhost")) {
                                        Utilities.showAlertDialogWithListener(ImageFullScreenActivity.this, getString(ChatStrings.anl_chat_error_5506), listener);
                                    } else {
                                        Utilities.showAlertDialogWithListener(ImageFullScreenActivity.this, getString(ChatStrings.anl_chat_error_5505), listener);
                                    }
                                    break;
                                case DECODING_ERROR:
                                    Utilities.showAlertDialogWithListener(ImageFullScreenActivity.this, getString(ChatStrings.anl_chat_error_5505), listener);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }


                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    ChatUiUtils.dismissProgressDialog();
                    loadFinished = true;
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadFinished = false;
                    ChatUiUtils.showProgressDialog(ImageFullScreenActivity.this, getApplicationContext().getString(ChatStrings.anl_wait_loading), false, false);
                    // The timer runs 59 seconds with unused one-second ticks; a new one is started
                    // for each load start and stored in loadTimer, and it keeps running after the
                    // load ends, so onFinish does nothing once loadFinished is set.
                    loadTimer = new CountDownTimer(59000L, 1000L) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if (loadFinished) {
                                return;
                            }
                            loadFinished = true;

                            // The progress dialog is closed only if it is still showing.
                            if ((ChatUiUtils.getProgressDialog() != null && ChatUiUtils.getProgressDialog().isShowing())) {
                                ChatUiUtils.dismissProgressDialog();
                            }

                            // A timeout shows the same 5507 message as a timeout failure, and its
                            // OK button closes the screen.
                            Utilities.showAlertDialogWithListener(ImageFullScreenActivity.this, getString(ChatStrings.anl_chat_error_5507), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    }.start();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ChatUiUtils.dismissProgressDialog();
                    // A successful download is cached under its server file name through
                    // CacheFileUtils.saveBitmap.
                    if (imageFilename != null && loadedImage != null) {
                        CacheFileUtils.saveBitmap(ImageFullScreenActivity.this, imageFilename, loadedImage, null);
                    }
                    loadFinished = true;
               }
            });
        }
    }
}
