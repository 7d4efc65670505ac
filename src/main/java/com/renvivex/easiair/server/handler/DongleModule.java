/*
 * Reacts to dongle events. When the dongle is prepared it checks for newer firmware, runs the
 * upgrade through DongleUtil while relaying progress and failures as events, and then writes the
 * network configuration for the last known port. Insertion, removal and error events are re-posted
 * unchanged. The port comes from actionPort events and stays -1 until one arrives, in which case
 * the configuration step reports failure without writing; results go out as actionConfigDone with
 * written, AP-open and port values.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.dongle.inter.IUpdateListener;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.ap.ApUtil;
import com.renvivex.easiair.server.util.DongleUtil;
import com.renvivex.log.Logger;

public class DongleModule extends BaseSubscriber {

    private static final String actionPrefix = DongleModule.class.getName() + ".";
    public static final String actionInserted = actionPrefix + "action_inserted";
    public static final String actionPrepared = actionPrefix + "action_prepared";
    public static final String actionRemoved = actionPrefix + "action_removed";
    public static final String actionError = actionPrefix + "action_error";
    public static final String actionPort = actionPrefix + "action_port";
    public static final String actionUpdateProgress = actionPrefix + "action_update_progress";
    public static final String actionUpdateFail = actionPrefix + "action_update_fail";
    public static final String actionConfigWaiting = actionPrefix + "action_config_waiting";
    public static final String actionConfigDone = actionPrefix + "action_config_done";
    /**
     * Last port received; -1 means none yet.
     */
    private int port = -1;

    public DongleModule(EventBus eventBus) {
        super(eventBus, actionPort, actionInserted, actionPrepared,
                actionRemoved, actionError, actionUpdateProgress, actionUpdateFail,
                actionConfigWaiting, actionConfigDone);
    }

    @Override
    public void onAction(Event event, Object... args) {
        if (event == null) {
            return;
        }
        String action = event.getAction();
        if (action == null) {
            return;
        }
        // Only prepared, port, inserted, removed and error have a branch; the progress, failure
        // and config actions are subscribed but not handled here.
        if (event.equals(actionPrepared)) {
            checkAndUpgrade();
        } else if (event.equals(actionPort)) {
            updatePort(args);
        } else if (event.equals(actionInserted)) {
            onInserted(event);
        } else if (event.equals(actionRemoved)) {
            onRemoved(event);
        } else if (event.equals(actionError)) {
            onError(event, args);
        }
    }

    private void updatePort(Object... args) {
        // The first argument is unboxed to int, so it must be a non-null Integer.
        port = (int) args[0];
        Logger.debug(TAG, "onPortRefresh port:" + port);
    }

    private void checkAndUpgrade() {
        if (DongleUtil.hasNewVersion(AppContext.getContext())) {
            upgradeDongle();
        } else {
            writeConfig(false);
        }
    }

    private void upgradeDongle() {
        // Progress 0 is posted before the update is queued, ahead of any callback from DongleUtil.
        send2(new Event(actionUpdateProgress), 0);
        final IUpdateListener listener = new IUpdateListener() {
            @Override
            public void OnProgressChanged(int progress) {
                Logger.debug(TAG, "onUpgradeDongle OnProgressChanged:" + progress);
                send2(new Event(actionUpdateProgress), progress);
            }

            @Override
            public void OnErrorOccurred(int error) {
                Logger.debug(TAG, "onUpgradeDongle OnErrorOccurred:" + error);
                send2(new Event(actionUpdateFail), error);
            }

            @Override
            public void OnUpdateCompleted() {
                Logger.debug(TAG, "onUpgradeDongle OnUpdateCompleted");
                // After an upgrade the config is written with the interval flag true; on the path
                // without an upgrade it is false.
                writeConfig(true);
            }
        };
        // The update itself runs through postRunnable rather than inside onAction.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                DongleUtil.updateClient(listener);
            }
        });
    }

    private void writeConfig(boolean withInterval) {
        send2(new Event(actionConfigWaiting), withInterval);
        Logger.debug(TAG, "onWriteConfig port:" + port);
        boolean apOpen = false;
        // Example: AP not selected gives done(false, false, port); AP open with port -1 gives
        // done(false, true, -1); AP open with port 8000 writes the config, reads it back and gives
        // done(written, true, 8000).
        if (!ApUtil.selectAp()) {
            Logger.debug(TAG, "onWriteConfig error: The AP is not insert or it's not open");
            send2(new Event(actionConfigDone), false, apOpen, port);
        } else {
            apOpen = true;
            if (port == -1) {
                send2(new Event(actionConfigDone), false, apOpen, port);
            } else {
                boolean written = DongleUtil.writeNetConfig(AppContext.getContext(), port);
                DongleUtil.readNetConfig();
                send2(new Event(actionConfigDone), written, apOpen, port);
            }
        }
    }

    private void onInserted(Event event) {
        send2(event);
    }

    private void onRemoved(Event event) {
        send2(event);
    }

    private void onError(Event event, Object... args) {
        send2(event, args);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
