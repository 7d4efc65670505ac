/*
 * Bridges a media-receiver library's per-client service factory to app modules keyed by client IP.
 * createService blocks the calling thread: it stores a lock for the ip, posts
 * ACTION_CREATE_AIRPLAY_SERVICE on the EventBus, and waits until releaseWaiter(ip) is called. If
 * markOutOfWindow(ip) ran before the release, it returns null. Otherwise it returns an adaptor
 * whose mirror, audio and video callbacks look up the AirPlayModule registered for that ip on
 * every call and forward to it, copying media buffers into pooled Frame objects. destroyService
 * asks the module to close and posts a status event.
 */
package com.renvivex.easiair.server;

import com.evrebex.tv.airplay.AirtunesDataFormat;
import com.evrebex.tv.airplay.beans.MirrorConfig;
import com.evrebex.tv.airplay.services.IAirPlayAirtunesService;
import com.evrebex.tv.airplay.services.IAirPlayMirrorService;
import com.evrebex.tv.airplay.services.IAirPlayService;
import com.evrebex.tv.airplay.services.IAirPlayServiceFactory;
import com.evrebex.tv.airplay.services.IAirPlayVideoService;
import com.evrebex.tv.airplay.utils.AirPlayServiceAdaptor;
import com.evrebex.tv.airplay.utils.MirrorConfigBuilder;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.module.AirPlayModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.PayloadPool;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.log.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lazily created singleton; all of its per-client state sits in the three thread-safe
 * collections below, which library threads and event handlers share.
 */
public class AirPlayServiceFactoryImpl implements IAirPlayServiceFactory {
    private static final String TAG = "AirPlayServiceFactory";
    /**
     * volatile is what lets the double-checked test in getInstance see a fully constructed
     * instance from another thread.
     */
    private static volatile AirPlayServiceFactoryImpl sInstance;

    /**
     * This map is read on every callback rather than captured once, so a module may register after
     * createService returns; calls for an ip with no module are dropped or return defaults.
     */
    private ConcurrentHashMap<String, AirPlayModule> serviceCallbacks = new ConcurrentHashMap<>();
    /**
     * Holds one monitor per ip whose createService call is still waiting; releaseWaiter removes
     * the entry as it wakes the waiter.
     */
    private ConcurrentHashMap<String, Object> pendingLocks = new ConcurrentHashMap<>();
    /**
     * Each entry vetoes the next creation for that ip and is consumed there; List.remove drops
     * only one occurrence, so marking the same ip twice also vetoes a later creation.
     */
    private List<String> outOfWindowSessions = Collections.synchronizedList(new ArrayList<String>());

    private AirPlayServiceFactoryImpl(){

    }

    /**
     * This must run before releaseWaiter for the same ip, because createService checks the list
     * only after it wakes.
     */
    public void markOutOfWindow(String ip){
        outOfWindowSessions.add(ip);
    }

    /**
     * This needs a pending createService for the ip, since it synchronizes on the stored lock
     * object.
     */
    public void releaseWaiter(String ip){
        Logger.debug(TAG, "releaseLocked: " + ip);
        Object lock = pendingLocks.get(ip);
        synchronized (lock){
            Logger.debug(TAG, "releaseLocked: " + ip);
            // notifyAll is called while holding the monitor, as Java requires; the waiter resumes
            // only after this block exits.
            pendingLocks.remove(ip).notifyAll();
        }
    }

    /**
     * Double-checked locking takes the class lock only while the instance is still null.
     */
    public static AirPlayServiceFactoryImpl getInstance(){
        if(sInstance == null){
            synchronized (AirPlayServiceFactoryImpl.class){
                if(sInstance == null){
                    sInstance = new AirPlayServiceFactoryImpl();
                }
            }
        }

        return sInstance;
    }


    /**
     * A later registration for the same ip replaces the earlier module.
     */
    public void registerCallback(String ip, AirPlayModule module){
        serviceCallbacks.put(ip, module);
    }

    public void unregisterCallback(String ip){
        serviceCallbacks.remove(ip);
    }


