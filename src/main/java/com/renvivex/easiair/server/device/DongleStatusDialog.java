/*
 * Shows dongle connection, configuration and update status in at most one system-level dialog at a
 * time: a loading dialog for ongoing steps or a tip dialog with an OK button for outcomes.
 * Construction at once shows the connecting message. showStatus maps a status code to a localized
 * string and picks the dialog that hosts it. Updating either dialog first dismisses the other.
 * Closing the tip dialog by OK or by any key calls the callback and then release, which dismisses
 * both dialogs and clears the callback.
 */
package com.renvivex.easiair.server.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.renvivex.easiair.server.view.LoadingDialog;
import com.renvivex.easiair.server.view.TipDialog;
import com.renvivex.screensharepro.server.R;

public class DongleStatusDialog {

    public static final int CONFIG_WAITING = 1000;
    public static final int CONFIG_OK = 1001;
    public static final int CONFIG_FAIL = 1002;
    public static final int AP_NOT_OPEN = 1003;
    public static final int UPDATE_FAIL = 1004;
    public static final int UPDATE_OK = 1005;

    /**
     * Null unless a loading dialog is up; cleared on dismiss so isProgressDialogShowing and
     * updateProgressDialog create a fresh one next time.
     */
    private LoadingDialog progressDialog;
    private TipDialog confirmDialog;
    /**
     * Set to null by release, so a later OK or key press on a dialog made after release calls no
     * callback.
     */
    private Callback listener;

    public DongleStatusDialog(Context context, Callback listener) {
        this.listener = listener;
        showDeviceConnecting(context);
    }

    private void showDeviceConnecting(Context context) {
        updateProgressDialog(context,
                formatString(context, R.string.dongle_device_connect, resolveString(context, R.string.dongle)));
    }

    /**
     * CONFIG_WAITING and UPDATE_OK go to the loading dialog; CONFIG_OK, CONFIG_FAIL, AP_NOT_OPEN
     * and UPDATE_FAIL go to the tip dialog.
     */
    public void showStatus(Context context, int status) {
        String message = null;
        boolean update = false;
        String dongle = resolveString(context, R.string.dongle);
        switch (status) {
            case CONFIG_WAITING:
                message = formatString(context, R.string.dongle_config_waiting, resolveString(context, R.string.dongle));
                update = true;
                break;
            case CONFIG_OK:
                message = formatString(context, R.string.dongle_config_ok, dongle);
                break;
            case CONFIG_FAIL:
                message = formatString(context, R.string.dongle_config_fail, dongle);
                break;
            case AP_NOT_OPEN:
                message = resolveString(context, R.string.dongle_ap_not_open);
                break;
            case UPDATE_FAIL:
                message = formatString(context, R.string.dongle_update_fail, dongle);
                break;
            case UPDATE_OK:
                message = formatString(context, R.string.dongle_update_ok, dongle);
                update = true;
                break;
        }

        // An unknown status code leaves message null, so the dialogs stay as they are.
        if (message != null) {
            showMessage(context, message, update);
        }
    }

    /**
     * The dongle name is the first format argument and progress the second, so the resource string
     * must take two arguments in that order.
     */
    public void showUpdateProgress(Context context, String progress) {
        updateProgressDialog(context,
                formatString(context, R.string.dongle_update_progress, resolveString(context, R.string.dongle), progress));
    }

    private String resolveString(Context context, int strId) {
        return context.getString(strId);
    }

    /**
     * The varargs array is passed to getString as its format arguments.
     */
    private String formatString(Context context, int strId, Object... args) {
        return context.getString(strId, args);
    }

    private void showMessage(Context context, String message, boolean update) {
        if (update) {
            updateProgressDialog(context, message);
        } else {
            updateConfirmDialog(context, message);
        }
    }

    private void createProgressDialog(Context context, String message) {
        // With a null context nothing is shown and the field keeps its previous value.
        if (context == null) {
            return;
        }
        progressDialog = new LoadingDialog(context);
        // A system window type lets the dialog appear above other windows without an activity
        // window; Android only allows it with the matching window permission.
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void createConfirmDialog(Context context, String message) {
        if (context == null) {
            return;
        }
        confirmDialog = new TipDialog(context);
        confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        confirmDialog.setMessage(message);
        confirmDialog.setOkButton(resolveString(context, android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
                // Runs after onDismiss, so the callback still sees the dialog state before both
                // dialogs are dismissed and the callback is cleared.
                release();
            }
        });
        // Any key, including back, closes the dialog the same way as OK; returning true consumes
        // the key.
        confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (listener != null) {
                    listener.onDismiss();
                }
                release();
                return true;
            }
        });
        confirmDialog.show();
    }

    private void updateProgressDialog(Context context, String message) {
        // Dismissing the tip dialog first keeps only one dialog on screen.
        dismissConfirmDialog();
        // A dialog that exists but is no longer showing is replaced, not reused.
        if (isProgressDialogShowing()) {
            progressDialog.setMessage(message);
        } else {
            createProgressDialog(context, message);
        }
    }

    private void updateConfirmDialog(Context context, String message) {
        dismissProgressDialog();
        if (isConfirmDialogShowing()) {
            confirmDialog.setMessage(message);
        } else {
            createConfirmDialog(context, message);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private boolean isConfirmDialogShowing() {
        return confirmDialog != null && confirmDialog.isShowing();
    }

    /**
     * Public so owners can tear down without user action; showStatus may still create new dialogs
     * afterwards, but no callback fires.
     */
    public void release() {
        dismissProgressDialog();
        dismissConfirmDialog();
        listener = null;
    }

    public interface Callback {
        void onDismiss();
    }


}
