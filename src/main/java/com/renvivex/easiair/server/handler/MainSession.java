/*
 * Routes application-wide UI and licensing events. Most actions reaching send are forwarded
 * unchanged to subscribers, while activation, activation checks, date changes, mode changes and
 * device-list notices do extra work first. Activation is chosen by the register_toggle integer
 * resource: 1 uses RegisterManager, 2 uses LicenseManager gated by the build's channel, and any
 * other value activates at once. Registration and cache deletion are queued through postRunnable
 * instead of running inside send. A successful activation is both returned to subscribers and
 * broadcast as an ActiveState through ResponseSender.
 */
package com.renvivex.easiair.server.handler;

import android.text.TextUtils;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.connect.ActiveState;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.FileOpener;
import com.renvivex.easiair.server.util.FlavorUtils;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.activatelib.model.ActivateResult;
import com.renvivex.activatelib.core.LicenseManager;
import com.renvivex.activatelib.core.RegisterManager;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;
import com.renvivex.subscriber.BaseSubscriber;

import java.io.File;

public class MainSession extends BaseSubscriber {
    private static final String ACTION_PREFIX = MainSession.class.getName() + ".";
    public static final String ACTION_PIN_CODE_RATE_CHANGED = ACTION_PREFIX + "action_pin_code_rate_changed";
    public static final String ACTION_REMOVE_FRAGMENT = ACTION_PREFIX + "action_remove_fragment";
    public static final String ACTION_ACTIVATE = ACTION_PREFIX + "action_activate";
    public static final String ACTION_ACTIVATE_CHECK = ACTION_PREFIX + "action_activate_check";
    public static final String ACTION_SHOW_DOWNLOADED_DIALOG = ACTION_PREFIX + "action_show_downloaded_dialog";
    public static final String ACTION_PIN_SHOW_STATUS_CHANGED = ACTION_PREFIX + "action_pin_show_status_changed";
    public static final String ACTION_POPUP_MAIN_ACTIVITY = ACTION_PREFIX + "action_popup_main_activity";
    public static final String ACTION_LOCALE_CHANGED = ACTION_PREFIX + "action_locale_changed";
    public static final String ACTION_DATE_CHANGED = ACTION_PREFIX + "action_date_changed";
    public static final String ACTION_VOLUME_CHANGE = ACTION_PREFIX + "action_volume_change";
    public static final String ACTION_MASTERING_MODE_CHANGED = ACTION_PREFIX + "action_mastering_mode_changed";
    public static final String ACTION_PIN_CODE_MODE_CHANGED = ACTION_PREFIX + "action_pin_code_mode_changed";
    public static final String ACTION_NOTIFY_DEVICE_LIST = ACTION_PREFIX + "action_notify_device_list";
    public static final String ACTION_NOTIFY_MASTERING_TIP = ACTION_PREFIX + "action_notify_mastering_tip";
    public static final String ACTION_EXIT_APP = ACTION_PREFIX + "action_exit_app";
    public static final String ACTION_NOTIFY_FUNCTION_STATE_TO_ADMIN = ACTION_PREFIX + "action_notify_function_state_to_admin";
    public static final String ACTION_PIN_SHOW_STATUS_CHANGED_SETTING = ACTION_PREFIX + "action_pin_show_status_changed_setting";

    public MainSession(EventBus context) {
        super(context, ACTION_PIN_CODE_RATE_CHANGED, ACTION_REMOVE_FRAGMENT, ACTION_ACTIVATE, ACTION_ACTIVATE_CHECK,
                ACTION_SHOW_DOWNLOADED_DIALOG, ACTION_PIN_SHOW_STATUS_CHANGED, ACTION_POPUP_MAIN_ACTIVITY, ACTION_LOCALE_CHANGED,
                ACTION_DATE_CHANGED, ACTION_VOLUME_CHANGE, ACTION_MASTERING_MODE_CHANGED, ACTION_PIN_CODE_MODE_CHANGED, ACTION_NOTIFY_DEVICE_LIST,
                ACTION_NOTIFY_MASTERING_TIP, ACTION_EXIT_APP, ACTION_NOTIFY_FUNCTION_STATE_TO_ADMIN, ACTION_PIN_SHOW_STATUS_CHANGED_SETTING);
    }

