/*
 * Decodes an H.264 stream with MediaCodec in asynchronous mode, rendering output to a Surface
 * built on surfaceTexture. Public calls such as configure, start, stop and release set state and
 * post messages, so codec setup, feeding and teardown run in order on one low-priority
 * HandlerThread. Frames are held back until an SPS and then a PPS arrive; after that dispatchFrame
 * pairs each frame with a free input index, or parks it in frameQueue until onInputBufferAvailable
 * supplies one, and either side posts MSG_FEED_INPUT. A repeating check reports stalled output,
 * and every error reaches the listener and triggers release.
 */
package com.renvivex.easiair.server.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecoder extends MediaCodec.Callback {
    private static final int MSG_CONFIGURE = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RELEASE = 4;
    protected static final int MSG_SET_SURFACE = 5;
    private static final int MSG_FEED_INPUT = 6;
    private static final int MSG_CHECK_TIMEOUT = 7;

    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_RELEASED = 4;

    /**
     * Flag value passed with the first two queued input buffers; see feedInputBuffer.
     */
    private static final int CODEC_CONFIG_FLAG = 2;
    /**
     * Both the period of the stall check and how long output may stay silent before onNoFrame.
     */
    private static final int NO_FRAME_TIMEOUT_MS = 5000;

    /**
     * Static, so codec starts are serialized across all VideoDecoder instances.
     */
    private static final Object CODEC_LOCK = new Object();

    protected String tag = this.getClass().getSimpleName();

    /**
     * Volatile because it is written both by callers (configure, stop) and on the handler thread,
     * and read on caller threads.
     */
    private volatile int state;

    private int width;

    private int height;

    /**
     * Must be set before MSG_CONFIGURE runs, since configureMediaCodec wraps it in the codec's
     * output Surface.
     */
    protected SurfaceTexture surfaceTexture;

    private HandlerThread handlerThread;

    protected Handler handler;

    // 该状态位 true 之前的帧全部丢弃
    private boolean configFed;

    protected MediaFormat format;

    private MediaCodec codec;

    private Surface surface;

    private FileOutputStream dumpStream = null;

    private FrameListener listener;

    // 统计
    private int inputLogCount;

    private long lastInputTime;

    private long lastOutputTime;

    /**
     * Counts buffers queued with CODEC_CONFIG_FLAG; stopMediaCodec resets it.
     */
    private int queuedInputCount;

    /**
     * Frames waiting for an input buffer; set to null on release, after which inputVideoData and
     * dispatchFrame recycle frames instead.
     */
    private BlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<>();

    /**
     * Input buffer indices the codec offered while no frame was waiting.
     */
    private BlockingQueue<Integer> pendingInputBuffers = new LinkedBlockingQueue<>();

    public VideoDecoder() {
        // The handler thread exists from construction, so every public call can post to it.
        initHandler();
    }

    public void configure(int width, int height) {
        Logger.d(tag, "configure width:" + width + ", height:" + height);
        state = STATE_CONFIGURED;
        this.width = width;
        this.height = height;
        // Posted rather than run here, so codec creation happens on the handler thread in order
        // with later messages.
        handler.sendMessage(handler.obtainMessage(MSG_CONFIGURE));
    }

    /**
     * Rejected frames are returned to VideoFramePool instead of being fed.
     */
    public void inputVideoData(Frame frame) {
        // After stop or release, frames go straight back to the pool.
        if (state == STATE_STOPPED || state == STATE_RELEASED || frameQueue == null) {
            VideoFramePool.recycle(frame);
            Logger.e(tag, "inputVideoData return");
            return;
        }

        // 先等到 SPS 与 PPS，之后的帧才送入解码器
        if (!configFed) {
            // Until a PPS arrives, only SPS and PPS frames are dispatched; the PPS sets configFed,
            // after which every frame is.
            if (isSpsFrame(frame)) {
                dispatchFrame(frame);
            }
            if (isPpsFrame(frame)) {
                dispatchFrame(frame);
                configFed = true;
            }
        } else {
            dispatchFrame(frame);
        }
    }

    private boolean isPpsFrame(Frame frame) {
        boolean rv = false;
        // Reads the NAL unit type from the low five bits of the byte after a four-byte start code:
        // 7 is SPS, 8 is PPS; e.g. 0x68 & 0x1f = 8.
        if (hasNalHeader(frame) && (frame.getData()[4] & 0x1f) == 0x08) {
            rv = true;
            Logger.d(tag, "is pps: " + frame.getLength());
        }

        return rv;
    }

    private boolean isSpsFrame(Frame frame) {
        boolean rv = false;
        if (hasNalHeader(frame) && (frame.getData()[4] & 0x1f) == 0x07) {
            rv = true;
            Logger.d(tag, "is sps: " + frame.getLength());
        }

        return rv;
    }

    private boolean hasNalHeader(Frame frame) {
        if (frame == null) {
            return false;
        }
        byte[] data = frame.getData();
        // Index 4 must exist in both the array and the valid length.
        return data != null && data.length > 4 && frame.getLength() > 4;
    }

    /**
     * Synchronized with onInputBufferAvailable on the same monitor, so a frame and a free index
     * are never both left waiting for each other.
     */
    private synchronized void dispatchFrame(Frame frame) {
        if (frameQueue == null) {
            VideoFramePool.recycle(frame);
            return;
        }
        consumeBytes(frame.getData(), frame.getLength());
        // from codec callback
        if (pendingInputBuffers.isEmpty()) {
            frameQueue.offer(frame);
        } else {
            Message msg = Message.obtain();
            msg.what = MSG_FEED_INPUT;
            msg.obj = frame;
            // Oldest free index first; the queue is known to be non-empty under the lock.
            msg.arg1 = pendingInputBuffers.poll();
            handler.sendMessage(msg);
        }
    }

    public void setLogTag(String logTag) {
    }

    private void consumeBytes(byte[] data, int len) {
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void start() {
        Logger.d(tag, "start");
        // Only from CONFIGURED: after stop the state is STOPPED, so configure must run again
        // first.
        if (state == STATE_CONFIGURED) {
            handler.sendMessage(handler.obtainMessage(MSG_START));
        } else {
            Logger.e(tag, "start in illegal state of " + state);
        }
    }

    public void stop() {
        // Reset so a restarted stream must again begin with SPS and PPS; state changes at once so
        // inputVideoData rejects frames before MSG_STOP runs.
        configFed = false;
        state = STATE_STOPPED;
        handler.sendMessage(handler.obtainMessage(MSG_STOP));
    }

    public void release() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_RELEASE));
        }
    }

    public void setSurfaceTexture(SurfaceTexture st) {
        // A previous, different texture is released; passing the same one again keeps it.
        if (surfaceTexture != null && surfaceTexture != st) {
            surfaceTexture.release();
        }

        surfaceTexture = st;
        handler.sendMessage(handler.obtainMessage(MSG_SET_SURFACE));
    }

    protected void onSurfaceReady() {
    }

    private void initHandler() {
        Logger.d(tag, "initHandler");
        handlerThread = new HandlerThread(tag + hashCode());
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        Logger.d(tag, "Looper prepare");
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_CONFIGURE:
                            configureMediaCodec();
                            break;
                        case MSG_START:
                            startCodec();
                            break;
                        case MSG_STOP:
                            stopMediaCodec();
                            break;
                        case MSG_RELEASE:
                            releaseMediaCodec();
                            break;
                        case MSG_SET_SURFACE:
                            onSurfaceReady();
                            break;
                        case MSG_FEED_INPUT:
                            feedInputBuffer(codec, msg.arg1, (Frame) msg.obj);
                            break;
                        case MSG_CHECK_TIMEOUT:
                            checkOutputTimeout();
                            break;
                    }
                } catch (Exception e) {
                    // Any failing step goes to notifyError, which also posts a release.
                    notifyError(e);
                }
            }
        };
        Logger.d(tag, "initHandler end");
    }

    private void startCodec() {
        synchronized (CODEC_LOCK) {
            codec.start();
        }
        state = STATE_STARTED;
        // Starts the self-rescheduling stall check.
        handler.sendMessage(handler.obtainMessage(MSG_CHECK_TIMEOUT));
        Logger.d(tag, "start end");
    }

    private void configureMediaCodec() throws IOException {
        Logger.d(tag, "configureMediaCodec");
        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);

        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // The callback goes in before configure, which is when the codec takes asynchronous mode.
        codec.setCallback(this);
        surface = new Surface(surfaceTexture);
        codec.configure(format, surface, null, 0);
    }

    private void checkOutputTimeout() {
        // Rescheduled first, so the check repeats every 5000 ms, even on early return, until
        // stopMediaCodec removes it.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_TIMEOUT), NO_FRAME_TIMEOUT_MS);

        long now = SystemClock.elapsedRealtime();
        // No report until at least one input and one output have happened.
        if (lastInputTime == 0 || lastOutputTime == 0) {
            Logger.e(tag, "onHandleOutPutNoFrame return");
            return;
        }

        // Reports a stall when output is silent over 5000 ms while input still arrives; e.g. last
        // output at 0, input at 6950, check at 7000 gives 7000 > 5000 and 50 < 100.
        if (now - lastOutputTime > NO_FRAME_TIMEOUT_MS && now - lastInputTime < 100 && listener != null) {
            Logger.e(tag, "onHandleOutPutNoFrame no frame");
            listener.onNoFrame();
        }
    }


    protected void notifySize(int width, int height) {
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }

    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
        // Every error is followed by release().
        release();
    }

    private void clearFrameQueue() {
        for (Frame queued = frameQueue.poll(); queued != null; queued = frameQueue.poll()) {
            VideoFramePool.recycle(queued);
        }
    }

    public void releaseMediaCodec() {
        Logger.d(tag, "releaseMediaCodec");
        if (codec != null) {
            Logger.d(tag, "release MediaCodec");
            codec.release();
            codec = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            Logger.d(tag, "release surface");
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // Under the same lock as dispatchFrame, so a frame arriving during release is recycled
        // rather than queued.
        synchronized (this) {
            if (frameQueue != null) {
                clearFrameQueue();
                frameQueue = null;
            }
        }
        state = STATE_RELEASED;
        // The handler thread stops, so no message posted after this is handled.
        handlerThread.quit();
    }

    private void stopMediaCodec() {
        // After stop the old input indices no longer apply, so pending indices, queued frames and
        // feed messages are discarded and the config counter starts over.
        codec.stop();
        codec.setCallback(null);
        queuedInputCount = 0;
        inputLogCount = 0;
        handler.removeMessages(MSG_CHECK_TIMEOUT);
        handler.removeMessages(MSG_FEED_INPUT);
        clearFrameQueue();
        pendingInputBuffers.clear();
        Logger.d(tag, "frame queue:" + frameQueue.size());
    }

    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
        // With no frame waiting the index is parked for dispatchFrame; otherwise the oldest frame
        // is paired with it on the handler thread.
        if (frameQueue.isEmpty()) {
            pendingInputBuffers.add(index);
            return;
        }

        Message msg = Message.obtain();
        msg.what = MSG_FEED_INPUT;
        msg.obj = frameQueue.poll();
        msg.arg1 = index;
        handler.sendMessage(msg);
    }

    private void feedInputBuffer(MediaCodec codec, int index, Frame frame) {
        // Feeds arriving after stop or release are skipped.
        if (state != STATE_STARTED) {
            Logger.e(tag, "doOnInputBufferAvailable illegal state");
            return;
        }
        try {
            ByteBuffer buffer = codec.getInputBuffer(index);
            if (frame != null) {
                lastInputTime = SystemClock.elapsedRealtime();
                int len = frame.getLength();
                if (inputLogCount < 10) {
                    Logger.info(tag, "onInputBufferAvailable: " + len);
                    inputLogCount++;
                }
                // Frame timestamp times 1000 becomes the presentationTimeUs value, e.g. 40 becomes
                // 40000.
                long ts = frame.getTimeStamp() * 1000L;

                // Data is written from position 0; the offset and length passed to
                // queueInputBuffer, not the position, mark it.
                buffer.rewind();
                buffer.put(frame.getData(), 0, len);
                buffer.rewind();
                // The bytes now live in the codec buffer, so the frame can go back to the pool.
                VideoFramePool.recycle(frame);
                // queuedInputCount goes 0 then 1 as the first two frames carry the flag; from the
                // third on (count 2 > 1) frames are queued plainly.
                if (queuedInputCount > 1) {
                    codec.queueInputBuffer(index, 0, len, ts, 0);
                } else {
                    codec.queueInputBuffer(index, 0, len, ts, CODEC_CONFIG_FLAG);
                    queuedInputCount++;
                }
            } else {
                // Without a frame the index is still returned to the codec, empty.
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            notifyError(e);
        }
    }

    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index,
                                        @NonNull MediaCodec.BufferInfo info) {
        // Feeds the stall check in checkOutputTimeout.
        lastOutputTime = SystemClock.elapsedRealtime();
        try {
            // true renders the buffer to the configured Surface as it is released.
            codec.releaseOutputBuffer(index, true);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    @Override
    public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        notifyError(e);
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        // SurfaceVideoDecoder also forwards this size to its renderer.
        notifySize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /**
     * Callbacks come from the handler thread or the codec's callback thread, not the caller's.
     */
    public interface FrameListener {
        void onNoFrame();

        void onSizeChanged(int w, int h);

        void onError(Exception e);
    }
}
