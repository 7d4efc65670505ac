/*
 * Handles connection-level traffic between this receiver and its clients, subscribing to a set of
 * bus actions and routing each one in onAction by action name. A raw client command arrives
 * through ACTION_COMMAND and is routed by command id in handleCommand. A connect request is judged
 * in buildConnectResponse and answered; on success the client is registered in DeviceManager and
 * sent the current window count, lock state and activation state. Three fields are shared across
 * calls: the last generated PIN, which connect requests are compared against, and the window count
 * and lock value, which are broadcast when they change and sent to each new client. Hotspot and
 * channel events are passed on unchanged through send2.
 */
package com.renvivex.easiair.server.handler;

import android.os.Build;

import com.renvivex.activatelib.core.LicenseManager;
import com.renvivex.activatelib.core.RegisterManager;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.ActiveState;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.ConnectResponse;
import com.renvivex.easiair.protocol.connect.FullScreenMessage;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.LockState;
import com.renvivex.easiair.protocol.connect.WindowCount;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.ap.ApInfo;
import com.renvivex.easiair.server.ap.ApUtil;
import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.DongleUtil;
import com.renvivex.easiair.server.util.HttpUtil;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.ServiceConfig;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.pinlib.PINManager;
import com.renvivex.screensharepro.server.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectHandler extends BaseSubscriber {
    /**
     * Each action string is the fully qualified class name plus a dot plus a suffix, so equal
     * suffixes in different handlers (ACTION_COMMAND exists in several) still give distinct names
     * on the shared bus.
     */
    private static final String actionPrefix = ConnectHandler.class.getName() + '.';
    public static final String ACTION_COMMAND = actionPrefix + "action_command";
    public static final String ACTION_CONNECT_REQUEST = actionPrefix + "action_connect_request";
    public static final String ACTION_CLIENT_DISCONNECT = actionPrefix + "action_client_disconnect";
    public static final String ACTION_GET_PIN_NUM = actionPrefix + "action_get_pin_num";
    public static final String ACTION_MONOPOLY_WINDOW = actionPrefix + "action_monopoly_window";
    public static final String ACTION_NUMBER_OF_WINDOW = actionPrefix + "action_number_of_window";
    public static final String ACTION_WINDOWS_STATUS = actionPrefix + "action_windows_status";
    public static final String ACTION_GET_NETWORK = actionPrefix + "action_get_network";
    public static final String ACTION_AP_STARTED = actionPrefix + "action_ap_stared";
    public static final String ACTION_AP_STOP = actionPrefix + "action_ap_stop";
    public static final String ACTION_SWITCHING_CHANNEL = actionPrefix + "action_switching_channel";
    public static final String ACTION_GRANTED_CLIENT = actionPrefix + "action_granted_client";
    public static final String ACTION_TERMINATION_FROM_ADMIN = actionPrefix + "action_termination_from_admin";
    public static final String ACTION_VIEW_CLIENT = actionPrefix + "action_view_client";
    public static final String ACTION_MONOPOLY_WINDOW_RESPONSE = actionPrefix + "action_monopoly_window_response";
    /**
     * Set only by handlePinRequest and read by buildConnectResponse for the PIN comparison; each
     * new PIN replaces the previous one.
     */
    private String pinCode;
    /**
     * Last value received with ACTION_NUMBER_OF_WINDOW, 0 until then; sendWindowCount puts it in
     * every WindowCount message, including the one sent to each newly connected client.
     */
    private int windowCount;
    /**
     * Last value received with ACTION_WINDOWS_STATUS, 0 until then; every LockState message
     * carries it.
     */
    private int windowsLocked;

    /**
     * Subscribes to all fifteen action names, including ACTION_CONNECT_REQUEST and
     * ACTION_MONOPOLY_WINDOW, which onAction has no branch for; this class emits those two itself
     * through send2.
     */
    public ConnectHandler(EventBus bus) {
        super(bus, ACTION_COMMAND,
                ACTION_CONNECT_REQUEST,
                ACTION_GET_PIN_NUM,
                ACTION_MONOPOLY_WINDOW,
                ACTION_NUMBER_OF_WINDOW,
                ACTION_WINDOWS_STATUS,
                ACTION_GET_NETWORK,
                ACTION_AP_STARTED,
                ACTION_AP_STOP,
                ACTION_SWITCHING_CHANNEL,
                ACTION_CLIENT_DISCONNECT,
                ACTION_GRANTED_CLIENT,
                ACTION_TERMINATION_FROM_ADMIN,
                ACTION_VIEW_CLIENT,
                ACTION_MONOPOLY_WINDOW_RESPONSE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Arguments are cast without checks, so a poster must pass the exact types in order:
     * ACTION_COMMAND needs a String ip and a Message, ACTION_MONOPOLY_WINDOW_RESPONSE needs ip,
     * Boolean and Integer. A wrong type throws ClassCastException and too few arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onAction(Event event, Object... args) {
        if (null != event && null != event.getAction()) {
            if (event.equals(ACTION_COMMAND)) {
                handleCommand((String) args[0], (Message) args[1]);
            } else if (event.equals(ACTION_CLIENT_DISCONNECT)) {
                disconnectClient(event, (String) args[0], (Boolean) args[1]);
            } else if (event.equals(ACTION_GET_PIN_NUM)) {
                handlePinRequest(event, args);
            } else if (event.equals(ACTION_NUMBER_OF_WINDOW)) {
                updateWindowCount(event, (Integer) args[0]);
            } else if (event.equals(ACTION_WINDOWS_STATUS)) {
                updateWindowsLocked((Integer) args[0]);
            } else if (event.equals(ACTION_GET_NETWORK)) {
                queryNetworkInfo(event);
            } else if (event.equals(ACTION_AP_STARTED)) {
                forwardApStarted(event);
            } else if (event.equals(ACTION_AP_STOP)) {
                forwardApStop(event);
            } else if (event.equals(ACTION_SWITCHING_CHANNEL)) {
                forwardSwitchingChannel(event);
            } else if (event.equals(ACTION_GRANTED_CLIENT)) {
                // The primitive casts unbox a wrapper object, so a null argument here throws
                // NullPointerException.
                sendGranted((String) args[0], (boolean) args[1]);
            } else if (event.equals(ACTION_TERMINATION_FROM_ADMIN)) {
                handleTermination(event, args);
            } else if (event.equals(ACTION_VIEW_CLIENT)) {
                sendStatusMessage((String) args[0], (byte) args[1]);
            } else if (event.equals(ACTION_MONOPOLY_WINDOW_RESPONSE)) {
                sendFullScreen((String) args[0], (boolean) args[1], (int) args[2]);
            }
        }
    }

    /**
     * Copies the sequence from the client's request into the reply, so the answer can be matched
     * to the request that handleFullScreen forwarded.
     */
    private void sendFullScreen(String ip, boolean fullScreen, int sequence) {
        FullScreenMessage message = SystemUtil.newMessageOfTypeWithSequence(FullScreenMessage.class, sequence, (byte) 1,
                (byte) 105);
        message.setFullScreen(fullScreen);
        ResponseSender.getInstance().send(ip, message);
    }

    /**
     * Types 3, 4 and 11 stop the matching function for this client; any other type stops nothing.
     * In every case the event and its original arguments are passed on through send2.
     */
    private void handleTermination(Event event, Object[] args) {
        String ip = (String) args[0];
        byte type = (byte) args[1];
        if (type == 4
                || type == 11
                || type == 3) {
            MasteringHelper.getInstance().stopFunctionByType(ip, type);
            // A type-4 termination also stops type 3, so it ends both functions.
            if (type == 4) {
                MasteringHelper.getInstance().stopFunctionByType(ip, (byte) 3);
            }
        }
        send2(event, args);
    }

    /**
     * Sends a status message when the device holds no message of this type.
     */
    private void sendStatusMessage(String ip, byte type) {
        // Nothing is sent when the device already holds a message of this type, so repeated calls
        // send at most until one is stored.
        if (DeviceManager.getInstance().getDeviceMessage(ip, type) == null) {
            Message message;
            // Types 5 and 10 each get their own message codes; every other type, including ones
            // with no case here, falls back to the type-6 message.
            if (type == 5) {
                message = SystemUtil.newMessageWithBase(1, (byte) 5, (byte) 105);
            } else if (type == 10) {
                message = SystemUtil.newMessageWithBase(1, (byte) 10, (byte) 106);
            } else {
                message = SystemUtil.newMessageWithBase(1, (byte) 6, (byte) 101);
            }
            ResponseSender.getInstance().send(ip, message);
            // The device mode flag is set only on this send path.
            DeviceManager.getInstance().updateDeviceMode(ip, true);
        }
    }

    /**
     * A denial carries only the flag; a grant also carries the full sorted device list from
     * getGrantedDevices.
     */
    private void sendGranted(String ip, boolean granted) {
        GrantedRequest message = SystemUtil.newMessageOfType(GrantedRequest.class, (byte) 1, (byte) 112);
        message.setGranted(granted);

        if (granted) {
            BaseGranted[] baseGranteds = getGrantedDevices();
            message.setDevices(baseGranteds);
        }

        ResponseSender.getInstance().send(ip, message);
    }

    /**
     * Builds an array of the same length and order as DeviceManager's sorted list, one BaseGranted
     * per device; with no devices the array is empty.
     */
    private BaseGranted[] getGrantedDevices() {
        List<DeviceInfo> deviceInfos = DeviceManager.getInstance().getSortedDevices();
        BaseGranted[] baseGranteds = new BaseGranted[deviceInfos.size()];
        for (int i = 0; i < baseGranteds.length; i++) {
            baseGranteds[i] = deviceInfos.get(i).toBaseGranted();
        }
        return baseGranteds;
    }

    /**
     * The withdraw flag triggers ChannelFeatures.dispatchToEvents before removal. The event goes
     * on with ip, device name and flag only when removeDevice returned a device, so an unknown or
     * already removed ip sends nothing on.
     */
    private void disconnectClient(Event event, String ip, boolean withdraw) {
        if (withdraw) {
            ChannelFeatures.dispatchToEvents(ip);
        }
        DeviceInfo info = DeviceManager.getInstance().removeDevice(ip);
        if (info != null) {
            send2(event, ip, info.getName(), withdraw);
        }
    }

    /**
     * Passes the event on through send2 with no arguments; the two hotspot forwarders below do the
     * same.
     */
    private void forwardSwitchingChannel(Event event) {
        send2(event);
    }

    private void forwardApStarted(Event event) {
        send2(event);
    }

    private void forwardApStop(Event event) {
        send2(event);
    }

    /**
     * Reports one network, checked in a fixed order: Wi-Fi, then hotspot, then Ethernet, stopping
     * at the first notifier that sends. Each sends (address as int, name, kind) with kind 1 on the
     * Wi-Fi path, 3 on the hotspot path and 2 on the Ethernet path; when none sends, the event
     * carries 0, an empty name and kind 4.
     */
    private void queryNetworkInfo(Event event) {
        Logger.d(tag, "getNetworkInfo");
        if (notifyWifiStatus(event)) {
            Logger.d(tag, "isWifiEnable");
        } else if (notifyHotspotStatus(event)) {
            Logger.d(tag, "isAPEnable");
        } else if (notifyEthernetStatus(event)) {
            Logger.d(tag, "isEthernetEnable");
        } else {
            Logger.d(tag, "network is null");
            send2(event, 0, "", 4);
        }
    }

    private boolean notifyWifiStatus(Event event) {
        boolean needChange = false;
        int ipAddress = SystemUtil.getWifiIpAddress();
        String ssid = SystemUtil.getWifiSsid();
        // An address of 0 counts as no Wi-Fi link: nothing is sent and false lets the caller try
        // the hotspot.
        if (ipAddress != 0) {
            send2(event, ipAddress, ssid, 1);
            needChange = true;
        }
        return needChange;
    }

    private boolean notifyEthernetStatus(Event event) {
        boolean needChange = false;
        // Reached only after Wi-Fi and hotspot both returned false, so any nonzero local address
        // is reported under the connect_ethernet label; 0 means nothing is sent.
        int ipAddress = SystemUtil.ipStringToInt(SystemUtil.getLocalIp());
        String ssid = AppContext.getContext().getString(R.string.connect_ethernet);
        if (ipAddress != 0) {
            send2(event, ipAddress, ssid, 2);
            needChange = true;
        }
        return needChange;
    }

    private boolean notifyHotspotStatus(Event event) {
        boolean needChange = false;
        // Sends only when selectAp is true and getApInfo returns info; a running hotspot with no
        // info returns false and the caller falls through to Ethernet. Unlike the other notifiers,
        // the address is not checked for 0.
        if (!ApUtil.selectAp()) {
            Logger.d(tag, "hotspot is not running");
        } else {
            ApInfo apInfo = ApUtil.getApInfo();
            if (apInfo != null) {
                Logger.d(tag, "hotspot is running");
                int ipAddress = SystemUtil.ipStringToInt(apInfo.getHostIp());
                String ssid = apInfo.getSsid();
                send2(event, ipAddress, ssid, 3);
                needChange = true;
            }
        }
        return needChange;
    }

    /**
     * Stores the number of windows, forwards it and broadcasts it to all clients.
     */
    private void updateWindowCount(Event event, int windowCount) {
        // The stored value is reused by sendWindowCount for each client that connects later.
        this.windowCount = windowCount;
        send2(event, windowCount);
        sendWindowCount(null);
    }

    /**
     * A null ip broadcasts the current windowCount to all clients; any other ip sends it to that
     * client only.
     */
    private void sendWindowCount(String ip) {
        WindowCount windowCount = SystemUtil.newMessageOfType(WindowCount.class, (byte) 1, (byte) 106);
        windowCount.setNumOfWindows(this.windowCount);
        if (ip == null) {
            ResponseSender.getInstance().broadcast(windowCount);
        } else {
            ResponseSender.getInstance().send(ip, windowCount);
        }
    }

    private void handleCommand(String ip, Message message) {
        // Id 1 is a connect request, 5 a full-screen request, 7 posts actionStartAirplayAlive and
        // 8 posts actionStopAirplayAlive for the ip, 13 clears the client's admin flag, and 15
        // goes to MasteringHelper; other ids are ignored. Id 5 is cast to FullScreenMessage, so
        // another class with that id throws ClassCastException.
        switch (message.getCommandId()) {
            case 1:
                handleConnectRequest(ip, message);
                break;
            case 5:
                handleFullScreen(ip, (FullScreenMessage) message);
                break;
            case 7:
                sendCancelNotice(ip);
                break;
            case 8:
                sendCloseNotice(ip);
                break;
            case 13:
                releaseMonopoly(ip);
                break;
            case 15:
                MasteringHelper.getInstance().handleGrantedMessage(message);
                break;
        }
    }

    private void releaseMonopoly(String ip) {
        DeviceManager.getInstance().setAdmin(ip, false);
    }

    private void sendCloseNotice(String ip) {
        post(new Event(HeartbeatModule.actionStopAirplayAlive), ip);
    }

    private void sendCancelNotice(String ip) {
        post(new Event(HeartbeatModule.actionStartAirplayAlive), ip);
    }

    private void handleFullScreen(String ip, FullScreenMessage message) {
        // Re-emits the request as ACTION_MONOPOLY_WINDOW with ip, full-screen flag and sequence;
        // sendFullScreen takes those same three values when ACTION_MONOPOLY_WINDOW_RESPONSE
        // arrives.
        send2(new Event(ACTION_MONOPOLY_WINDOW), ip, message.getFullScreen(), message.getSequence());
    }

    private void handlePinRequest(Event retEvent, Object... args) {
        // Both arguments must be boxed Integers, passed to PINManager.generateCode as serial and
        // timeout. The new code replaces the stored one, so only it passes the PIN check
        // afterwards, and it is returned on the same event through send2.
        pinCode = generatePin(((int) args[0]), ((int) args[1]));
        send2(retEvent, pinCode);
    }

    private String generatePin(int sn, int timeout) {
        return PINManager.generateCode(sn, timeout);
    }

    /**
     * Posts this device's port, model and UUID as form parameters and returns the pin field of the
     * JSON reply. A null response or unparsable JSON is logged and yields an empty string, and a
     * reply without pin also gives an empty string through optString.
     */
    private String registerServicePin(int port) {
        String ret = "";
        Map<String, String> params = new HashMap<>();
        params.put("service_port", String.valueOf(port));
        params.put("service_name", SystemUtil.getDeviceModel());
        params.put("service_uuid", SystemUtil.getDeviceUuid());
        String response = HttpUtil.post2("http://203.0.113.10:3000/register_service", params);
        if (response == null) {
            Logger.f(tag, "getServerPIN error for response is null");
        } else {
            try {
                JSONObject json = new JSONObject(response);
                ret = json.optString("pin");
            } catch (JSONException e) {
                Logger.f(tag, "getServerPIN error" + e);
            }
        }
        return ret;
    }

    private void handleConnectRequest(String ip, Message message) {
        ConnectRequest connectRequest = (ConnectRequest) message;
        // Casting a null message gives null, which is logged and dropped without any reply.
        if (connectRequest == null) {
            Logger.f(tag, "onConnectResponse ConnectRequest is null");
        } else {
            ConnectResponse response = buildConnectResponse(ip, connectRequest);
            // The response is sent before any registration. Only a result of 1 emits
            // ACTION_CONNECT_REQUEST with the device name, registers the device and pushes window
            // count, lock state and activation state to this client alone; any other result leaves
            // DeviceManager unchanged.
            ResponseSender.getInstance().send(ip, response);
            if (response.getResultType() == 1) {
                Event event = new Event(ACTION_CONNECT_REQUEST);
                send2(event, connectRequest.getDeviceName());
                // Registration comes after the window-limit check in buildConnectResponse, so the
                // count checked there does not include this client.
                DeviceManager.getInstance().addDevice(ip,
                        connectRequest.getDeviceType(),
                        connectRequest.getDeviceName(),
                        message.getVersion());
                sendWindowCount(ip);
                sendLockState(ip);
                sendActivationState(ip);
            }
        }
    }

    /**
     * Picks one result in a fixed order: old protocol gives -104, window limit -101, presenter
     * device -103 or 1 from the dongle check, matching PIN 1 or -107 from handleProjectorConnect,
     * anything else -100. Earlier checks win, so a presenter on a full receiver gets -101 without
     * a dongle check, and presenters never need the PIN. The receiver fields below are filled
     * whatever the result.
     */
    private ConnectResponse buildConnectResponse(String ip, ConnectRequest connectRequest) {
        ConnectResponse response = SystemUtil.newMessageOfTypeWithSequence(ConnectResponse.class,
                connectRequest.getSequence(),
                (byte) 1,
                (byte) 101);

        if (isProtocolTooOld(connectRequest)) {
            rejectOldProtocol(ip, connectRequest, response);
        } else if (isOverWindowLimit()) {
            setResult(response, -101, "out of limit");
        } else if (isPresenterDevice(connectRequest)) {
            checkDongleVersion(connectRequest, response);
        } else if (pinCode.equals(connectRequest.getPinCode())) {
            handleProjectorConnect(ip, connectRequest, response);
        } else {
            setResult(response, -100, "pin code error");
        }

        // Control mode is 1 in mastering mode and 0 otherwise.
        response.setControlMode(ChannelFeatures.isMasteringMode() ? 1 : 0);
        response.setReceiverType(2);
        response.setReceiverName(Build.MODEL);
        response.setReceiverVersion(SystemUtil.getAppVersionName());
        response.setMaxWindowCount(4);
        response.setFunctions(ServiceConfig.SUPPORTED_TYPES);
        return response;
    }

    private void handleProjectorConnect(String ip, ConnectRequest connectRequest, ConnectResponse response) {
        // Only device type 8 with no Wi-Fi address while a hotspot runs is refused with -107,
        // after MainSession is asked to show tip 10 for this client; every other request with a
        // correct PIN succeeds.
        if (connectRequest.getDeviceType() == 8 && SystemUtil.getWifiIpAddress() == 0) {
            if (ApUtil.selectAp()) {
                send2(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 10, ip, connectRequest);
                setResult(response, -107, "");
                return;
            }
        }
        setResult(response, 1, "");

    }

    private boolean isPresenterDevice(ConnectRequest connectRequest) {
        // Device types 5 and 6 count as presenters and skip the PIN check.
        return connectRequest.getDeviceType() == 5
                || connectRequest.getDeviceType() == 6;
    }

    private boolean isProtocolTooOld(ConnectRequest connectRequest) {
        // Applies only in mastering mode, where a request version below 2 is refused; outside
        // mastering mode any version passes.
        return ChannelFeatures.isMasteringMode()
                && connectRequest.getVersion() < 2;
    }

    private void rejectOldProtocol(String ip, ConnectRequest connectRequest, ConnectResponse response) {
        // Sets the two result fields directly, then asks MainSession to show tip 4 with the ip and
        // the request.
        response.setResultType(-104);
        response.setFailReason("protocol version too old");
        send2(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 4, ip, connectRequest);
    }

    private void checkDongleVersion(ConnectRequest connectRequest, ConnectResponse response) {
        // A dongle version that DongleUtil reports as different is refused with -103; otherwise
        // the result is 1.
        if (DongleUtil.isDifferentVersion(AppContext.getContext(), connectRequest.getDeviceVersion())) {
            setResult(response, -103, "Dongle version too old");
        } else {
            setResult(response, 1, "");
        }
    }

    private boolean isOverWindowLimit() {
        // Uses >=, so once MAX_CONNECTIONS devices are registered the next request is refused;
        // with a limit of 3 and three devices connected, a fourth request gets -101.
        return DeviceManager.getInstance().getDeviceCount() >= ServiceConfig.MAX_CONNECTIONS;
    }

    private void setResult(ConnectResponse response, int result, String reason) {
        response.setResultType(result);
        response.setFailReason(reason);
    }

    private void sendActivationState(String ip) {
        int activated;
        // The register_toggle resource picks the licensing source: with 1, auth codes "01" and
        // "04" from RegisterManager count as activated; with 2, only "01" from LicenseManager
        // does; any other value always reports activated. A null auth string compares unequal and
        // gives 0.
        switch (AppContext.getContext().getResources().getInteger(R.integer.register_toggle)) {
            case 1:
                String status = RegisterManager.getInstance().getRegisterInfo().getAuth();
                activated = "01".equals(status) || "04".equals(status) ? 1 : 0;
                break;
            case 2:
                activated = "01".equals(LicenseManager.getInstance().getRegisterInfo().getAuth()) ? 1 : 0;
                break;
            default:
                activated = 1;
        }
        ActiveState activeState = SystemUtil.newMessageOfType(ActiveState.class,
                (byte) 1, (byte) 109);
        activeState.setActivated(activated);
        ResponseSender.getInstance().send(ip, activeState);
    }

    private void updateWindowsLocked(int windowsLocked) {
        // Stores the value and broadcasts it at once; clients that connect later get the stored
        // value from handleConnectRequest.
        this.windowsLocked = windowsLocked;
        sendLockState(null);
    }

    /**
     * Same routing as sendWindowCount: a null ip broadcasts, any other ip sends to that client
     * only.
     */
    private void sendLockState(String ip) {
        LockState lockState = SystemUtil.newMessageOfType(LockState.class, (byte) 1, (byte) 110);
        lockState.setWindowsLocked(windowsLocked);

        if (ip == null) {
            ResponseSender.getInstance().broadcast(lockState);
        } else {
            ResponseSender.getInstance().send(ip, lockState);
        }
    }

}