    @Override
    public void onStart() {
        // The base class start runs first, then caches are cleared on every start.
        super.onStart();
        clearCaches();
    }

    @Override
    public void send(Event action, Object... args) {
        // Events with a null action string are ignored. Several branches forward the action
        // without its args, so receivers of those actions get no arguments even when the sender
        // supplied some.
        if(null != action && action.getAction() != null) {
            if (action.equals(ACTION_PIN_CODE_RATE_CHANGED)) {
                sendTo(action);
            } else if (action.equals(ACTION_REMOVE_FRAGMENT)) {
                sendTo(action);
            } else if(action.equals(ACTION_ACTIVATE)){
                onActivate(action, args);
            } else if(action.equals(ACTION_ACTIVATE_CHECK)){
                onActivateCheck(action);
            } else if(action.equals(ACTION_SHOW_DOWNLOADED_DIALOG)) {
                sendTo(action);
            } else if(action.equals(ACTION_PIN_SHOW_STATUS_CHANGED)){
                sendTo(action, args);
            } else if(action.equals(ACTION_POPUP_MAIN_ACTIVITY)){
                sendTo(action);
            } else if(action.equals(ACTION_LOCALE_CHANGED)){
                sendTo(action);
            } else if(action.equals(ACTION_DATE_CHANGED)){
                onDateChanged();
            } else if(action.equals(ACTION_VOLUME_CHANGE)){
                sendTo(action);
            } else if(action.equals(ACTION_MASTERING_MODE_CHANGED)){
                onMasteringModeChanged(action, args);
            } else if(action.equals(ACTION_PIN_CODE_MODE_CHANGED)){
                onPinCodeModeChanged(action, args);
            } else if(action.equals(ACTION_NOTIFY_DEVICE_LIST)) {
                // Subscribers receive DeviceManager's sorted devices in place of the incoming
                // args. Those args are then read as ip, state, type and action for the admin
                // report, so callers must supply all four in that order and with those types.
                sendTo(action, DeviceManager.getInstance().getSortedDevices());
                reportActivation((String) args[0], (boolean) args[1], (int) args[2], (int) args[3]);
            } else if(action.equals(ACTION_NOTIFY_MASTERING_TIP)){
                sendTo(action, args);
            } else if(action.equals(ACTION_EXIT_APP)){
                sendTo(action);
            } else if(action.equals(ACTION_NOTIFY_FUNCTION_STATE_TO_ADMIN)){
                reportActivation((String) args[0], (boolean) args[1], (int) args[2], (int) args[3]);
            } else if(action.equals(ACTION_PIN_SHOW_STATUS_CHANGED_SETTING)){
                sendTo(action, args);
            }
        }
    }

    private void reportActivation(String ip, boolean state, int type, int action){
        // A report is sent only when state is true, ip is non-empty and an admin exists. For
        // example, state false or an empty ip sends nothing.
        if (state && !TextUtils.isEmpty(ip) && DeviceManager.getInstance().hasAdmin()) {
            MasteringHelper.getInstance().reportDeviceToAdmin(ip, type, action);
        }
    }

    private void onMasteringModeChanged(Event action, Object... args){
        // Clients are told the configuration changed before subscribers see the event.
        ResponseSender.getInstance().notifyConfigChanged();
        sendTo(action, args);
    }

    private void onPinCodeModeChanged(Event action, Object... args){
        ResponseSender.getInstance().notifyConfigChanged();
        sendTo(action, args);
    }

