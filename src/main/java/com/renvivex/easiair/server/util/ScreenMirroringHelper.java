/*
 * Runs screen mirroring to remote devices, each of which is a MirroringModule registered under
 * RemoteDesktopHandler and identified by its ip. A request starts ScreenMirroringActivity with the
 * message and ip as extras, and the activity hands the intent to onHandleMirroringModule. That
 * method adds or reuses a module and launches the screen-capture consent screen. Its result
 * returns through onActivityResult, which builds one shared ScreenCapture and gives it to every
 * registered module. The activity closes only when every module reports that it is mirroring. Once
 * the registry holds no modules, the mirroring service stops and the recorder is released.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.renvivex.resource.CaptureException;
import com.renvivex.capture.ScreenCapture;
import com.renvivex.core.activity.BaseActivity;
import com.renvivex.core.bus.Event;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.activity.ScreenMirroringActivity;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.MirroringModule;
import com.renvivex.easiair.server.module.ModuleRegistry;
import com.renvivex.easiair.server.service.ScreenMirroringService;
import com.renvivex.log.Logger;

import java.util.HashMap;
import java.util.List;

public class ScreenMirroringHelper {
    private static final String TAG = "MirroringHelper";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_IP = "ip";
    private static final String EXTRA_MONOPOLY_WINDOW = "monopoly_window";
    private static final int REQUEST_CODE_PROJECTION = 0x123;
    private static final String EXTRA_KEY_PERMISSION = "key_permission";
    private static final String PERMISSION_VALUE = "cvte|renvivex";
    private static final int FRAME_RATE = 15;
    private static final int I_FRAME_INTERVAL = 10;
    /**
     * 2 × 1024 × 1024 = 2,097,152 bits per second.
     */
    private static final int BITRATE = 2 * 1024 * 1024;
    private static final int MAX_FRAME_HEIGHT = 720;
    private ScreenCapture screenRecorder;
    private MediaProjectionManager projectionManager;

    private ScreenMirroringHelper() {
        this.projectionManager = (MediaProjectionManager) AppContext.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    private static volatile ScreenMirroringHelper instance;

    public static ScreenMirroringHelper getInstance() {
        if (instance == null) {
            synchronized (ScreenMirroringHelper.class) {
                if (instance == null) {
                    instance = new ScreenMirroringHelper();
                }
            }
        }
        return instance;
    }

    /**
     * NEW_TASK is set so that a non-activity Context can start the activity. A null message is
     * allowed and makes onHandleMirroringModule skip straight to the finish check.
     */
    public void startMirroringActivity(Context context, Message message, String ip, boolean monopolyWindow) {
        Intent intent = new Intent(context, ScreenMirroringActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_IP, ip);
        intent.putExtra(EXTRA_MONOPOLY_WINDOW, monopolyWindow);
        context.startActivity(intent);
    }

    /**
     * Monopoly requests stop other devices first. A known ip asks for permission again. An unknown
     * ip is added or refused depending on hasNoMirroringModule.
     */
    public void onHandleMirroringModule(Intent intent, final BaseActivity activity) {
        // A null intent or null message falls through to the error log and finishIfAllReady, so
        // the activity stays open while any module is not yet mirroring.
        if (intent != null) {
            Message message = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
            if (message != null) {
                final String ip = intent.getStringExtra(EXTRA_IP);
                final boolean monopolyWindow = intent.getBooleanExtra(EXTRA_MONOPOLY_WINDOW, false);
                if (monopolyWindow) {
                    startMonopolyMirroring(activity, message, ip);
                } else {
                    // A known ip reuses its module and asks for capture consent again. An unknown
                    // ip is added only when no module exists; otherwise it is refused.
                    MirroringModule module = findMirroringDevice(ip);
                    if (module != null) {
                        requestMirroringPermission(activity, message, module);
                    } else {
                        if (hasNoMirroringModule()) {
                            addMirroringModule(activity, message, ip);
                        } else {
                            refuseAddMirroringModule(activity, message, ip);
                        }
                    }
                }
                return;
            }
        }
        Logger.error(TAG, "ScreenMirroringActivity onHandleMirroringModule not from correct posture");
        finishIfAllReady(activity);
    }

    /**
     * After the module is destroyed, the mirroring service stops and the recorder is released only
     * if the registry then holds no modules.
     */
    public void removeMirroringModule(String ip) {
        Logger.debug(TAG, "Mirroring removeMirroringModule ip:" + ip);
        MirroringModule device = findMirroringDevice(ip);
        if (device != null) {
            device.destroy();
        }
        if (hasNoMirroringModule()) {
            ScreenMirroringService.stopMirroring(AppContext.getContext());
            releaseScreenRecorder();
        }
    }

    /**
     * Restarts the activity with a null message. It takes the no-message path in
     * onHandleMirroringModule and finishes once the remaining modules are all mirroring.
     */
    public void onMirroringStop(BaseActivity activity, String ip) {
        Logger.debug(TAG, "Mirroring onMirroringStop ip:" + ip);
        startMirroringActivity(activity, null, ip, false);
    }

    /**
     * Every registered module gets the same recorder and the raw resultCode, so each one can tell
     * a refusal from a grant. The activity then closes if all of them are mirroring.
     */
    public void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "Mirroring onActivityResult resultCode:" + resultCode);
        if (requestCode == REQUEST_CODE_PROJECTION) {
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            initScreenRecorder(mediaProjection);
            List<MirroringModule> mirroringDevices = getMirroringDevices();
            for (MirroringModule device : mirroringDevices) {
                device.onRecorderReady(resultCode, screenRecorder);
            }
            finishIfAllReady(activity);
        }
    }

    private void initScreenRecorder(MediaProjection mediaProjection) {
        // Any existing recorder is stopped first, so every consent result replaces the single
        // shared recorder. If construction throws CaptureException, screenRecorder stays null, and
        // that null is what the modules receive.
        releaseScreenRecorder();
        HashMap<String, Integer> config = new HashMap<>();
        config.put(MediaFormat.KEY_BIT_RATE, BITRATE);
        config.put(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        config.put(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        config.put(MediaFormat.KEY_LEVEL, 256);
        try {
            screenRecorder = new ScreenCapture(mediaProjection, SystemUtil.getScreenWidth(), SystemUtil.getScreenHeight(), SystemUtil.getScreenWidth(),
                    SystemUtil.getScreenHeight(), MAX_FRAME_HEIGHT, config);
        } catch (CaptureException e) {
            Logger.error(TAG,"initScreenRecorder MediaCodecInitException",e);
        }

    }

    private void releaseScreenRecorder() {
        if (screenRecorder != null) {
            screenRecorder.stop();
            screenRecorder = null;
        }
    }

    private void refuseAddMirroringModule(BaseActivity activity, Message originMessage, String ip) {
        Logger.debug(TAG, "Mirroring refuseAddMirroringModule ip:" + ip);
        // Replies with code -101, carrying the request's sequence so the sender can match the
        // refusal to its request.
        activity.post(new Event(RemoteDesktopHandler.ACTION_DESKTOP_MIRRORING_RESPONSE, ip), originMessage.getSequence(), -101, "", 0);
        finishIfAllReady(activity);
    }

    private void addMirroringModule(BaseActivity activity, Message originMessage, String ip) {
        Logger.debug(TAG, "Mirroring addMirroringModule ip:" + ip);
        // The service is started before the module is created, so the first module always runs
        // with the service active.
        ScreenMirroringService.startMirroring(activity);
        MirroringModule module = createMirroringDevice(activity, ip);
        requestMirroringPermission(activity, originMessage, module);
    }

    private MirroringModule createMirroringDevice(Context context, String ip) {
        return new MirroringModule(context, ip);
    }

    /**
     * The module receives the request message before the consent screen opens, and the consent
     * result comes back to onActivityResult under REQUEST_CODE_PROJECTION.
     */
    private void requestMirroringPermission(BaseActivity activity, Message originMessage, MirroringModule module) {
        Logger.debug(TAG, "Mirroring requestMirroringPermission ip:" + module.getModuleId());
        module.onMessage(originMessage);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        captureIntent.putExtra(EXTRA_KEY_PERMISSION, PERMISSION_VALUE);
        activity.startActivityForResult(captureIntent, REQUEST_CODE_PROJECTION);
    }

    public boolean hasNoMirroringModule() {
        return ModuleRegistry.getInstance().hasNoModule(RemoteDesktopHandler.class);
    }

    /**
     * True when every registered module has this ip, which includes the case of no modules at all.
     * For example, modules with ids A and B and ip A give false.
     */
    public boolean isSingleIp(String ip) {
        List<MirroringModule> mirroringModules = ModuleRegistry.getInstance().getModules(RemoteDesktopHandler.class);
        for (MirroringModule module : mirroringModules) {
            if (!module.getModuleId().equals(ip)) {
                return false;
            }
        }
        return true;
    }

    private MirroringModule findMirroringDevice(String ip) {
        BaseModule module = ModuleRegistry.getInstance().getModule(RemoteDesktopHandler.class, ip);
        if (module != null) {
            return (MirroringModule) module;
        }else {
            return null;
        }
    }

    /**
     * An empty registry counts as ready, so the activity closes when no module remains.
     */
    private boolean allDevicesReady() {
        List<MirroringModule> mirroringDevices = getMirroringDevices();
        for (MirroringModule device : mirroringDevices) {
            if (!device.isMirroring()) {
                return false;
            }
        }
        return true;
    }

    public List<MirroringModule> getMirroringDevices() {
        return ModuleRegistry.getInstance().getModules(RemoteDesktopHandler.class);
    }

    private void finishIfAllReady(BaseActivity activity) {
        if (allDevicesReady()) {
            activity.finish();
        }
    }

    /**
     * stopOtherDevices passes null, so every registered module is finished, including one with the
     * same ip, before a new module is created for this request.
     */
    private void startMonopolyMirroring(BaseActivity activity, Message message, String ip) {
        stopOtherDevices();
        addMirroringModule(activity, message, ip);
    }

    public void stopOtherDevices() {
        stopOtherDevicesExcept(null);
    }

    public void stopOtherDevicesExcept(String ip) {
        List<MirroringModule> devices = ModuleRegistry.getInstance().getModules(RemoteDesktopHandler.class);
        for (MirroringModule module : devices) {
            // With ip null, equals never matches a module id, so all modules are finished.
            if (!module.getModuleId().equals(ip)) {
                module.onFinish(true, false);
            }
        }
    }

}
