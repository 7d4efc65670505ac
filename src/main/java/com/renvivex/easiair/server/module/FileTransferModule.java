/*
 * Downloads a file offered by a connected client over HTTP and reports the outcome back to that
 * client. moduleId serves as the device key, the response target and the host in the URL. A
 * request comes in through onMessage or handleOpenRequest, and startDownload builds the URL and
 * hands it to HttpUtil. The module listens on HttpUtil and matches each callback against
 * requestKey. Success, failure, cancel command 2, client disconnect and manager shutdown all end
 * in destroy, which removes the download listener; the canceled flag makes late callbacks only
 * log.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.net.Uri;

import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.handler.CommandModule;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.FileOpener;
import com.renvivex.easiair.server.util.HttpUtil;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import java.io.File;

public class FileTransferModule extends BaseModule implements Callback2, HttpUtil
        .ResultListener<File> {

    /**
     * Set by cancelTransfer and onFinish; once true, the result and error callbacks only log.
     */
    private boolean canceled;
    private String fileUrl;
    private boolean openAfterDownload;
    private String requestKey;

    public FileTransferModule(Context context, String moduleId) {
        super(CommandModule.class, context, moduleId, (byte) 11);
        // The listener added here is removed again in destroy.
        HttpUtil.addDownloadListener(this);
    }

    @Override
    public void onMessage(Message message) {
        startDownload(((FileUploadRequest) message), false);
    }

    @Override
    public void onCommand(Message message) {
        // Only command id 2 is handled, and it cancels the transfer; other ids are ignored.
        switch (message.getCommandId()) {

            case 2:
                cancelTransfer();
                break;

        }
    }

    @Override
    protected void handleAction(Event action, Object... params) {
        ModuleRegistry.getInstance().notifyListener(CommandModule.class, moduleId, action, params);
    }

    @Override
    protected void registerListener() {
        ModuleRegistry.getInstance().registerModule(CommandModule.class, this);
        subscribeTo(this, ConnectHandler.ACTION_CLIENT_DISCONNECT);
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(CommandModule.class, moduleId);
        unsubscribeTo(ConnectHandler.ACTION_CLIENT_DISCONNECT);
    }

    public void handleOpenRequest(Message message) {
        startDownload(((FileUploadRequest) message), true);
    }

    private void startDownload(FileUploadRequest message, boolean openAfter) {
        // The request sequence is kept in requestSequence and echoed in every response. The openAfter
        // argument only controls the started response. Opening after download depends on the
        // message's open flag.
        this.requestSequence = message.getSequence();
        this.openAfterDownload = message.getOpen() == 1;
        this.fileUrl = buildUrl(message);
        this.requestKey = requestSequence + "-" + fileUrl;
        String fileName = message.getName();
        // Only the last path segment of the supplied name is kept, so "dir/x.txt" is saved as
        // "x.txt". The names "." and ".." are then rejected below.
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        if (this.fileUrl == null) {
            failDownload(-100, "request error");
            Logger.f(tag, "onCommandRequest request error because url is null");
        } else if (".".equals(fileName) || "..".equals(fileName)) {
            failDownload(-100, "request error");
            Logger.f(tag, "onCommandRequest request error because file name is invalid");
        } else {
            if (openAfter) {
                sendStarted();
            }
            HttpUtil.downloadNamed(new Event(requestKey), SystemUtil.getFileDir(), fileName, message.getMd5(), fileUrl);
        }
    }

    /**
     * Serves both failure and success: it removes the device's pending type-11 request, sends a
     * type-101 response with the given result code, then destroys the module.
     */
    private void failDownload(int error, String extra) {
        DeviceManager.getInstance().removeDeviceMessage(moduleId, (byte) 11);
        sendResponse((byte) 101, error, extra);
        destroy();
    }

    private void sendStarted() {
        sendResponse((byte) 103, 1, "");
    }

    /**
     * Every response reuses requestSequence so the client can match it to its request. Type 101
     * carries the result and 103 is sent by sendStarted.
     */
    private void sendResponse(byte type, int errCode, String extra) {
        BaseResponse response = SystemUtil.newMessageOfTypeWithSequence(BaseResponse.class,
                requestSequence, (byte) 11, type);
        response.setResultType(errCode);
        response.setFailReason(extra);
        ResponseSender.getInstance().send(moduleId, response);
    }

    private void cancelTransfer() {
        canceled = true;
        DeviceManager.getInstance().removeDeviceMessage(moduleId, (byte) 11);
        destroy();
    }

    @Override
    public void invoke(Event action, Object... args) {
        if (action.equals(ConnectHandler.ACTION_CLIENT_DISCONNECT)) {
            onDeviceClosed(((String) args[0]));
        }
    }

    private String buildUrl(FileUploadRequest message) {
        // The port is masked with 0xffff, so a negative value becomes its unsigned port; for
        // example, -1 becomes 65535.
        String url = "http://" + moduleId
                + ":" + (message.getPort() & 0xffff)
                + "/" + message.getUri();
        // Uri.encode escapes colons and slashes too, so they are restored to keep the scheme, port
        // and path separators. Any other characters in the URI stay percent-encoded.
        url = Uri.encode(url).replace("%3A", ":").replace("%2F", "/");
        Logger.d(tag, "URL: " + url);
        return url;
    }

    private void onDeviceClosed(String key) {
        // Disconnects of other clients are ignored.
        if (moduleId.equals(key)) {
            destroy();
        }
    }

    @Override
    public void destroy() {
        HttpUtil.removeDownloadListener(this);
        super.destroy();
    }

    @Override
    public void onError(Event event, String errorMsg) {
        if (event.equals(requestKey)) {
            if (canceled) {
                Logger.d(tag, "downLoadFile onReqFailed,request is canceled " +
                        " or closed errorMsg:" + errorMsg);
            } else {
                Logger.d(tag, "downLoadFile onReqFailed errorMsg: " + errorMsg);
                failDownload(-100, errorMsg);
            }
        }
    }

    @Override
    public void onResult(Event event, File result) {
        if (event.equals(requestKey)) {
            if (canceled) {
                Logger.d(tag, "downLoadFile onReqSuccess,but request is canceled " +
                        " or closed , file: " + result);
            } else {
                Logger.d(tag, "downLoadFile onReqSuccess file: " + result);
                // the finished download is reported through the same response path, with result 1
                failDownload(1, "");
                // A failure to open is only logged, because the success response has already been
                // sent by then.
                if (openAfterDownload) {
                    try {
                        FileOpener.open(result);
                        EasiAirService.startWithAction(AppContext.getContext(), EasiAirService.ACTION_HIDE_PANEL);
                    } catch (Exception e) {
                        Logger.f(tag, "onCommandRequest openFile " + fileUrl + " fail", e);
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(Event event, int progress) {
        if (event.equals(requestKey)) {
            Logger.d(tag, "downLoadFile onLoadProgress:" + progress);
        }
    }

    @Override
    public void onFinish(boolean canceled, boolean force) {
        // canceled is set first, so any HttpUtil callback arriving afterwards only logs; the
        // client is then sent -105.
        this.canceled = true;
        failDownload(-105, "closed by manager");
        super.onFinish(canceled, force);
        destroy();
    }
}
