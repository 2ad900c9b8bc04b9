package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Takes a photo or records a video with the phone's camera app and hands the file to the chat:
 * result extras FILE_TYPE (1 photo, 2 video) and FILE_PATH.
 */
public class CameraActivity extends Activity {
    public interface CloseListener {
        void onClose();
    }

    /** Request code of this screen, as the chat screen expects it. */
    private static final int REQUEST_CAMERA = 5;
    private static final int REQUEST_CAPTURE = 1;

    /** True while the camera app is taking a picture or recording. */
    public static boolean recordingActive = false;

    private static CloseListener closeListener;

    /**
     * Opens the camera for the caller; the listener hears when this screen closes.
     */
    public static void start(Activity caller, CloseListener listener) {
        closeListener = listener;
        caller.startActivityForResult(new Intent(caller, CameraActivity.class), REQUEST_CAMERA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent chooser = Intent.createChooser(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), null);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_VIDEO_CAPTURE) });
            recordingActive = true;
            startActivityForResult(chooser, REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recordingActive = false;
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            try {
                Intent result = new Intent();
                Bitmap photo = data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
                if (photo != null) {
                    String path = Utilities.generateCaptureFilePath(".jpg");
                    OutputStream out = open(path);
                    try {
                        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    } finally {
                        out.close();
                    }
                    result.putExtra("FILE_TYPE", 1).putExtra("FILE_PATH", path);
                } else if (data.getData() != null) {
                    String path = Utilities.generateCaptureFilePath(".mp4");
                    copy(data.getData(), path);
                    result.putExtra("FILE_TYPE", 2).putExtra("FILE_PATH", path);
                }
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                Utilities.logException("CameraActivity", e.getMessage(), e);
            }
        }
        finish();
    }

    private static OutputStream open(String path) throws java.io.IOException {
        new File(path).getParentFile().mkdirs();
        return new FileOutputStream(path);
    }

    private void copy(Uri uri, String path) throws java.io.IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = open(path);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && closeListener != null) {
            closeListener.onClose();
            closeListener = null;
        }
    }
}
