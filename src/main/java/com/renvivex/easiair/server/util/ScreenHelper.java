/*
 * Keeps one shared, thread-safe list of screen modules that callers add, look up, pause, stop and
 * clear, gated by the hash of the last created activity. It also turns authorize or deny decisions
 * on a device's request into event-bus notifications. The request's command type picks the event
 * and its payload, and a result code of -100 or -101 travels with it. The constructor is private,
 * so every caller shares the list and the recorded hash through getInstance().
 */
package com.renvivex.easiair.server.util;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.server.AirPlayServiceFactoryImpl;
import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.handler.CommandModule;
import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.easiair.server.handler.ImageModule;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.handler.ScreenShareSession;
import com.renvivex.easiair.server.handler.VideoModule;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.BaseScreenPresenter;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.log.Logger;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenHelper {

    /**
     * Copy-on-write list: every loop below walks a snapshot, so concurrent addScreen or
     * removeScreen calls never break an iteration, and modules added mid-loop are not visited.
     */
    private CopyOnWriteArrayList<BaseModule> screens = new CopyOnWriteArrayList();
    private static final String LOG_TAG = "ScreenHelper";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ScreenHelper instance;
    /**
     * Hash of the activity last reported by onActivityCreate; it is 0 until then, and only a
     * matching hash lets stop and destroy act.
     */
    private int activityHash;

    /**
     * Checks once without the lock, then again inside it, so two racing threads still create only
     * one instance.
     */
    public static ScreenHelper getInstance() {
        if (instance == null) {
            synchronized (ScreenHelper.class) {
                if (instance == null) {
                    instance = new ScreenHelper();
                }
            }
        }

        return instance;
    }

    private ScreenHelper() {
    }

    /**
     * Scans in insertion order and returns the first module whose id equals moduleId, or null when
     * none matches or the list is empty.
     */
    public BaseModule findScreen(String moduleId) {
        Iterator iterator = this.screens.iterator();

        BaseModule screen;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            screen = (BaseModule) iterator.next();
        } while (!screen.getModuleId().equals(moduleId));

        return screen;
    }

    /**
     * True as soon as any module reports type 10; false for an empty list.
     */
    public boolean hasActiveScreen() {
        Iterator iterator = this.screens.iterator();

        BaseModule screen;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            screen = (BaseModule) iterator.next();
        } while (screen.getModuleType() != 10);

        return true;
    }

    public void onActivityCreate(int hash) {
        Logger.debug("ScreenHelper", "onActivityCreate: " + hash);
        this.activityHash = hash;
    }

    /**
     * A stop from any activity other than the recorded one is logged and ignored; a match calls
     * start() on every listed module.
     */
    public void onActivityStop(int hash) {
        Logger.debug("ScreenHelper", "onHandleWhenActivityStop: " + hash);
        if (this.activityHash != hash) {
            Logger.debug("ScreenHelper", "onHandleWhenActivityStop return");
        } else {
            Iterator iterator = this.screens.iterator();

            while (iterator.hasNext()) {
                BaseModule screen = (BaseModule) iterator.next();
                screen.start();
            }

        }
    }

    /**
     * Same hash guard as onActivityStop; on a match with modules present, stopAll finishes them
     * without notifying and empties the list.
     */
    public void onActivityDestroy(int hash) {
        Logger.debug("ScreenHelper", "onHandleWhenActivityDestroy: " + hash);
        if (this.activityHash != hash) {
            Logger.debug("ScreenHelper", "onHandleWhenActivityDestroy return");
        } else if (!this.screens.isEmpty()) {
            this.stopAll();
        }
    }

    public void resumeScreens() {
        Iterator iterator = this.screens.iterator();

        while (iterator.hasNext()) {
            BaseModule screen = (BaseModule) iterator.next();
            screen.stop();
        }

    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getScreenCount() - 1.
     */
    public BaseModule getScreen(int index) {
        return this.screens.get(index);
    }

    public int getScreenCount() {
        return this.screens.size();
    }

    /**
     * Finishes every module with notify=false and clear=false, then empties the list.
     */
    public void stopAll() {
        this.stopScreens(false, false);
    }

    /**
     * Same as stopAll but passes notify=true to each onFinish.
     */
    public void stopAllAndNotify() {
        this.stopScreens(true, false);
    }

    public void addScreen(BaseModule screen) {
        this.screens.add(screen);
    }

    public void removeScreen(BaseModule screen) {
        this.screens.remove(screen);
    }

    /**
     * Same as stopAll but passes clear=true to each onFinish.
     */
    public void clearAll() {
        this.stopScreens(false, true);
    }

    /**
     * Calls onFinish(notify, clear) on each module in the snapshot, then clears the whole list, so
     * a module added during the loop is dropped without onFinish.
     */
    private void stopScreens(boolean notify, boolean clear) {
        Iterator iterator = this.screens.iterator();

        while (iterator.hasNext()) {
            BaseModule screen = (BaseModule) iterator.next();
            screen.onFinish(notify, clear);
        }

        this.screens.clear();
    }

    /**
     * Posts a mastering tip (2, deviceId, message) and an admin state update with code 4, then
     * settles the request. Type 5 is answered with result -101 directly, types that
     * MasteringHelper says need authorization go through handleScreenRequest with -101, and any
     * other type only has its device message state reset to 0.
     */
    public void authorizeRequest(Message message, String deviceId) {
        sendNotification(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), new Object[]{Integer.valueOf(2), deviceId, message});
        sendNotification(new Event(MainSession.ACTION_NOTIFY_FUNCTION_STATE_TO_ADMIN), new Object[]{deviceId, Boolean.valueOf(true), Integer.valueOf(message.getCommandType()), Integer.valueOf(4)});
        if (message.getCommandType() == 5) {
            getInstance().sendRejection(message, deviceId, -101, "screen");
        } else if (MasteringHelper.getInstance().requiresAuthorization(message)) {
            this.handleScreenRequest(message, deviceId, -101);
        } else {
            DeviceManager.getInstance().modifyDeviceMessageState(deviceId, message.getCommandType(), 0, false);
        }

    }

    /**
     * Mirrors authorizeRequest with result -100 and admin code 1, but posts no mastering tip.
     */
    public void denyRequest(Message message, String deviceId) {
        sendNotification(new Event(MainSession.ACTION_NOTIFY_FUNCTION_STATE_TO_ADMIN), new Object[]{deviceId, Boolean.valueOf(true), Integer.valueOf(message.getCommandType()), Integer.valueOf(1)});
        if (message.getCommandType() == 5) {
            getInstance().sendRejection(message, deviceId, -100, "screen");
        } else if (MasteringHelper.getInstance().requiresAuthorization(message)) {
            this.handleScreenRequest(message, deviceId, -100);
        } else {
            DeviceManager.getInstance().modifyDeviceMessageState(deviceId, message.getCommandType(), 0, false);
        }

    }

    /**
     * Clears the device's mirroring flag and drops its pending message of this command type before
     * sending the rejection reply.
     */
    public void handleScreenRequest(Message message, String deviceId, int resultCode) {
        DeviceInfo device = DeviceManager.getInstance().getDevice(deviceId);
        if (device.isMirroring()) {
            device.setMirroring(false);
        }

        DeviceManager.getInstance().removeDeviceMessage(deviceId, message.getCommandType());
        this.sendRejection(message, deviceId, resultCode, "screen");
    }

    /**
     * Picks the event and argument layout from the command type, addresses the event to deviceId,
     * and logs an analytics rejection labelled with source; type 10 sends only the result code and
     * logs nothing.
     */
    public void sendRejection(Message message, String deviceId, int resultCode, String source) {
        switch (message.getCommandType()) {
            case 3: {
                this.sendNotification(this.newNotification(ControlledRemoteControlHandler.ACTION_RESPONSE, deviceId), new Object[]{message.getSequence(), resultCode, "in bad mood", 0});
                AnalyticsUtil.logEventLabelValue("server_control_reject", "authorization_window", source);
                break;
            }
            case 4: {
                this.sendNotification(this.newNotification(RemoteDesktopHandler.ACTION_DESKTOP_MIRRORING_RESPONSE, deviceId), new Object[]{message.getSequence(), resultCode, "in bad mood", 0});
                AnalyticsUtil.logEventLabelValue("server_desktop_mirroring_reject", "authorization_window", source);
                break;
            }
            case 5: {
                this.notifyScreenState(deviceId, message.getSequence(), resultCode);
                AnalyticsUtil.logEventLabelValue("server_screen_mirroring_reject", "authorization_window", source);
                break;
            }
            case 7: {
                // Same start response as the default branch, but tagged with type byte 7 instead
                // of 6.
                this.sendNotification(this.newNotification(ScreenModule.actionScreenStartResponse, deviceId), new Object[]{Byte.valueOf("7"), message.getSequence(), resultCode, 0, 0});
                AnalyticsUtil.logEventLabelValue("server_camera_reject", "authorization_window", source);
                break;
            }
            case 8: {
                this.sendNotification(this.newNotification(VideoModule.ACTION_VIDEO_REFUSE, deviceId), new Object[]{message.getSequence(), resultCode});
                // Type 8 messages are cast to MediaTransformRequest; media type 1 is logged as
                // video and any other as audio.
                MediaTransformRequest request = (MediaTransformRequest) message;
                if (request.getType() == 1) {
                    AnalyticsUtil.logEventLabelValue("server_media_video_reject", "authorization_window", source);
                } else {
                    AnalyticsUtil.logEventLabelValue("server_media_audio_reject", "authorization_window", source);
                }
                break;
            }
            case 9: {
                this.sendNotification(this.newNotification(ImageModule.actionResponse, deviceId), new Object[]{message.getSequence(), resultCode});
                AnalyticsUtil.logEventLabelValue("server_photo_reject", "authorization_window", source);
                break;
            }
            case 10: {
                this.sendNotification(this.newNotification(ScreenShareSession.ACTION_START_RESPONSE, deviceId), new Object[]{resultCode});
                break;
            }
            case 11: {
                this.sendNotification(this.newNotification(CommandModule.actionRefuse, deviceId), new Object[]{message.getSequence(), Byte.valueOf("103"), resultCode});
                AnalyticsUtil.logEventLabelValue("server_file_reject", "authorization_window", source);
                break;
            }
            default: {
                // Any unlisted command type, such as 6, gets a screen start response tagged with
                // byte 6.
                this.sendNotification(this.newNotification(ScreenModule.actionScreenStartResponse, deviceId), new Object[]{Byte.valueOf("6"), message.getSequence(), resultCode, 0, 0});
                AnalyticsUtil.logEventLabelValue("server_screen_mirroring_reject", "authorization_window", source);
            }
        }

    }

    /**
     * Result codes -100 and -101 mark the device out of window and release its waiter before
     * posting a status response of (code, 1). Code -102 posts an authorization reject with the
     * sequence, and any other code posts nothing.
     */
    private void notifyScreenState(String deviceId, int sequence, int resultCode) {
        switch (resultCode) {
            case -101:
            case -100: {
                AirPlayServiceFactoryImpl.getInstance().markOutOfWindow(deviceId);
                AirPlayServiceFactoryImpl.getInstance().releaseWaiter(deviceId);
                this.sendNotification(this.newNotification(AirplaySession.ACTION_AIRPLAY_STATUS_RESPONSE, deviceId), new Object[]{resultCode, 1});
                break;
            }
            case -102: {
                this.sendNotification(this.newNotification(AirplaySession.ACTION_REJECT_AUTHORIZE, deviceId), new Object[]{sequence, resultCode});
            }
        }

    }

    private Event newNotification(String action, String target) {
        return new Event(action, target);
    }

    private void sendNotification(Event event, Object... args) {
        EventBus.getInstance().post(event, args);
    }

    /**
     * Returns the first module reporting full screen, or null if none does.
     */
    public BaseModule getFocusedScreen() {
        Iterator iterator = this.screens.iterator();

        BaseModule screen;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            screen = (BaseModule) iterator.next();
        } while (!screen.isFullScreen());

        return screen;
    }

    /**
     * Sends the page to the first presenter in PPT mode and returns true, skipping other module
     * types and presenters not in PPT mode. Example: for [plain module, presenter not in PPT,
     * presenter in PPT], the third gets the page and the result is true; with no match the result
     * is false.
     */
    public boolean dispatchToMirrorScreen(int page) {
        Iterator iterator = this.screens.iterator();

        BaseModule screen;
        while (true) {
            if (iterator.hasNext()) {
                screen = (BaseModule) iterator.next();
                if (!(screen instanceof BaseScreenPresenter)) {
                    continue;
                }

                BaseScreenPresenter presenter = (BaseScreenPresenter) screen;
                if (!presenter.isPptMode()) {
                    continue;
                }

                presenter.sendPptPage(page);
                break;
            }

            return false;
        }

        return true;
    }

    /**
     * Calls pause() on every module except current, compared by identity; a null current pauses
     * all.
     */
    public void pauseOthers(BaseModule current) {
        Iterator iterator = this.screens.iterator();

        while (iterator.hasNext()) {
            BaseModule screen = (BaseModule) iterator.next();
            if (screen != current) {
                screen.pause();
            }
        }

    }

    /**
     * Calls resume() on every module except current, compared by identity.
     */
    public void stopOthers(BaseModule current) {
        Iterator iterator = this.screens.iterator();

        while (iterator.hasNext()) {
            BaseModule screen = (BaseModule) iterator.next();
            if (screen != current) {
                screen.resume();
            }
        }

    }
}
