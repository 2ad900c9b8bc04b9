package com.altaria.android.ims.call.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class SystemAlertService extends Service{

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout overlayLayout;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Full-screen and not focusable, so key input goes to the windows beneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                2003,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Null means no overlay is attached; onStartCommand and onDestroy both test it.
        overlayLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is removed only if it was added, and then cleared, so the window manager is not
        // asked to remove a view it doesn't hold.
        if (null != overlayLayout) {
            windowManager.removeView(overlayLayout.getRootView());
            overlayLayout.removeAllViews();
            overlayLayout = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts add only one overlay.
        if (null == overlayLayout) {
            overlayLayout = new LinearLayout(this);
            // Alpha 255, so the overlay is opaque black.
            overlayLayout.setBackgroundColor(Color.argb(255,0,0,0));
            windowManager.addView(overlayLayout.getRootView(), layoutParams);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
