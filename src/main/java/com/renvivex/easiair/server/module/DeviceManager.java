/*
 * Keeps the server's process-wide list of connected devices and records which one holds the admin
 * role. Devices are added and removed by key. Each device carries pending requests that can be
 * queued, given a new state, removed, or authorized. Changes post
 * MainSession.ACTION_NOTIFY_DEVICE_LIST on the EventBus with the device key, a flag, a command
 * type and a code, so listeners can refresh the device list; -1, -1 is posted when no particular
 * request is involved. Agreeing to an authorization also posts that handler's authorized event for
 * the device. Lookups walk a CopyOnWriteArrayList, so they iterate over a snapshot without
 * locking.
 */
package com.renvivex.easiair.server.module;

import android.os.SystemClock;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.device.RequestEntry;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.handler.CommandModule;
import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.easiair.server.handler.ImageModule;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.handler.ScreenShareSession;
import com.renvivex.easiair.server.handler.VideoModule;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();
    private List<DeviceInfo> devices;
    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * instance.
     */
    private static volatile DeviceManager instance;
    /**
     * Key of the device holding the admin role, or null when none does; setAdmin keeps it in step
     * with the DeviceInfo admin flag.
     */
    private String adminIp;

    private DeviceManager() {
        devices = new CopyOnWriteArrayList<>();
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from each creating one.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * No duplicate check is made, so adding an existing key appends a second entry and getDevice
     * will only ever find the first.
     */
    public void addDevice(String key, int type, String name, byte protoVersion) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setIdentity(key);
        deviceInfo.setType(type);
        deviceInfo.setName(name);
        deviceInfo.setProtoVersion(protoVersion);
        deviceInfo.setLastActiveTime(SystemClock.elapsedRealtime());
        // New devices start at priority 3; onAgreeAuthorized changes it to 1.
        deviceInfo.setPriority(3);
        devices.add(deviceInfo);
        EventBus.getInstance().post(
                new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST),
                key, true, -1, -1);
    }

    /**
     * Returns the removed device, or null for an unknown key, in which case nothing is posted. An
     * admin device first has its role cleared through setAdmin so adminIp does not keep naming a
     * removed key; that call posts its own list event before this one.
     */
    public DeviceInfo removeDevice(String key) {
        DeviceInfo deviceInfo = null;
        DeviceInfo device = getDevice(key);
        if (device != null) {
            if (isAdmin(key)) {
                setAdmin(key, false);
            }
            devices.remove(device);
            deviceInfo = device;
            EventBus.getInstance().post(
                    new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST),
                    key, true, -1, -1);
        }
        return deviceInfo;
    }

    /**
     * Linear search by identity that returns the first match or null.
     */
    public DeviceInfo getDevice(String key) {
        DeviceInfo deviceInfo = null;
        for (DeviceInfo info : devices) {
            if (info.getIdentity().equals(key)) {
                deviceInfo = info;
                break;
            }
        }
        return deviceInfo;
    }

    /**
     * Queues the message with 0 as the second argument of addRequest and posts code 1, whereas
     * addAuthorizedDeviceMessage passes 1 and posts code 2. Both return false and post nothing
     * when the device is unknown.
     */
    public boolean addDeviceMessage(String identity, Message message) {
        Logger.d(TAG, "addDeviceMessage ip:" + identity + ", message:" + message.toString());
        boolean result = false;
        DeviceInfo deviceInfo = getDevice(identity);
        if (deviceInfo != null) {
            deviceInfo.addRequest(message, 0);
            result = true;
            EventBus.getInstance().post(
                    new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST),
                    identity, true, (int) message.getCommandType(), 1);
        }
        return result;
    }

    public boolean addAuthorizedDeviceMessage(String key, Message message) {
        Logger.d(TAG, "addAuthorizedDeviceMessage ip:" + key + ", message:" + message.toString());
        boolean result = false;
        DeviceInfo deviceInfo = getDevice(key);
        if (deviceInfo != null) {
            deviceInfo.addRequest(message, 1);
            result = true;
            EventBus.getInstance().post(
                    new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST),
                    key, true, (int) message.getCommandType(), 2);
        }
        return result;
    }

    public boolean removeDeviceMessage(String key, byte type) {
        Logger.d(TAG, "removeDeviceMessage: " + key);
        boolean result = false;
        DeviceInfo deviceInfo = getDevice(key);
        if (deviceInfo != null) {
            // The event is posted, with code 0, only when DeviceInfo reports that a request of
            // this type was actually removed.
            result = deviceInfo.removeRequest(type);
            if (result) {
                EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST), key, true,
                        (int) type, 0);
            }
        }

        return result;
    }

    /**
     * Only logs if either the device or a request of this type is missing. With updateAdmin, the
     * event carries the type and the state mapped through SystemUtil.mapToCode. Without it, the
     * flag is false and both type and code are -1.
     */
    public void modifyDeviceMessageState(String key, byte type, int state, boolean updateAdmin) {
        Logger.d(TAG, "modifyDeviceMessageState: " + key);
        DeviceInfo deviceInfo = getDevice(key);

        if (deviceInfo == null) {
            Logger.f(TAG, "modifyDeviceMessageState: deviceInfo is null");
            return;
        }

        RequestEntry entry = deviceInfo.findRequest(type);
        if (entry == null) {
            Logger.f(TAG, "modifyDeviceMessageState: deviceMessageInfo is null");
            return;
        }
        deviceInfo.updateRequestState(type, state);

        if (updateAdmin) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST), key, true,
                    (int) type, SystemUtil.mapToCode(state));
        } else {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST),
                    key, false, -1, -1);
        }
    }

    /**
     * Counts only devices that have a pending request; getDeviceCount gives the total.
     */
    public int getOnlineCount() {
        int count = 0;
        for (DeviceInfo device : devices) {
            if (device.hasPendingRequest()) {
                count++;
            }
        }
        return count;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public RequestEntry getDeviceMessage(String identity, byte type) {
        RequestEntry result = null;
        DeviceInfo info = getDevice(identity);
        if (info != null) {
            result = info.findRequest(type);
        }
        return result;
    }

    /**
     * Removes the pending request of the same command type, then sends a rejection with code -102.
     * The rejection is sent even when the device or its request is already gone.
     */
    public void onRejectAuthorized(String key, Message request, String extra) {
        Logger.d(TAG, "onRejectAuthorized: " + request.getSequence());
        removeDeviceMessage(key, request.getCommandType());
        ScreenHelper.getInstance().sendRejection(request, key, -102, extra);
    }

    /**
     * Unknown keys are logged and ignored. Otherwise the device gets priority 1, its activity time
     * is refreshed, the request state is set to 1 and the list event is posted with code 2, before
     * the handler for the command type is told.
     */
    public void onAgreeAuthorized(String key, RequestEntry request, String extra) {
        DeviceInfo deviceInfo = getDevice(key);
        if (deviceInfo == null) {
            Logger.f(TAG, "onAgreeAuthorized deviceInfo is null ");
            return;
        }
        deviceInfo.setPriority(1);
        deviceInfo.setLastActiveTime(SystemClock.elapsedRealtime());
        request.setState(1);

        EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST), key, true,
                (int) request.getMessage().getCommandType(), 2);

        // Each command type maps to the authorized action of one handler. Types 6 and 7 both go to
        // ScreenModule, which receives the type as a parameter to tell them apart. Types without a
        // case get no handler event, though they are still marked authorized above.
        switch (request.getMessage().getCommandType()) {
            case 10:
                sendEvent(key, ScreenShareSession.ACTION_AUTHORIZED);
                break;
            case 7:
                sendEvent(key, ScreenModule.actionAuthorized, (byte) 7);
                AnalyticsUtil.logEventLabelValue("server_camera_agree", "authorization_window",
                        extra);
                break;
            case 3:
                sendEvent(key, ControlledRemoteControlHandler.ACTION_AUTHORIZED);
                AnalyticsUtil.logEventLabelValue("server_control_agree",
                        "authorization_window", extra);
                break;
            case 4:
                sendEvent(key, RemoteDesktopHandler.ACTION_AUTHORIZED);
                AnalyticsUtil.logEventLabelValue("server_desktop_mirroring_agree",
                        "authorization_window", extra);
                break;
            case 8:
                sendEvent(key, VideoModule.ACTION_AUTHORIZED);
                MediaTransformRequest
                        mediaTransRequest = (MediaTransformRequest) request.getMessage();
                if (mediaTransRequest.getType() == 1) {
                    AnalyticsUtil.logEventLabelValue("server_media_video_agree",
                            "authorization_window", extra);
                } else {
                    AnalyticsUtil.logEventLabelValue("server_media_audio_agree",
                            "authorization_window", extra);
                }
                break;
            case 5:
                sendEvent(key, AirplaySession.ACTION_AUTHORIZED);
                AnalyticsUtil.logEventLabelValue("server_screen_mirroring_agree",
                        "authorization_window", extra);
                break;
            case 9:
                sendEvent(key, ImageModule.actionAuthorized);
                AnalyticsUtil.logEventLabelValue("server_photo_agree",
                        "authorization_window", extra);
                break;
            case 11:
                sendEvent(key, CommandModule.actionAuthorized);
                AnalyticsUtil.logEventLabelValue("server_file_agree",
                        "authorization_window", extra);
                break;
            case 6:
                sendEvent(key, ScreenModule.actionAuthorized, (byte) 6);
                AnalyticsUtil.logEventLabelValue("server_screen_mirroring_agree",
                        "authorization_window", extra);
                break;
        }
    }

    /**
     * The device identity goes into the Event together with the action key, and params are passed
     * to the bus as the event arguments.
     */
    private void sendEvent(String identify, String eventKey, Object... params) {
        EventBus.getInstance().post(new Event(eventKey, identify), params);
    }

    public List<DeviceInfo> getSortedDevices() {
        // Sorts a snapshot copy, so the shared list keeps its order; the order comes from
        // DeviceInfo's natural ordering. Because Arrays.asList wraps the array, the result is
        // fixed-size and add or remove on it throws.
        DeviceInfo[] objects = devices.toArray(new DeviceInfo[0]);
        List<DeviceInfo> sortedList = Arrays.asList(objects);
        Collections.sort(sortedList);
        return sortedList;
    }

    public boolean hasAdmin() {
        return adminIp != null;
    }

    public void setAdmin(String key, boolean isAdmin) {
        // Unknown keys are logged and ignored, leaving adminIp unchanged; otherwise the flag and
        // activity time are updated before adminIp.
        DeviceInfo deviceInfo = getDevice(key);
        if (deviceInfo == null) {
            Logger.f(TAG, "setAdmin is null");
            return;
        }
        deviceInfo.setAdmin(isAdmin);
        deviceInfo.setLastActiveTime(SystemClock.elapsedRealtime());
        // Passing false clears adminIp only when the key is the current admin.
        if (isAdmin) {
            this.adminIp = key;
        } else if (key.equals(this.adminIp)) {
            this.adminIp = null;
        }
        EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST),
                key, false, -1, -1);
    }

    public boolean isAdmin(String key) {
        DeviceInfo device = getDevice(key);
        return device != null && device.isAdmin();
    }

    public String getAdmin() {
        return adminIp;
    }

    /**
     * The key must name a registered device, since the result of getDevice is used without a null
     * check.
     */
    public void updateDeviceMode(String key, boolean isMirror) {
        DeviceInfo device = getDevice(key);
        device.setMirroring(isMirror);
        // device types 7 and 2 report command type 5, type 8 reports 10, all others 6
        int commandType;
        if (device.getType() == 7
                || device.getType() == 2) {
            commandType = 5;
        } else if (device.getType() == 8) {
            commandType = 10;
        } else {
            commandType = 6;
        }
        // Code 5 is sent when mirroring turns on and 6 when it turns off. For example, a type-8
        // device switching to mirroring posts command type 10 with code 5.
        int code = isMirror ? 5 : 6;
        EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST), key, true,
                commandType, code);
    }

}