    private void onActivate(final Event action, final Object... args){
        // The toggle comes from the build's resources, so it is the same for every call within one
        // build.
        final int toggle = AppContext.getContext().getResources().getInteger(R.integer.register_toggle);
        switch (toggle){
            case 1:
                EventBus.getInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // args[0] is the string sent with ACTION_ACTIVATE. Only auth "01" counts
                        // as success, and any other result sends false with the library's error
                        // code.
                        ActivateResult activateResult = RegisterManager.getInstance().doRegister((String) args[0]);
                        if("01".equals(activateResult.getAuth())) {
                            sendActivated(action);
                        } else {
                            sendTo(action, false, activateResult.getErrorCode());
                        }
                    }
                });
                break;
            case 2:
                EventBus.getInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // When the build's channel and customer do not form a pair, the call fails
                        // with -200 without calling LicenseManager.
                        if(isValidChannel()){
                            ActivateResult activateResult = LicenseManager.getInstance().doRegister();
                            if("01".equals(activateResult.getAuth())) {
                                sendActivated(action);
                            } else {
                                sendTo(action, false, activateResult.getErrorCode());
                            }
                        } else {
                            sendTo(action, false, -200);
                            Logger.f(tag, "onActivate not the correct channel and customer");
                        }
                    }
                });
                break;
            default:
                // Any other toggle value activates immediately, with no registration step.
                sendActivated(action);
                break;
        }
    }

    private void sendActivated(Event action){
        // Subscribers get true first. Then an ActiveState built from bytes 1 and 109, with
        // activated set to 1, is broadcast.
        sendTo(action, true);
        ActiveState activeState = SystemUtil.newMessageOfType(ActiveState.class, (byte)1, (byte)109);
        activeState.setActivated(1);
        ResponseSender.getInstance().broadcast(activeState);
    }

    private void onActivateCheck(final Event action){
        final int toggle = AppContext.getContext().getResources().getInteger(R.integer.register_toggle);
        // There is no default branch, so for any toggle value other than 1 or 2 the check does
        // nothing.
        switch (toggle){
            case 1:
                EventBus.getInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Auth is read before and after checkRegisterStatus, so only a change
                        // counts, and the plain event is forwarded between the two reads. For
                        // example, "02" before and "04" after triggers sendActivated, but "01"
                        // before triggers nothing whatever follows.
                        String preStatus = RegisterManager.getInstance().getRegisterInfo().getAuth();
                        RegisterManager.getInstance().checkRegisterStatus();
                        sendTo(action);
                        String postStatus = RegisterManager.getInstance().getRegisterInfo().getAuth();
                        if (!"01".equals(preStatus) && !"04".equals(preStatus) && ("01".equals(postStatus) || "04".equals(postStatus))) {
                            sendActivated(action);
                        }
                    }
                });
                break;
            case 2:
                EventBus.getInstance().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Once LicenseManager's auth is "01" nothing happens. Otherwise
                        // subscribers are notified and registration is retried, with the same
                        // channel check and -200 result as onActivate.
                        if (!"01".equals(LicenseManager.getInstance().getRegisterInfo().getAuth())) {
                            sendTo(action);
                            if(isValidChannel()) {
                                ActivateResult activateResult = LicenseManager.getInstance().doRegister();
                                if("01".equals(activateResult.getAuth())) {
                                    sendActivated(action);
                                } else {
                                    sendTo(action, false, activateResult.getErrorCode());
                                }
                            } else {
                                sendTo(action, false, -200);
                                Logger.f(tag, "onActionActivateCheck not the correct channel and customer");
                            }
                        }
                    }
                });
                break;
        }
    }

    private void onDateChanged(){
        // A date change reruns the activation check with a fresh event and then clears caches.
        onActivateCheck(new Event(ACTION_ACTIVATE_CHECK));
        clearCaches();
    }

    private void clearCaches() {
        // Both directories are deleted in the posted runnable, the file directory first. A null
        // path from SystemUtil skips that directory.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                deleteCacheDir();
                deleteOldCacheDir();
            }
        });
    }

    private void deleteCacheDir() {
        String dir = SystemUtil.getFileDir();
        if (null != dir) {
            FileOpener.delete(new File(dir));
        }
    }

    private void deleteOldCacheDir(){
        String img = SystemUtil.getImgDir();
        if(null != img){
            FileOpener.delete(new File(img));
        }
    }

    // the build's channel and customer must form one of the supported pairs
    private boolean isValidChannel(){
        // Either pair is enough. A primary channel with a secondary customer fails.
        return (ChannelFeatures.isPrimaryChannel() && FlavorUtils.isPrimaryCustomer()) ||
                (ChannelFeatures.isSecondaryChannel() && FlavorUtils.isSecondaryCustomer());
    }
}
