/*
 * Shows the device's photos in a grid with checkboxes that allow several to be chosen, and returns
 * the chosen photos to the caller. Tapping a tile opens PhotoSelectActivity in mode 0 over the
 * full list at that position (request 11). The select button opens it in mode 1 over only the
 * checked photos (request 12). Each NTPhoto's selected flag in photos is shared with the adapter,
 * and results from the child are merged back into it. When the child reports a send, its
 * "selectedlist" is forwarded to the caller and this screen finishes.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chatlib.module.core.app.view.adapter.PhotoGridAdapter;

import java.util.ArrayList;

import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class PhotoListActivity extends BaseActivity {
    TextView cancelButton;
    TextView selectButton;
    GridView gridView;
    ArrayList<NTPhoto> photos;
    PhotoGridAdapter adapter;
    PhotoGridAdapter.OnPhotoItemListener itemListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ChatLayouts.photolist_layout);

        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the select button on return from a child, which the select click disabled
        // before launching.
        updateSelectButton();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the selected photo objects rather than their indexes, so initData can match them
        // back by path even if the device list changes order.
        final ArrayList<NTPhoto> selectedPhotos = getSelectedPhotos();
        outState.putParcelableArrayList("selectedPhotos", selectedPhotos);
        super.onSaveInstanceState(outState);
    }

    public ArrayList<NTPhoto> getSelectedPhotos() {
        final ArrayList<NTPhoto> selectedPhotos = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).getSelected()) {
                selectedPhotos.add(photos.get(i));
            }
        }
        return selectedPhotos;
    }

    public void initData(Bundle savedInstanceState) {
        // Reloads the photo list from the device on every create. After a restore, a photo is
        // re-marked when its path equals a saved one; saved photos no longer on the device match
        // nothing and are ignored.
        photos = Utilities.getPhotos(this);  // デバイスから写真を取得
        if (savedInstanceState != null) {
            final ArrayList<NTPhoto> selectedPhotos = savedInstanceState.getParcelableArrayList("selectedPhotos");
            for (int j = 0; j < selectedPhotos.size(); j++) {
                for (int i = 0; i < photos.size(); i++) {
                    if (photos.get(i).getPath().equals(selectedPhotos.get(j).getPath())) {
                        photos.get(i).setSelected(selectedPhotos.get(j).getSelected());
                    }
                }
            }
        }
    }

    public int getScreenWidth(final Activity activity) {
        int screenWidth = 0;
        // Above API level 13 the width comes from Display.getSize. Otherwise it is read with
        // getWidth, and the getHeight result is not used.
        if (Build.VERSION.SDK_INT > 13) {
            final Display display = activity.getWindowManager().getDefaultDisplay();

            @SuppressLint("NewApi") final Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            final Display display = getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();  // deprecated
            display.getHeight();
        }
        return screenWidth;
    }

    public void initViews() {
        cancelButton = findViewById(ChatIds.cancel);
        selectButton = findViewById(ChatIds.select);
        gridView = findViewById(ChatIds.listPhoto);

        itemListener = new PhotoGridAdapter.OnPhotoItemListener() {
            @Override
            public void onItemClick(int position) {   //item select
                // Passes the whole list with its current flags so that any photo can be toggled in
                // the pager; the child returns the modified list as "imglist".
                final Intent intent = new Intent(PhotoListActivity.this, PhotoSelectActivity.class);
                intent.putExtra("mode", 0);
                intent.putExtra("position", position);
                intent.putParcelableArrayListExtra("imglist", photos);
                startActivityForResult(intent, 11);
            }

            @Override
            public void onItemCheckChanged(boolean isChecked, String recyclerViewPosition, int imagesPosition) {   //CheckBox checked
                // Writes the flag straight into photos by index, then refreshes the button from
                // the adapter's selected count.
                photos.get(imagesPosition).setSelected(isChecked);
                updateSelectButton();
            }
        };
        adapter = new PhotoGridAdapter(this, ChatLayouts.photolist_item, photos, getScreenWidth(this), itemListener);
        gridView.setAdapter(adapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final ArrayList<NTPhoto> selectedPhotos = getSelectedPhotos();
                // Does nothing when no photo is checked. Otherwise the button is disabled before
                // launching, so a second tap cannot open a second screen; onResume enables it
                // again through updateSelectButton.
                if (selectedPhotos.size() <= 0) {
                    return;
                }
                selectButton.setEnabled(false);
                final Intent intent = new Intent(PhotoListActivity.this, PhotoSelectActivity.class);
                intent.putExtra("mode", 1);
                intent.putParcelableArrayListExtra("imglist", selectedPhotos);
                intent.putExtra("position", 0);
                startActivityForResult(intent, 12);
            }
        });
    }

    private void updateSelectButton() {
        // Relies on adapter, so it can only run after initViews; onResume runs after onCreate,
        // which meets this.
        if (adapter.getSelectedCount() > 0) {
            selectButton.setEnabled(true);
            selectButton.setTextColor(Color.WHITE);
        } else {
            selectButton.setEnabled(false);
            selectButton.setTextColor(Color.DKGRAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled whatever the result code is. The child sets "send" only when it is forwarding a
        // send from its own mode-1 child, and that list goes straight to the caller. Otherwise the
        // returned "imglist" is copied back flag by flag by index, which needs it to match photos
        // in order and length. A missing data intent throws and is caught, leaving the selection
        // unchanged.
        if (requestCode == 11) {  //PhotoSelectActivityからの遷移時
            try {
                //A button か B buttonでActivity終了
                final boolean sendButtonPressed = data.getBooleanExtra("send", false);
                if (sendButtonPressed) {    //A button（送信）
                    final Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selectedlist", data.getParcelableArrayListExtra("selectedlist"));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    final ArrayList<NTPhoto> tempPhotos = data.getParcelableArrayListExtra("imglist");
                    for (int i = 0; i < photos.size(); i++) {
                        photos.get(i).setSelected(tempPhotos.get(i).getSelected());
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 12) { //PhotoSelectActivityからの遷移時（選択済のもの）
            // OK on request 12 means the mode-1 screen sent, so its "selectedlist" is passed on to
            // the caller unchanged.
            if (resultCode == RESULT_OK) {  //A button「送信」or「終了」
                try {
                    final ArrayList<NTPhoto> tempPhotos = data.getParcelableArrayListExtra("selectedlist");
                    final Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selectedlist", tempPhotos);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancel on request 12 returns only the subset that was shown, so flags are merged
                // by path. Photos unchecked there come back with selected false and are cleared
                // here too.
                final ArrayList<NTPhoto> tempPhotos = data.getParcelableArrayListExtra("imglist");
                for (int i = 0; i < tempPhotos.size(); i++) {
                    for (int j = 0; j < photos.size(); j++) {
                        if (photos.get(j).getPath().equals(tempPhotos.get(i).getPath())) {
                            photos.get(j).setSelected(tempPhotos.get(i).getSelected());
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
