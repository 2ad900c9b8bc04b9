package oss;

import android.content.Intent;

/**
 * ギャラリー連携のIntent。
 */
public class GalleryIntents {

    /** Lets the user pick one image. */
    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
