/*
 * Builds a dongle status dialog without a layout parent and drives it from dongle events. init
 * registers one listener for six dongle actions, creates the DongleStatusDialog and sets LED 6.
 * Events map to dialog statuses, and most also set the LED. release, triggered by dongle removal
 * or by the dialog's dismiss callback, unregisters the same six actions and drops the controller;
 * after that, every handler that touches the controller returns early.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.server.device.DongleStatusDialog;
import com.renvivex.easiair.server.handler.DongleModule;
import com.renvivex.easiair.server.util.DongleUtil;

public class ProjectionStatusView extends BaseLinearView {

    /**
     * Null before init creates it and after release; handlers check it before use.
     */
    private DongleStatusDialog controller;

    public static void show(Context context) {
        // The constructor does all the work through init; the instance is not returned.
        new ProjectionStatusView(context);
    }

    private ProjectionStatusView(Context context, AttributeSet set) {
        super(context, set);

        init();
    }

    private ProjectionStatusView(Context context) {
        this(context, null);
    }

    private void init() {
        // Called directly because this view is never added to a window; release makes the matching
        // onDetachedFromWindow call.
        onAttachedToWindow();
        // The list must match the one in release, or an action stays registered after the dialog
        // is gone.
        sendStringsTo(eventListener, new String[]{
                DongleModule.actionRemoved,
                DongleModule.actionError,
                DongleModule.actionUpdateProgress,
                DongleModule.actionUpdateFail,
                DongleModule.actionConfigWaiting,
                DongleModule.actionConfigDone,
        });

        // Dismissing the dialog runs release, so closing it also stops event handling.
        controller = new DongleStatusDialog(context, new DongleStatusDialog.Callback() {
            @Override
            public void onDismiss() {
                release();
            }
        });

        DongleUtil.setLedStatus(6);
    }

    /**
     * Set by a field initializer, so it already exists when init registers it.
     */
    private Callback2 eventListener = new Callback2() {
        @Override
        public void invoke(Event e, Object... p) {
            if (e.equals(DongleModule.actionRemoved)) {
                onDongleRemoved();
            } else if (e.equals(DongleModule.actionError)) {
                onDongleError();
            } else if (e.equals(DongleModule.actionUpdateProgress)) {
                showUpdateProgress(p);
            } else if (e.equals(DongleModule.actionUpdateFail)) {
                showUpdateFailed();
            } else if (e.equals(DongleModule.actionConfigWaiting)) {
                showConfigWaiting(p);
            } else if (e.equals(DongleModule.actionConfigDone)) {
                showConfigDone(p);
            }
        }
    };

    private void onDongleRemoved() {
        release();
    }

    private void onDongleError() {
        updateState(DongleStatusDialog.CONFIG_FAIL, 4);
    }

    private void showUpdateProgress(Object[] p) {
        if (controller == null) {
            return;
        }

        // The first parameter must be an Integer; for example, 42 shows as "42". The LED is not
        // changed.
        int percent = (Integer) p[0];
        controller.showUpdateProgress(context, Integer.toString(percent));
    }

    private void showUpdateFailed() {
        updateState(DongleStatusDialog.UPDATE_FAIL, 4);
    }

    private void showConfigWaiting(Object[] objects) {
        if (controller == null) {
            return;
        }

        // True shows UPDATE_OK and false shows CONFIG_WAITING; neither changes the LED.
        boolean withInterval = (Boolean) objects[0];
        if (withInterval) {
            controller.showStatus(context, DongleStatusDialog.UPDATE_OK);
        } else {
            controller.showStatus(context, DongleStatusDialog.CONFIG_WAITING);
        }
    }

    /**
     * Order matters. With no open AP, the status is AP_NOT_OPEN whatever else holds. A port of -1
     * gives CONFIG_FAIL even on success. Only success with an open AP and a port not -1 gives
     * CONFIG_OK and LED 1. For example, true, true, -1 gives CONFIG_FAIL and LED 4.
     */
    private void showConfigDone(Object[] objects) {
        boolean success = (Boolean) objects[0];
        boolean apOpen = (Boolean) objects[1];
        int port = (Integer) objects[2];

        if (!apOpen) {
            updateState(DongleStatusDialog.AP_NOT_OPEN, 4);
        } else if (port == -1) {
            updateState(DongleStatusDialog.CONFIG_FAIL, 4);
        } else if (success) {
            updateState(DongleStatusDialog.CONFIG_OK, 1);
        } else {
            updateState(DongleStatusDialog.CONFIG_FAIL, 4);
        }
    }

    /**
     * The LED changes only when the controller exists, so after release neither the dialog nor the
     * LED is touched.
     */
    private void updateState(int status, int ledStatus) {
        if (controller == null) {
            return;
        }

        controller.showStatus(context, status);
        DongleUtil.setLedStatus(ledStatus);
    }

    private void release() {
        onDetachedFromWindow();
        unregisterStrings(new String[]{
                DongleModule.actionRemoved,
                DongleModule.actionError,
                DongleModule.actionUpdateProgress,
                DongleModule.actionUpdateFail,
                DongleModule.actionConfigWaiting,
                DongleModule.actionConfigDone,
        });

        // Nulling the controller turns later events into no-ops and makes a second release skip
        // this step.
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }
}
