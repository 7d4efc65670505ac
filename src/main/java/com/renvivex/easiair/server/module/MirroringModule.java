package com.renvivex.easiair.server.module;

import android.app.Activity;
import android.content.Context;

import com.renvivex.capture.ScreenCapture;
import com.renvivex.core.bus.Event;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.net2.MirroringManager;
import com.renvivex.easiair.server.util.ScreenMirroringHelper;
import com.renvivex.encode.EncoderCallback;
import com.renvivex.log.Logger;

/**
 * Remote desktop for one sender (type 4): once screen capture is granted, the encoded screen goes
 * to the MirroringManager port, which is reported to the sender (4/101). A stop from the sender
 * (4/3) or from the TV ends it with 4/103. Registered under RemoteDesktopHandler.
 */
public class MirroringModule extends BaseModule implements EncoderCallback {

    private Message request;
    private ScreenCapture capture;
    private volatile boolean mirroring;
    private long startTime;

    /** Sends the start response once the video server has a port. */
    private final StatusListener portListener = new StatusListener() {
        @Override
        public void onStateChanged(int port) {
            MirroringManager.getInstance().removeStatusListener(this);
            sendResponse(1, "", port);
        }
    };

    public MirroringModule(Context context, String ip) {
        super(RemoteDesktopHandler.class, context, ip, (byte) 4);
    }

    @Override
    public void onMessage(Message message) {
        request = message;
    }

    /**
     * Called for every module with the same shared capture; a refused dialog (or no capture)
     * answers -100 and removes the module.
     */
    public void onRecorderReady(int resultCode, ScreenCapture screenCapture) {
        Logger.d(tag, "onRecorderReady resultCode:" + resultCode);
        if (resultCode == Activity.RESULT_OK && screenCapture != null) {
            capture = screenCapture;
            startTime = System.currentTimeMillis();
            capture.setListener(this);
            mirroring = true;
            MirroringManager.getInstance().startCapture(capture);
            int port = MirroringManager.getInstance().getPort();
            if (port == 0) {
                MirroringManager.getInstance().addStatusListener(portListener);
            } else {
                sendResponse(1, "", port);
            }
        } else {
            sendResponse(-100, "capture refused", 0);
            ScreenMirroringHelper.getInstance().removeMirroringModule(moduleId);
        }
    }

    public boolean isMirroring() {
        return mirroring;
    }

    private void sendResponse(int result, String reason, int port) {
        dispatchAction(createAction(RemoteDesktopHandler.ACTION_DESKTOP_MIRRORING_RESPONSE),
                request.getSequence(), result, reason, port);
    }

    @Override
    public void onCommand(Message message) {
        if (message.getCommandId() == 3) {
            onFinish(false, false);
        }
    }

    /**
     * Tells the sender (4/103, type 2 when the TV ended it) and removes the module; the last one
     * stops the service and the capture.
     */
    @Override
    public void onFinish(boolean fromServer, boolean animation) {
        Logger.d(tag, "onFinish fromServer:" + fromServer);
        dispatchAction(createAction(RemoteDesktopHandler.ACTION_CLOSE_DESKTOP_MIRRORING), fromServer);
        DeviceManager.getInstance().removeDeviceMessage(moduleId, moduleType);
        ScreenMirroringHelper.getInstance().removeMirroringModule(moduleId);
    }

    @Override
    public void destroy() {
        mirroring = false;
        MirroringManager.getInstance().removeStatusListener(portListener);
        MirroringManager.getInstance().closeChannels(moduleId);
        super.destroy();
    }

    /** SPS/PPS and frames alike go out as one frame each. */
    @Override
    public void onOutput(byte[] output, int size) {
        send(output, size);
    }

    @Override
    public void onConfig(byte[] config, int size) {
        send(config, size);
    }

    private void send(byte[] data, int size) {
        if (mirroring) {
            MirroringManager.getInstance().send(data, size, (int) (System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public void onError(int errCode, String reason) {
        Logger.e(tag, "capture error " + errCode + ": " + reason);
        if (mirroring) {
            onFinish(true, false);
        }
    }

    @Override
    protected void handleAction(Event action, Object... args) {
        ModuleRegistry.getInstance().notifyListener(RemoteDesktopHandler.class, moduleId, action, args);
    }

    @Override
    protected void registerListener() {
        ModuleRegistry.getInstance().registerModule(RemoteDesktopHandler.class, this);
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(RemoteDesktopHandler.class, moduleId);
    }
}
