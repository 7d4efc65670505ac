/*
 * Runs as a foreground service that owns one MainPopupView overlay and changes its state on
 * request. Callers start it through startWithAction, which puts an action code into the Intent
 * extra keyed by TAG. Every start reaches onStartCommand, which hands the Intent to
 * dispatchAction, and that picks one of the private helpers that move the overlay to the front or
 * back. The panelVisible flag is shared by those helpers and is read only by resumePanel. onCreate
 * builds the overlay before any command runs and onDestroy releases it, so stopEasiAir ends the
 * overlay's life.
 */
package com.renvivex.easiair.server.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.renvivex.log.Logger;
import com.renvivex.easiair.server.view.MainPopupView;

/**
 * 前台Service，持有EasiAir的悬浮窗口，并根据启动Intent中的action切换窗口状态。
 * <p/>
 * action通过 {@link #startWithAction(Context, int)} 传入，
 * 通过 {@link #stopEasiAir(Context)} 停止。
 */
public class EasiAirService extends Service {

    /**
     * Also the value used when the extra is missing; every unknown code falls through to the same
     * mini panel.
     */
    public static final int ACTION_DEFAULT = 0;

    public static final int ACTION_HIDE_PANEL = 1;

    public static final int ACTION_TOGGLE = 2;

    public static final int ACTION_RESUME = 3;

    public static final int ACTION_SHOW_DEVICES = 4;

    /**
     * 销毁并重新创建窗口
     */
    public static final int ACTION_RECREATE_PANEL = 5;

    private static final String TAG = EasiAirService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 100;

    private MainPopupView overlay;
    private boolean panelVisible = true;

    /**
     * The extra key is the class's simple name, the same key dispatchAction reads. The Intent is
     * built on the application context, so any Context can be passed.
     */
    public static void startWithAction(Context context, int action) {
        Intent intent = new Intent(context.getApplicationContext(), EasiAirService.class);
        intent.putExtra(TAG, action);
        context.startService(intent);
    }

    public static void stopEasiAir(Context context) {
        Intent intent = new Intent(context, EasiAirService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        if (overlay == null) {
            overlay = new MainPopupView(this);
        }

        // The helper service is started only on API 18 and above, and it goes foreground under the
        // same NOTIFICATION_ID as this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startService(new Intent(this, KeepAliveService.class));
        }
        startForeground(NOTIFICATION_ID, new Notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dispatchAction(intent);
        // START_STICKY lets the system restart the service with a null Intent, which
        // dispatchAction ignores.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");

        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        super.onDestroy();
    }

    private void dispatchAction(Intent intent) {
        if (intent == null || overlay == null) {
            return;
        }

        // A start without the extra reads ACTION_DEFAULT and shows the mini panel.
        int action = intent.getIntExtra(TAG, ACTION_DEFAULT);
        switch (action) {
            case ACTION_HIDE_PANEL:
                hidePanel();
                break;
            case ACTION_TOGGLE:
                togglePanel();
                break;
            case ACTION_RESUME:
                resumePanel();
                break;
            case ACTION_SHOW_DEVICES:
                showFullPanel();
                break;
            case ACTION_RECREATE_PANEL:
                recreatePanel();
                break;
            case ACTION_DEFAULT:
            default:
                showMiniPanel();
                break;
        }
    }

    private void showMiniPanel() {
        panelVisible = true;
        overlay.moveToFront(MainPopupView.ACTION_MINIMIZE);
    }

    /**
     * Shows the minimized panel only when togglePanel has cleared panelVisible. It leaves the flag
     * false, so repeated resumes keep calling moveToFront.
     */
    private void resumePanel() {
        if (!panelVisible) {
            overlay.moveToFront(MainPopupView.ACTION_MINIMIZE);
        }
    }

    private void showFullPanel() {
        panelVisible = true;
        overlay.moveToFront(MainPopupView.ACTION_DEVICES_LIST);
    }

    /**
     * Hides the panel only if the main panel is showing. This is the only path that clears
     * panelVisible.
     */
    private void togglePanel() {
        if (overlay.isMainPanelVisible()) {
            panelVisible = false;
            overlay.moveToBack();
        }
    }

    /**
     * Unlike togglePanel, this keeps panelVisible true, so a later ACTION_RESUME does nothing.
     */
    private void hidePanel() {
        panelVisible = true;
        overlay.moveToBack();
    }

    /**
     * The new overlay is built and then moved to the back right away.
     */
    private void recreatePanel() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        overlay = new MainPopupView(this);
        hidePanel();
    }

    /**
     * Within one onStartCommand it goes foreground under the shared id, removes that notification
     * with stopForeground(true) and stops itself.
     */
    public static class KeepAliveService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            //API 18以上，进入前台并立即退出前台，然后关闭自身
            startForeground(NOTIFICATION_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
