/*
 * Decides whether a device's function request is authorized right away, put to the user in a
 * confirmation dialog, or held back. The choice depends on which mirroring and remote-control
 * sessions are active and how many screens are in use. handleConnect makes that decision for new
 * requests. handleGrantedMessage maps an admin message's function state to a notify, agree, reject
 * or terminate step, and the agree step feeds back into handleConnect under the host name "admin".
 * reportDeviceToAdmin tells the admin connection about a device and one function state, and the
 * single shared instance owns the one confirmation dialog that showControlDialog replaces and
 * dismissTip closes.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.log.Logger;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.airplay.BonjourRequest;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.device.RequestEntry;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.MirroringModule;
import com.renvivex.easiair.server.module.ModuleRegistry;
import com.renvivex.easiair.server.module.RemoteControlModule;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.view.TipDialog;
import com.renvivex.screensharepro.server.R;

import java.util.Collection;
import java.util.List;

public class MasteringHelper {
    private static final String TAG = "MasteringHelper";

    private TipDialog tipDialog;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MasteringHelper instance;

    /**
     * Created lazily on the first call, and later calls return the same instance without locking.
     */
    public static MasteringHelper getInstance(){
        if(instance == null){
            synchronized (MasteringHelper.class){
                if(instance == null){
                    instance = new MasteringHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Checks run in order and the first match wins. Share commands (3 or 4) take the first branch
     * when either mirroring or remote control is present. They reach the no-view branch only when
     * both are absent. Type 11 is accepted directly.
     */
    public void handleConnect(Context context,String ip,RequestEntry requestEntry,String hostName){
        if (isOverViewLimit(requestEntry.getMessage())) {
            Logger.d(TAG, "onNoViewFunctionOverLimit ip: " + ip + ", window: " + hostName);
            // The host name "admin" skips the dialog. agreeFromAdmin passes this name, so a
            // request the admin granted is authorized even while another session is active.
            if ("admin".equals(hostName)) {
                DeviceManager.getInstance().onAgreeAuthorized(ip, requestEntry, hostName);
            } else {
                // Anyone else is asked through the dialog. Its OK button authorizes with host name
                // "tip", and its Cancel button only closes it, leaving the request neither
                // authorized nor rejected.
                showControlDialog(context, ip, requestEntry);
            }
        } else if (isNoViewFunction(requestEntry.getMessage())) {
            Logger.d(TAG, "isNoViewFunction: " + ip);
            DeviceManager.getInstance().onAgreeAuthorized(ip, requestEntry, hostName);
        } else if (isOverWindowLimit()) {
            Logger.d(TAG, "isOverWindowLimit: " + ip);
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 2, ip,
                    requestEntry.getMessage());
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_FUNCTION_STATE_TO_ADMIN), ip, true, (int) requestEntry.getMessage().getCommandType(),
                    4);
        } else {
            Logger.d(TAG, "onAccept: " + ip);
            DeviceManager.getInstance().onAgreeAuthorized(ip, requestEntry, hostName);
        }
    }

    public void rejectRequest(String ip,Message message,String reason){
        DeviceManager.getInstance().onRejectAuthorized(ip,message,reason);
    }

    /**
     * Finishes every module registered under this ip whose type matches, so several matching
     * modules all stop.
     */
    public void stopFunctionByType(String ip,byte type) {
        Collection<BaseModule> modules = ModuleRegistry.getInstance().getModulesBySuffix(ip);
        for (BaseModule module : modules) {
            if (module.getModuleType() == type) {
                module.onFinish(false, true);
            }
        }
    }

    /**
     * Works with no dialog open. Clearing the field makes the next showControlDialog build a new
     * dialog.
     */
    public void dismissTip(){
        if(tipDialog != null && tipDialog.isShowing()){
            tipDialog.dismiss();
        }
        tipDialog = null;
    }

    /**
     * Builds the dialog but does not show it. The system-error window type lets it appear from a
     * non-activity Context such as the application context. hostName here is the name of the
     * session in use, shown in the message, not the requester's name.
     */
    private void showTipDialog(Context context, final String ip, final RequestEntry requestEntry, final String hostName) {
        tipDialog = new TipDialog(context);
        tipDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        tipDialog.setTitle(context.getString(R.string.switching_control_right_title));
        tipDialog.setMessage(context.getString(R.string.switching_control_right_content, hostName));
        tipDialog.setCancelButton(context.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        tipDialog.setOkButton(context.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManager.getInstance().onAgreeAuthorized(ip, requestEntry, "tip");
                tipDialog.dismiss();
            }
        });
    }

    /**
     * Any earlier dialog is closed before the field is replaced, so only one is open from here.
     */
    private void showControlDialog(Context context, final String ip, final RequestEntry requestEntry) {
        dismissTip();
        showTipDialog(context, ip, requestEntry, getActiveWindowName());
        tipDialog.show();
    }

    private boolean isShareCommand(Message message) {
        return message.getCommandType() == 4 || message.getCommandType() == 3;
    }

    /**
     * True for a share command while any mirroring module or remote-control device is active.
     * isBusy checks the same activity without the command test.
     */
    private boolean isOverViewLimit(Message message) {
        return isShareCommand(message)
                && (!ScreenMirroringHelper.getInstance().hasNoMirroringModule()
                || !ConnectionManager.getInstance().hasNoDevices());
    }

    //获取正在使用的窗口名称
    private String getActiveWindowName(){
        String mainId = null;
        List<MirroringModule> mirroringModules = ScreenMirroringHelper.getInstance().getMirroringDevices();
        if(!mirroringModules.isEmpty()){
            mainId = mirroringModules.get(0).getModuleId();
        }
        if(mainId == null){
            List<RemoteControlModule> remoteModules = ConnectionManager.getInstance().getDevices();
            if(!remoteModules.isEmpty()){
                mainId = remoteModules.get(0).getModuleId();
            }
        }
        String windowName = null;
        if(mainId != null){
            DeviceInfo mainDevice = DeviceManager.getInstance().getDevice(mainId);
            if(mainDevice != null){
                windowName = mainDevice.getName();
            }
        }
        if (windowName == null) {
            windowName = "unknown";
        }
        return windowName;
    }

    public boolean isBusy(){
        return !ScreenMirroringHelper.getInstance().hasNoMirroringModule() || !ConnectionManager.getInstance().hasNoDevices();
    }

    /**
     * Only types 5, 6 and 10 can require authorization, and only when their authorize mode is 1.
     * Types 6 and 10 are read as ScreenShareRequest and type 5 as BonjourRequest, so the message
     * must be of that class or the cast throws ClassCastException.
     */
    public boolean requiresAuthorization(Message message){
        boolean result = false;
        if ((message.getCommandType() == 6 || message.getCommandType() == 10)
                && ((ScreenShareRequest) message).getAuthorizeMode() == 1) {
            result = true;
        }else if(message.getCommandType() == 5){
            if(((BonjourRequest)message).getAuthorizeMode() == 1){
                result = true;
            }
        }
        return result;
    }

    public boolean isNoViewFunction(Message message){
        return isShareCommand(message)
                || message.getCommandType() == 11;
    }

    /**
     * Matches exactly four screens.
     */
    public boolean isOverWindowLimit(){
        return ScreenHelper.getInstance().getScreenCount() == 4;
    }

    public void clearConnections(){
        //停止所有mirroring功能
        ScreenMirroringHelper.getInstance().stopOtherDevices();

        //停止其它所有设备
        ConnectionManager.getInstance().disconnectAll();
    }

    /**
     * Only the first function in the message is handled, and its type together with the message
     * identity selects the stored request.
     */
    public void handleGrantedMessage(Message msg){
        BaseGranted grantedMessage = (BaseGranted)msg;
        if (grantedMessage.getFunctions() != null && grantedMessage.getFunctions().length != 0) {
            Function function = grantedMessage.getFunctions()[0];
            // 根据ip和功能类型找到设备
            RequestEntry deviceMessageInfo = DeviceManager.getInstance().getDeviceMessage(grantedMessage.getIdentity(), (byte) function.getType());
            if (deviceMessageInfo == null && function.getState() == 17) {// 找不到设备请求时，向admin上报设备
                MasteringHelper.getInstance().reportDeviceToAdmin(grantedMessage.getIdentity(), function.getType(), 7);
                return;
            } else if (deviceMessageInfo == null && function.getState() != 16) {
                Logger.error(TAG, "onControlFromAdmin deviceMessageInfo is null");
                return;
            }
            // 根据功能请求指令来分发
            switch (function.getState()) {
                case 16: // 授权通过
                    notifyFunctionState(grantedMessage.getIdentity(), function.getType());
                    break;
                case 17: // 请求授权
                    agreeFromAdmin(grantedMessage.getIdentity(), deviceMessageInfo);
                    break;
                case 18: // 拒绝授权
                    rejectFromAdmin(grantedMessage.getIdentity(), deviceMessageInfo);
                    break;
                case 19: // 终止功能
                    terminateFromAdmin(grantedMessage.getIdentity(), deviceMessageInfo);
                    break;
            }
        } else {
            Logger.error(TAG, "onClientControl function is null");
        }
    }

    //admin 强制停止功能
    private void terminateFromAdmin(String ip, RequestEntry deviceMessageInfo) {
        Logger.d(TAG, "onTerminationFromAdmin ip: " + ip + " DeviceMessageInfo: " + deviceMessageInfo);
        // The event carries the stored request's command type along with the ip.
        EventBus.getInstance().post(new Event(ConnectHandler.ACTION_TERMINATION_FROM_ADMIN), ip, deviceMessageInfo.getMessage().getCommandType());
    }

    //admin拒授权
    private void rejectFromAdmin(String ip, RequestEntry deviceMessageInfo) {
        Logger.d(TAG, "onRejectAuthorizedFromAdmin ip: " + ip + " DeviceMessageInfo: " + deviceMessageInfo);
        int unmatch = deviceMessageInfo.getState();
        Message message = deviceMessageInfo.getMessage();

        // The request is rejected with reason "admin" first, and the tip follows only when the
        // stored request's state is 0 or 1.
        MasteringHelper.getInstance().rejectRequest(ip, message, "admin");
        //提示弹窗
        if (unmatch == 1 || unmatch == 0) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 1, ip, message);
        }
    }

    //admin拿到功能权限
    private void agreeFromAdmin(String ip, RequestEntry deviceMessageInfo) {
        Logger.d(TAG, "onAgreeAuthorizedFromAdmin ip: " + ip + " DeviceMessageInfo: " + deviceMessageInfo);
        EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 1, ip, deviceMessageInfo.getMessage());
        // After the tip is posted, the request re-enters handleConnect as "admin". It is then
        // authorized unless four screens are in use and it is neither a share command nor type 11,
        // in which case the window-limit events are posted instead.
        MasteringHelper.getInstance().handleConnect(AppContext.getContext(), ip, deviceMessageInfo, "admin");
    }

    //发送功能类型事件
    private void notifyFunctionState(String ip, int functionType) {
        EventBus.getInstance().post(new Event(ConnectHandler.ACTION_VIEW_CLIENT), ip, (byte) functionType);
    }

    /**
     * An unknown ip is reported as not connected, with no other fields. A known device adds its
     * name, type and protocol version, plus one function entry unless functionType is -1. The
     * report goes to whatever DeviceManager returns as the admin.
     */
    public void reportDeviceToAdmin(String ip, int functionType, int state) {// 上报系统信息及功能使用状态
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice(ip);
        ReportRequest reportRequest = SystemUtil.newMessageOfType(ReportRequest.class,
                (byte) 1, (byte) 114);
        reportRequest.setIdentity(ip);

        Logger.d(TAG, "onIncrementDeviceToAdmin: " + functionType + " ,state: " + state);
        if (deviceInfo == null) {
            reportRequest.setConnected(false);
        } else {
            reportRequest.setConnected(true);
            reportRequest.setName(deviceInfo.getName());
            reportRequest.setType(deviceInfo.getType());
            reportRequest.setProtoVersion(deviceInfo.getProtoVersion());

            if (functionType != -1) {
                reportRequest.setFunctions(buildFunctions(functionType, state));
            }
        }
        ResponseSender.getInstance().send(DeviceManager.getInstance().getAdmin(), reportRequest);
    }

    private Function[] buildFunctions(int type, int state) {
        Function[] functions = new Function[1];
        functions[0] = new Function();
        functions[0].setType(type);
        functions[0].setState(state);
        return functions;
    }

}
