/*
 * Pages through photos one per screen, each with its own check, in one of two modes chosen by the
 * launching intent. Mode 0 browses a full list: the title shows "n of count", and the select
 * button opens another instance of this activity in mode 1 over the checked photos (request 12).
 * Mode 1 shows only the chosen photos, and its send button makes sure every file decodes before
 * returning "selectedlist" with RESULT_OK. Cancel and back both return the held list with its
 * current flags as "imglist", using RESULT_OK in mode 0 and RESULT_CANCELED in mode 1. When a
 * mode-0 instance receives a send from its mode-1 child, it passes it up with "send" set to true
 * so the grid screen also finishes.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chatlib.module.core.app.view.fragment.PhotoPageFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;
import jp.co.obbetec.mb050chatmodule.chat.ui.ViewPagerFixed;
import jp.co.obbetec.mb050chatmodule.chat.utils.CustomApplication;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class PhotoSelectActivity extends BaseActivity implements PhotoPageFragment.OnPhotoCheckListener {

    private static final String TAG = PhotoSelectActivity.class.getSimpleName();
    TextView cancelButton;
    TextView sendButton;
    TextView selectButton;
    ArrayList<NTPhoto> photos;
    ViewPagerFixed viewPager;
    private PhotoPagerAdapter pagerAdapter;
    TextView positionText;
    /**
     * Index of the page shown first, taken from the intent's "position" extra.
     */
    private int startPosition = 0;
    /**
     * 0 for browsing the full list and 1 for the chosen-only list; any other value makes
     * updateTitle throw.
     */
    public int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ChatLayouts.photoselect_layout);
        initData(savedInstanceState);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateButtons();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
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
        // Starts as an empty list so the size calls below still work if reading the extras throws
        // before photos is assigned.
        photos = new ArrayList<NTPhoto>();
        try {
            final Bundle bundle = this.getIntent().getExtras();
            mode = bundle.getInt("mode");
            photos = bundle.getParcelableArrayList("imglist");
            startPosition = bundle.getInt("position");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears every flag first and then re-marks only the photos whose path is in the saved
        // selection. This way, a photo unchecked before the restart stays unchecked even though
        // the intent's list still has it marked.
        if (savedInstanceState != null) {
            final ArrayList<NTPhoto> selectedPhotos = savedInstanceState.getParcelableArrayList("selectedPhotos");
            for (int i = 0; i < photos.size(); i++) {
                photos.get(i).setSelected(false);
            }
            for (int j = 0; j < selectedPhotos.size(); j++) {
                for (int i = 0; i < photos.size(); i++) {
                    if (photos.get(i).getPath().equals(selectedPhotos.get(j).getPath())) {
                        photos.get(i).setSelected(selectedPhotos.get(j).getSelected());
                    }
                }
            }
        }
    }

    public void initViews() {
        positionText = findViewById(ChatIds.position);
        viewPager = findViewById(ChatIds.viewPager);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The page is set before the listener is added, so the first title comes from the explicit
        // updateTitle call below. Positions are shown one-based: for example, startPosition 4 of
        // 10 shows "(5 of 10)".
        viewPager.setCurrentItem(startPosition);
        // Keeps up to three pages on each side of the current one alive, so nearby fragments are
        // not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTitle(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        updateTitle(startPosition + 1);

        cancelButton = findViewById(ChatIds.cancel);
        selectButton = findViewById(ChatIds.select);
        sendButton = findViewById(ChatIds.send);
        if (mode == 0) {  //通常時
            cancelButton.setText(getString(ChatStrings.photo_list_back));
            selectButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final ArrayList<NTPhoto> selectedPhotos = getSelectedPhotos();
                    if (selectedPhotos.size() <= 0) {
                        return;
                    }
                    // Disabled before launching so a second tap cannot open a second screen;
                    // onResume runs updateButtons, which enables it again while a photo is still
                    // checked.
                    selectButton.setEnabled(false);
                    final Intent intent = new Intent(PhotoSelectActivity.this, PhotoSelectActivity.class);
                    intent.putExtra("mode", 1);
                    intent.putExtra("imglist", getSelectedPhotos());
                    intent.putExtra("position", 0);
                    startActivityForResult(intent, 12);
                }
            });
        } else {    //選択済のみ
            cancelButton.setText(getString(ChatStrings.photo_list_return));
            selectButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Decodes each selected file only to check that it can be read, then recycles
                    // the bitmap. The first file that fails to decode shows an error dialog and
                    // stops the send, leaving this screen open. Photos with a null path skip this
                    // check.
                    final List<NTPhoto> selectedPhotos = getSelectedPhotos();
                    if (selectedPhotos.size() <= 0) {
                        return;
                    }
                    String path;
                    Bitmap bitmap;
                    for (final NTPhoto photo : selectedPhotos){
                        path = photo.getPath();
                        if(path != null) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // A sample size of 16 keeps one pixel in sixteen along each side. A
                            // 4000 by 3000 photo decodes to roughly 250 by 190, which keeps the
                            // check cheap.
                            opts.inSampleSize = 16;
                            bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath(), opts);
                            if(bitmap != null){
                                bitmap.recycle();
                            } else{
                                try {
                                    AlertDialog alertDialog = new AlertDialog.Builder(PhotoSelectActivity.this, ChatStyles.chat_alert_dialog).create();
                                    alertDialog.setCancelable(false);
                                    alertDialog.setMessage(getString(ChatStrings.anl_chat_error_5161));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                    });

                                    alertDialog.show();
                                } catch (Exception e) {
                                    Utilities.logException("PhotoSelectActivity",  e.getMessage(),e);
                                }
                                return;
                            }

                        }
                    }

                    // Disabled before finishing so a repeated tap cannot send twice.
                    sendButton.setEnabled(false);
                    final Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selectedlist", getSelectedPhotos());
                    setResult(Activity.RESULT_OK, intent);
                    CustomApplication.removeActivity(TAG);
                    finish();
                }
            });
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PhotoSelectActivity.this.finishWithResult();
            }
        });
    }

    /**
     * Both modes return the full list this instance holds, with its current flags; only the result
     * code differs. Mode 1 uses RESULT_CANCELED because its callers treat RESULT_OK on request 12
     * as a send. The mode-0 caller at request 11 reads the list whatever the code is.
     */
    public void finishWithResult() {
        if (mode != 0) {
            final Intent intent = new Intent();
            intent.putParcelableArrayListExtra("imglist", photos);
            setResult(Activity.RESULT_CANCELED, intent);
        } else {
            final Intent intent = new Intent();
            intent.putParcelableArrayListExtra("imglist", photos);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Mode 0 shows the one-based page and the total, for example "(3 of 12)". Mode 1 ignores
     * position and shows the checked count over a fixed 5, so two checked photos give "(2 / 5)".
     */
    public void updateTitle(int position) {
        final int count = photos.size();
        String title;
        switch (mode) {
            case 0:
                title = getString(ChatStrings.select_photo);
                positionText.setText(title + " (" + position + " of "  + count + ")");
                break;
            case 1:
                title = getString(ChatStrings.select_numbers); // 選択枚数
                positionText.setText(title + " (" + getSelectedCount() + " / 5)");
                break;
            default:
                throw new RuntimeException("unexpected mode. (PhotoSelectActivity#mode) ");
        }
    }

    /**
     * Builds a new PhotoPageFragment for each page from the shared photos list and registers this
     * activity as its check listener.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final PhotoPageFragment fragment = PhotoPageFragment.newInstance(photos.get(position), position);
            fragment.setOnPhotoCheckListener(PhotoSelectActivity.this);
            return fragment;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged recreate every page, so the
            // fragments show the flags merged in onActivityResult.
            return POSITION_NONE;
        }
    }

    @Override
    public void onPhotoChecked(boolean checked, int position) {
        // The flag is written into the shared list by page index. Only mode 1 refreshes the title,
        // because its title shows the checked count while the mode-0 title depends only on the
        // page.
        photos.get(position).setSelected(checked);
        updateButtons();

        if (mode == 1) {
            updateTitle(position);
        }
    }

    public int getSelectedCount() {
        int count = 0;

        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).getSelected()) {
                count ++;
            }
        }

        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A send from the child (RESULT_OK) is passed upward with "send" set to true, and this
        // instance finishes too, so both stacked screens close. A cancel merges the child's flags
        // back by path, because the child held only the checked subset.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {  //A button or B button
                try {
                    final Intent intent = new Intent();
                    intent.putExtra("send", true);
                    intent.putParcelableArrayListExtra("selectedlist", data.getParcelableArrayListExtra("selectedlist"));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) { //Back button
                try {
                    final ArrayList<NTPhoto> tempPhotos = data.getParcelableArrayListExtra("imglist");
                    for (int i = 0; i < tempPhotos.size(); i++) {
                        for (int j = 0; j < photos.size(); j++) {
                            if (photos.get(j).getPath().equals(tempPhotos.get(i).getPath())) {
                                photos.get(j).setSelected(tempPhotos.get(i).getSelected());
                            }
                        }
                    }
                    pagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Both buttons are updated in either mode, because one of them is simply hidden. Each is
     * enabled only while at least one photo is checked.
     */
    private void updateButtons() {
        final boolean isEnabled = (getSelectedCount() > 0);
        if (isEnabled) {
            sendButton.setEnabled(true);
            sendButton.setTextColor(Color.WHITE);
        } else {
            sendButton.setEnabled(false);
            sendButton.setTextColor(Color.DKGRAY);
        }
        selectButton.setEnabled(isEnabled);
        selectButton.setTextColor(isEnabled ? Color.WHITE : Color.DKGRAY);
    }
}