    /**
     * Called by the library for each connecting client; the calling thread stays blocked until an
     * event handler calls releaseWaiter(ip).
     */
    @Override
    public IAirPlayService createService(final String ip) {
        Logger.debug(TAG, "createService: "+ip);
        final Object lock = new Object();
        // The lock is stored before the event is posted, so a handler that reacts immediately can
        // find it through releaseWaiter.
        pendingLocks.put(ip, lock);
        // Holding the monitor across post and wait means a releaseWaiter call on another thread
        // blocks until wait() releases the monitor, so its notify cannot slip in before the wait.
        synchronized (lock){
            EventBus.getInstance().post(new Event(AirplaySession.ACTION_CREATE_AIRPLAY_SERVICE, ip), ip);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // This consumes one mark. For example, markOutOfWindow(A) followed by releaseWaiter(A)
        // makes this call return null and clears A's entry.
        if(outOfWindowSessions.contains(ip)){
            Logger.debug(TAG, "createService isOutOfWindow: " + ip);
            outOfWindowSessions.remove(ip);
            return null;
        }else {
            // Each anonymous service below captures ip, so its callbacks reach only that client's
            // module.
            AirPlayServiceAdaptor airPlayService = new AirPlayServiceAdaptor();
            //mirror
            airPlayService.setMirrorService(new IAirPlayMirrorService() {

                @Override
                public MirrorConfig getMirrorConfig(String ip) {
                    return new MirrorConfigBuilder()
                            .setRotation(false)
                            .setOverScanned(false)
                            .setRefreshRate((byte) 30)
                            .setVideoWidth(1920)
                            .setVideoHeight(1080)
                            .setVolume(0.5f)
                            .build();

                }

                @Override
                public void setupMirrorService() {
                    Logger.debug(TAG, "setupMirrorService: " + ip);
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.setupMirrorService();
                    }
                }

                @Override
                public void teardownMirrorService() {
                    Logger.debug(TAG, "teardownMirrorService: "+ip);
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.teardownMirrorService();
                    }
                }

                @Override
                public void updateAspectRatio(int width, int height) {
                    Logger.debug(TAG, "updateAspectRatio ip: " + ip + "width: " + width + " height: " + height);
                }

                @Override
                public void handleCodec(ByteBuffer sps, ByteBuffer pps) {
                    Logger.debug(TAG, "handleCodec");
                    handleMirrorPacket(sps, 0);
                    handleMirrorPacket(pps, 0);
                }

                @Override
                public void handleMirrorPacket(ByteBuffer frame, long pts) {
                    if(frame == null){
                        Logger.debug(TAG, "handleMirrorPacket: buffer is null");
                        return;
                    }
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        // The pooled frame passes to the module through onVideoReceive; nothing in
                        // this method returns it to the pool.
                        Frame payload = VideoFramePool.obtain();
                        int len = frame.remaining();

                        payload.setLength(len);
                        payload.setTimeStamp(0);
                        byte[] data = payload.getData();
                        // Clamps to the pooled buffer's capacity: a 1500-byte packet with a
                        // 1000-byte buffer copies 1000 bytes and records length 1000.
                        if (len > data.length) {
                            len = data.length;
                            payload.setLength(len);
                        }
                        // get advances the ByteBuffer's position by len; when the packet was
                        // clamped, the excess bytes stay unread.
                        frame.get(data,0,len);
                        module.onVideoReceive(payload);
                    }

                }
            });

            //audio
            airPlayService.setAirtunesService(new IAirPlayAirtunesService() {
                @Override
                public void setupAirtunesService(AirtunesDataFormat airtunesDataFormat) {
                    Logger.debug(TAG, "setupAirtunesService: "+ ip);
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.setupAirtunesService(airtunesDataFormat);
                    }
                }

                @Override
                public void tearDownAirtunesService() {
                    Logger.debug(TAG, "teardownAirtunesService");
                }

                @Override
                public void handleAirtunesPacket(ByteBuffer frame, long pts) {
                    if(frame == null){
                        Logger.debug(TAG, "handleAirtunesPacket: frame is null");
                        return;
                    }
                    int remaining = frame.remaining();
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null && remaining > 10){
                        Frame payload = PayloadPool.obtain();
                        payload.setLength(remaining);
                        // The cast keeps only the low 32 bits of pts.
                        payload.setTimeStamp((int)pts);
                        byte[] data = payload.getData();
                        int len = remaining;
                        if (len > data.length) {
                            len = data.length;
                            payload.setLength(len);
                        }
                        frame.get(data,0,len);
                        module.onAudioReceive(payload);
                    }
                }

                // Volume, progress, cover art and metadata from the sender are accepted and
                // ignored.
                @Override
                public void setVolume(float volume) {

                }

                @Override
                public void setProgress(int duration, int position) {

                }

                @Override
                public void setCoverArt(ByteBuffer data) {

                }

                @Override
                public void setMetaData(String displayName, String albumName, String artistName) {

                }
            });

            //video
            airPlayService.setVideoService(new IAirPlayVideoService() {
                @Override
                public boolean openVideo(String url, float position) {
                    Logger.debug(TAG, "openVideo: " + url);
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.openVideo(url,position);
                    }
                    return true;
                }

                @Override
                public void closeVideo() {
                    Logger.debug(TAG, "closeVideo");
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.closeVideo();
                    }
                }

                @Override
                public int getVideoPlayerPosition() {
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        return module.getPosition();
                    }
                    return 0;
                }

                @Override
                public int getVideoPlayerDuration() {
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        return module.getDuration();
                    }
                    return 0;
                }

                @Override
                public int getVideoPlayerCachePercentage() {
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        return module.getBufferPercentage();
                    }
                    return 0;
                }

                @Override
                public int getVideoPlayerStatus() {
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        return module.getVideoState();
                    }
                    return 4;
                }

                @Override
                public void setVideoPlayerStatus(int status) {
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.setVideoStatus(status);
                    }
                }

                @Override
                public void videoPlayerSeekTo(int position) {
                    AirPlayModule module = serviceCallbacks.get(ip);
                    if(module != null){
                        module.seekTo(position);
                    }
                }
            });

            return airPlayService;
        }


    }

    /**
     * requestClose reaches the module only if one is registered, but the device message removal
     * and the status post always run; the serviceCallbacks entry stays until unregisterCallback.
     */
    @Override
    public void destroyService(String ip) {
        Logger.debug(TAG, "destroyService: " + ip);
        AirPlayModule module = serviceCallbacks.get(ip);
        if(module != null){
            module.requestClose();
        }
        DeviceManager.getInstance().removeDeviceMessage(ip, (byte) 5);
        EventBus.getInstance().post(new Event(AirplaySession.ACTION_AIRPLAY_STATUS_RESPONSE, ip), 2, 1);
    }
}
