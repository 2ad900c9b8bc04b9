package oss;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

/**
 * 画像の読み込みと向きの補正。
 */
public class BitmapUtils {

    /**
     * Rotates by an EXIF orientation: 6 is 90 degrees, 3 is 180, 8 is 270. Other values return
     * src itself.
     */
    public static Bitmap rotate(Bitmap src, int orientation) {
        int degrees;
        switch (orientation) {
            case 6:
                degrees = 90;
                break;
            case 3:
                degrees = 180;
                break;
            case 8:
                degrees = 270;
                break;
            default:
                return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static FileDescriptor getFileDescriptor(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();
    }

    /**
     * File path of a media store image; the URI's own path when the store has none.
     */
    public static String getPath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }
}
