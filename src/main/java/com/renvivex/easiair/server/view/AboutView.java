/*
 * Shows an about panel whose single UpdateDialog steps through an app update check, download and
 * install prompt driven by the BuglyUpdateManager singleton. On creation, refreshState picks the
 * first message: the install prompt if a download already finished, otherwise an automatic check,
 * or the retry message when offline. checkUpdate and showDownloadingState register this view as
 * the manager's UpdateCallback and attach a DownloadListener. Those callbacks then swap the dialog
 * text and button handlers through showDialog. release detaches both hooks and must run when the
 * panel goes away, which the OK, close and install buttons and onDetachedFromWindow all do.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.commons.utils.NetworkUtil;
import com.renvivex.core.bus.Event;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.net.BuglyUpdateManager;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.screensharepro.server.R;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

public class AboutView extends BaseLinearView implements BuglyUpdateManager.UpdateCallback {

    private UpdateDialog updateDialog;
    private DownloadListener downloadListener;

    public AboutView(Context context) {
        super(context);
        // init runs after the base constructor has stored context, which inflate and the network
        // check depend on.
        init();
    }

    private void init() {
        inflate(context, R.layout.layout_about, this);
        // Consumes every touch so taps on the panel never reach views beneath it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        updateDialog = (UpdateDialog) findViewById(R.id.update_dialog);
        // Closing the dialog asks the session, over the event bus, to remove this panel.
        updateDialog.setDismissListener(new UpdateDialog.DismissListener() {
            @Override
            public void onDismiss() {
                sendEvent(new Event(MainSession.ACTION_REMOVE_FRAGMENT));
            }
        });

        refreshState();
    }

    /**
     * Chooses one of three starting states. A download already COMPLETE goes straight to the
     * install prompt. Otherwise an available network starts an automatic check, and no network
     * shows the retry message through onDownloadError.
     */
    private void refreshState() {
        if (BuglyUpdateManager.getInstance().getState() == BuglyUpdateManager.UpdateStatus.COMPLETE) {
            showUpdateFinished();
        } else {
            if (NetworkUtil.isNetworkAvailable(context)) {
                checkUpdate(false);
            } else {
                onDownloadError();
            }
        }
    }

    /**
     * Re-points the manager's callback to this view on every call, but builds and adds the
     * DownloadListener only the first time, while the field is still null.
     */
    private void registerDownloadListener() {
        BuglyUpdateManager.getInstance().setCallback(this);

        if (downloadListener == null) {
            downloadListener = new DownloadListener() {
                @Override
                public void onReceive(DownloadTask downloadTask) {
                    UpgradeInfo info = BuglyUpdateManager.getInstance().getUpgradeInfo();
                    if (info != null) {
                        showDialog(getFormattedString(R.string.about_downloading_upgrade, info.versionName),
                                getStringRes(R.string.ok), true, okListener, closeListener);
                    }
                }

                @Override
                public void onCompleted(DownloadTask downloadTask) {
                    showUpdateFinished();
                }

                @Override
                public void onFailed(DownloadTask downloadTask, int i, String s) {
                    showNetworkError();
                }
            };

            BuglyUpdateManager.getInstance().addListener(downloadListener);
        }
    }

    /**
     * With no UpgradeInfo the previous message stays on screen, yet the listeners are still
     * registered.
     */
    private void showDownloadingState() {
        UpgradeInfo info = BuglyUpdateManager.getInstance().getUpgradeInfo();
        if (info != null) {
            showDialog(getFormattedString(R.string.about_downloading_upgrade, info.versionName),
                    getStringRes(R.string.ok), true, okListener, closeListener);
        }
        registerDownloadListener();
    }

    /**
     * okListener and closeListener both only release the manager hooks; they differ just in the
     * analytics event they log.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            release();
            AnalyticsUtil.logEvent("server_about_ok");
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            release();
            AnalyticsUtil.logEvent("server_about_close");
        }
    };

    private void showUpdateFinished() {
        // The install button releases the hooks first so no further update messages replace the
        // dialog, then hides the panel through the service, then hands the downloaded package to
        // the manager.
        showDialog(getStringRes(R.string.about_update_finish), getStringRes(R.string.about_update_and_install),
                true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        release();
                        EasiAirService.startWithAction(context, EasiAirService.ACTION_HIDE_PANEL);
                        BuglyUpdateManager.getInstance().installApk(context);
                        AnalyticsUtil.logEvent("server_about_install");
                    }
                }, closeListener);
    }

    private void showNetworkError() {
        // Retry starts a new automatic check only when the network is back; otherwise it just logs
        // and the error message stays.
        showDialog(getStringRes(R.string.network_error), getStringRes(R.string.about_retry_update),
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtil.isNetworkAvailable(context)) {
                            checkUpdate(false);
                        }
                        AnalyticsUtil.logEvent("server_about_retry");
                    }
                }, closeListener);
    }

    /**
     * With isManual false the manager's checkUpdate(true, false) is requested; with true only the
     * message and registration happen. Both callers here pass false.
     */
    private void checkUpdate(boolean isManual) {
        showDialog(getStringRes(R.string.about_checking_update), getStringRes(R.string.ok),
                true, okListener, closeListener);
        if (!isManual) {
            BuglyUpdateManager.getInstance().checkUpdate(true, false);
        }
        // Registration makes this view the manager's current callback, so its UpdateCallback
        // methods below are the ones the manager holds.
        registerDownloadListener();
    }

    /**
     * Undoes registerDownloadListener and resets the popup's refresh timer. It is reached from
     * every button path and from detach.
     */
    private void release() {
        BuglyUpdateManager.getInstance().removeListener(downloadListener);
        BuglyUpdateManager.getInstance().setCallback(null);
        MainPopupView.resetRefreshTimer();
    }

    /**
     * The close handler is set together with each message, so every state carries its own close
     * and positive-button behaviour.
     */
    private void showDialog(String message, String positiveBtn, boolean showProgress,
                            View.OnClickListener okListener, View.OnClickListener closeListener) {
        updateDialog.setCloseViewListener(closeListener);
        updateDialog.setMessage(message, positiveBtn, showProgress, okListener);
    }

    @Override
    public void onUpgradeAvailable(UpgradeInfo upgradeInfo) {
        BuglyUpdateManager.getInstance().startDownload(true);

        showDownloadingState();
    }

    @Override
    public void onNoUpdate() {
        // Network availability decides between the no-upgrade message and the retry message.
        if (NetworkUtil.isNetworkAvailable(context)) {
            showDialog(getStringRes(R.string.about_no_upgrade), getStringRes(R.string.ok),
                    true, okListener, closeListener);
        } else {
            showNetworkError();
        }
    }

    @Override
    public void onDownloadComplete() {
        showUpdateFinished();
    }

    @Override
    public void onDownloadError() {
        showNetworkError();
    }

    @Override
    protected void onDetachedFromWindow() {
        // release runs before super so the manager stops calling into this view before the base
        // class clears its dispatcher and nulls context.
        release();
        super.onDetachedFromWindow();
    }
}
