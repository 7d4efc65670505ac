/*
 * Wraps an Android MediaCodec H.264 encoder that takes frames from an input Surface and does all
 * codec work on one HandlerThread, driven by messages. The Builder sets the source and target
 * sizes and options, then build() posts an init message and blocks for up to 200 ms while
 * configure picks a size and prepares the codec. start() posts a restart that resets and
 * reconfigures the codec, then schedules a codec start 100 ms later that calls onEncoderReady.
 * Codec output events come back as messages on the same thread, where drainOutput copies each
 * buffer into a shared array and passes it to the listener. stop() removes pending work and posts
 * a teardown that releases the codec and surface and quits the thread.
 */
package com.renvivex.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.renvivex.camera.Broadcaster;
import com.renvivex.target.Size;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
import static android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
import static android.media.MediaFormat.KEY_BIT_RATE;
import static android.media.MediaFormat.KEY_COLOR_FORMAT;
import static android.media.MediaFormat.KEY_FRAME_RATE;
import static android.media.MediaFormat.KEY_HEIGHT;
import static android.media.MediaFormat.KEY_I_FRAME_INTERVAL;
import static android.media.MediaFormat.KEY_MIME;
import static android.media.MediaFormat.KEY_WIDTH;

/**
 * 编码器，输入数据来自 Surface，输出为 h264数据
 */
public class VideoEncoder {

    /**
     * Code reported to the listener when the codec's error callback fires; the other error paths
     * pass the literal codes 1, 2, 3, 5 and 6.
     */
    private static final int ERROR_CODE = 4;
    private static final String TAG = "com.example.libscreencamera." + VideoEncoder.class.getSimpleName();
    private static final String MIME_AVC = "video/avc";
    private static final int FRAME_RATE = 60;
    /**
     * The codec reads KEY_I_FRAME_INTERVAL in seconds, so a key frame is requested every 10
     * seconds.
     */
    private static final int I_FRAME_INTERVAL = 10;

    /**
     * The handler thread processes these commands one at a time, in the order they are queued.
     */
    private static final int MSG_INIT_ENCODE = 290;
    private static final int MSG_START_CODEC = 291;
    private static final int MSG_OUTPUT_BUFFER = 292;
    private static final int MSG_STOP = 295;
    private static final int MSG_FLUSH = 296;
    private static final int MSG_RESTART = 297;
    private static final int MSG_SET_PARAMS = 304;

    /**
     * A value of 0 or less turns clamping off. The limit applies to the shorter edge, and square
     * sizes are never clamped.
     */
    private float maxEdge;
    /**
     * Copied into the format on every prepare. Keys set before this map is applied can be
     * overridden; mime, color format, width and height are set after it and cannot.
     */
    private HashMap<String, Integer> extraParams;
    private Size sourceSize;
    private Size targetSize;

    private MediaFormat format;
    private Surface inputSurface;

    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Holds the last codec-config buffer (SPS/PPS). It stays null until the codec emits one.
     */
    private byte[] spsPpsBuffer;
    /**
     * Sized in configure and overwritten by every output buffer, so data handed to onFrame is only
     * valid until the next frame.
     */
    private byte[] frameBuffer;
    /**
     * Set only after prepareEncoder fully succeeds.
     */
    private int width;
    private int height;
    private EncoderListener listener;
    private MediaCodec codec;
    /**
     * Set true when a codec start is handled and false during flush and restart. While it is
     * false, output messages are ignored.
     */
    private boolean running;
    /**
     * Set by markStopped and never cleared. Once set, output draining, flush and restart all
     * become no-ops.
     */
    private boolean stopped;

    /**
     * Output and error events are posted to the handler so that buffer handling runs in order with
     * the other commands on one thread.
     */
    private MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {

        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, final int index,
                                            MediaCodec.BufferInfo info) {
            // arg1 carries the buffer index and obj the BufferInfo; both are consumed in the
            // MSG_OUTPUT_BUFFER case.
            Message message = Message.obtain();
            message.what = MSG_OUTPUT_BUFFER;
            message.arg1 = index;
            message.obj = info;
            handler.sendMessage(message);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Queued output buffers are dropped so the teardown runs next.
            notifyError(ERROR_CODE, "mediaCodec callback onError: " + e);
            handler.removeMessages(MSG_OUTPUT_BUFFER);
            handler.sendEmptyMessage(MSG_STOP);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec,
                                          MediaFormat format) {
        }
    };

    /**
     * Only the Builder calls this constructor. The thread starts right away so that messages can
     * be posted before build() returns.
     */
    private VideoEncoder() {
        handlerThread = new HandlerThread(TAG + System.currentTimeMillis());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // The notifyAll wakes requestInit, which waits on this instance's monitor.
                    case MSG_INIT_ENCODE:
                        configure(msg.arg1, msg.arg2);
                        synchronized (VideoEncoder.this) {
                            VideoEncoder.this.notifyAll();
                        }
                        break;
                    case MSG_OUTPUT_BUFFER:
                        if (msg.arg1 >= 0 && running && !stopped) {
                            VideoEncoder.this.drainOutput(msg.arg1, (MediaCodec.BufferInfo) msg.obj);
                            if (codec != null) {
                                // The buffer goes back to the codec only after the listener has
                                // used frameBuffer. Passing false means the buffer is not
                                // rendered.
                                codec.releaseOutputBuffer(msg.arg1, false);
                            }
                        }
                        break;
                    case MSG_RESTART:
                        restart();
                        break;
                    case MSG_STOP:
                        destroy();
                        break;
                    case MSG_FLUSH:
                        VideoEncoder.this.doFlush();
                        break;
                    case MSG_START_CODEC:
                        // msg.obj holds a listener only when the start was posted by restart, so
                        // onEncoderReady fires after a restart but not after startCodec() or a
                        // flush.
                        VideoEncoder.this.running = true;
                        if (codec != null) {
                            try {
                                codec.start();
                                Broadcaster.notifyListeners(TAG, "encoder start");
                                if (msg.obj != null) {
                                    ((EncoderListener) msg.obj).onEncoderReady();
                                }
                            } catch (IllegalStateException e) {
                                notifyError(1, "MediaCodec start failed: " + e);
                            }
                        }
                        break;
                    case MSG_SET_PARAMS:
                        // Applied only while the codec is running; the Bundle is built by
                        // applySize.
                        if (running) {
                            codec.setParameters((Bundle) msg.obj);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public Size getSourceSize() {
        return sourceSize;
    }

    public void setSource(Size source) {
        this.sourceSize = source;
    }

    private void setTarget(Size target) {
        targetSize = target;
    }

    /**
     * Stored as a float so that clampToMaxEdge divides in floating point.
     */
    public void setMaxEdge(int edge) {
        this.maxEdge = edge;
    }

    public void setExtraParams(HashMap<String, Integer> extraParams) {
        this.extraParams = extraParams;
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    /**
     * Only replaces the target; the codec is reconfigured at the next restart.
     */
    public void setTargetSize(int width, int height) {
        setTarget(new Size(width, height));
    }

    /**
     * Changes the size through codec parameters instead of reconfiguring, using the same
     * fit-and-round rule as configure.
     */
    public void applySize(int width, int height) {
        Size result = computeScaledSize(width, height);
        Bundle bundle = new Bundle();
        bundle.putInt("width", result.width);
        bundle.putInt("height", result.height);
        Message message = handler.obtainMessage(MSG_SET_PARAMS);
        message.obj = bundle;
        handler.sendMessage(message);
    }

    private void initEncode() {
        requestInit(targetSize.width, targetSize.height);
    }

    public void start() {
        waitHandlerReady();
        handler.sendEmptyMessage(MSG_RESTART);
    }

    /**
     * Sleeps a single time for 100 ms if the thread is not alive, and does not check again
     * afterwards.
     */
    private void waitHandlerReady() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void flush() {
        handler.sendEmptyMessage(MSG_FLUSH);
    }

    public void startCodec() {
        Broadcaster.notifyListeners(TAG, "encoder start: " + hashCode());
        handler.sendEmptyMessage(MSG_START_CODEC);
    }

    /**
     * The caller blocks for at most 200 ms. It returns when configure's notifyAll (or
     * markStopped's) arrives, or when the timeout runs out, even if configure is still running.
     */
    private void requestInit(int targetWidth, int targetHeight) {
        Broadcaster.notifyListeners(TAG, "initEncode: " + targetWidth + ", " + targetHeight);
        Message message = handler.obtainMessage(MSG_INIT_ENCODE);
        message.arg1 = targetWidth;
        message.arg2 = targetHeight;
        handler.sendMessage(message);
        synchronized (this) {
            try {
                wait(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries up to three sizes and keeps the first that prepares: a fit of the source into the
     * target, then an integer division of the source, then the source size itself. Each one is
     * clamped first. Example: 1280x720 yields a frameBuffer of 1280*720*1.5 = 1,382,400 bytes.
     */
    private void configure(int targetWidth, int targetHeight) {
        Size result = null;
        if (needsDownscale(targetWidth, targetHeight)) {
            Size scaled = computeScaledSize(targetWidth, targetHeight);
            result = tryPrepare(scaled);
            if (result == null) {
                scaled = computeHalfSize(targetWidth, targetHeight);
                result = tryPrepare(scaled);
            }
        }
        if (result == null) {
            result = tryPrepare(getSourceSize());
        }
        if (result == null) {
            // Reported only when every attempt threw.
            notifyError(6, "mediaCodec configure error");
        } else {
            frameBuffer = new byte[(int) (width * height * 1.5)];
        }
    }

    private boolean needsDownscale(int targetWidth, int targetHeight) {
        // A zero target dimension means "use the source size". Example: a 1280x720 target for a
        // 1920x1080 source needs downscaling.
        return targetWidth != 0 && targetHeight != 0
                && (targetWidth < sourceSize.width || targetHeight < sourceSize.height);
    }

    private Size tryPrepare(Size target) {
        // clampToMaxEdge changes the given Size object in place and returns it.
        Size result = clampToMaxEdge(target);
        try {
            prepareEncoder(result.width, result.height);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * The codec is released before its input surface. Quitting the thread drops any messages still
     * queued, and markStopped then notifies the listener and any waiter.
     */
    private void destroy() {
        releaseCodec();
        if (inputSurface != null) {
            inputSurface.release();
        }
        handler.removeMessages(MSG_OUTPUT_BUFFER);
        handlerThread.quit();
        markStopped();
        Broadcaster.notifyListeners(TAG, "encoder stop: " + hashCode());
    }

    private void doFlush() {
        if (running && !stopped) {
            try {
                // running is cleared first so that outputs queued during the flush are ignored. In
                // callback mode the codec must be started again after a flush, which the delayed
                // MSG_START_CODEC does.
                running = false;
                codec.flush();
                handler.sendEmptyMessageDelayed(MSG_START_CODEC, 100);
            } catch (Exception e) {
                notifyError(2, "flush error: " + e);
            }
        }
    }

    private void restart() {
        if (!stopped) {
            running = false;
            // reset returns the same codec object to the uninitialized state. prepareEncoder
            // creates a new codec only when the field is null, so this object is reconfigured and
            // reused.
            codec.reset();
            configure(targetSize.width, targetSize.height);
            Message message = handler.obtainMessage(MSG_START_CODEC);
            message.obj = listener;
            handler.sendMessageDelayed(message, 100);
        }
    }

    private void prepareEncoder(int targetWidth, int targetHeight) {
        Broadcaster.notifyListeners(this.TAG, "prepareEncoder: " + targetWidth + ", " + targetHeight);
        if (format == null) {
            format = new MediaFormat();
        }
        // About 3 bits per pixel per second. Example: 1280x720 gives 2,764,800 bit/s.
        int bitrate = 3 * targetWidth * targetHeight;
        format.setInteger(KEY_BIT_RATE, bitrate);
        format.setInteger(KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        applyExtraParams();
        format.setString(KEY_MIME, MIME_AVC);
        format.setInteger(KEY_COLOR_FORMAT, COLOR_FormatSurface);
        format.setInteger(KEY_WIDTH, targetWidth);
        format.setInteger(KEY_HEIGHT, targetHeight);
        if (codec == null) {
            try {
                // If creation fails, the method reports code 3, posts a teardown and returns
                // without throwing.
                codec = MediaCodec.createEncoderByType(MIME_AVC);
            } catch (Exception e) {
                notifyError(3, "create mediaCodec fail: " + e);
                handler.sendEmptyMessage(MSG_STOP);
                return;
            }
        }
        // The callback is registered before configure so that the codec runs in asynchronous mode.
        codec.setCallback(codecCallback);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (inputSurface != null) {
            inputSurface.release();
        }
        // An input surface can only be created between configure and start, and the previous one
        // is released just before.
        inputSurface = codec.createInputSurface();
        width = targetWidth;
        height = targetHeight;
    }

    private void applyExtraParams() {
        if (extraParams != null && extraParams.size() > 0) {
            Set<Map.Entry<String, Integer>> entries = extraParams.entrySet();
            for (Map.Entry<String, Integer> entry : entries) {
                format.setInteger(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Scales the source to fit inside the target while keeping its aspect ratio, then rounds each
     * edge down to a multiple of 16. Example: source 1080x2340 and target 720x1280 give a factor
     * of max(1.5, 1.828125) = 1.828125, so 590.77 becomes 590 and then 576, and 1280 stays 1280.
     */
    private Size computeScaledSize(int targetWidth, int targetHeight) {
        float scaleFactor = Math.max((float) sourceSize.width / targetWidth,
                (float) sourceSize.height / targetHeight);
        int scaledWidth = (int) (sourceSize.width / scaleFactor) / 16 * 16;
        int scaledHeight = (int) (sourceSize.height / scaleFactor) / 16 * 16;
        return new Size(scaledWidth, scaledHeight);
    }

    /**
     * Limits the shorter edge to maxEdge and scales the longer edge in proportion, without
     * rounding to 16. Example: 1920x1080 with maxEdge 720 becomes 1280x720.
     */
    private Size clampToMaxEdge(Size size) {
        if (maxEdge > 0 && size.width > size.height && size.height > maxEdge) {
            size.width = (int) (maxEdge / size.height * size.width);
            size.height = (int) maxEdge;
        } else if (maxEdge > 0 && size.height > size.width && size.width > maxEdge) {
            size.height = (int) (maxEdge / size.width * size.height);
            size.width = (int) maxEdge;
        }
        return size;
    }

    private Size computeHalfSize(int targetWidth, int targetHeight) {
        // integer downscale factor: 3 becomes 2, capped at 4
        int factor = Math.max(sourceSize.width / targetWidth,
                sourceSize.height / targetHeight);
        if (factor == 3) {
            factor = 2;
        }
        factor = factor < 4 ? factor : 4;
        return new Size(sourceSize.width / factor, sourceSize.height / factor);
    }

    private void drainOutput(int index, MediaCodec.BufferInfo info) {
        ByteBuffer outputBuffer = codec.getOutputBuffer(index);
        int length = info.size;
        // Copies info.size bytes starting at the buffer's current position.
        outputBuffer.get(frameBuffer, 0, info.size);
        // A config buffer is kept in spsPpsBuffer and is not passed on as a frame.
        if ((info.flags & BUFFER_FLAG_CODEC_CONFIG) != 0) {
            spsPpsBuffer = new byte[length];
            System.arraycopy(frameBuffer, 0, spsPpsBuffer, 0, length);
            info.size = 0;
            Broadcaster.notifyListeners(TAG, "get sps & pps success");
            outputBuffer = null;
        }
        if (outputBuffer != null) {
            if (listener != null) {
                // Each key frame is preceded by a call to onConfig with the stored config data.
                if ((info.flags & BUFFER_FLAG_KEY_FRAME) != 0) {
                    listener.onConfig(spsPpsBuffer, spsPpsBuffer.length);
                }
                listener.onFrame(frameBuffer, length);
            }
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
        }
    }

    public void notifyError(int what, String message) {
        if (listener != null) {
            listener.onEncoderError(what, message);
        }
    }

    /**
     * onStop fires only on the first call, and the notifyAll releases a caller still waiting in
     * requestInit.
     */
    private void markStopped() {
        if (listener != null && !stopped) {
            listener.onStop();
        }
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            stopCodec();
        }
    }

    private void stopCodec() {
        try {
            Broadcaster.notifyListeners(TAG, "tryToStopMediaCodeC");
            // If stop throws, the codec is still released.
            codec.stop();
        } catch (IllegalStateException e) {
            // Reported as code 5.
            notifyError(5, "stop MediaCodec error: " + e);
        } finally {
            codec.release();
            codec = null;
        }
    }

    public void stop() {
        // Pending output, restart and start messages are removed so the teardown is the next
        // command handled.
        handler.removeMessages(MSG_OUTPUT_BUFFER);
        handler.removeMessages(MSG_RESTART);
        handler.removeMessages(MSG_START_CODEC);
        handler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Returns 0x0 before any prepare has succeeded.
     */
    public Size getEncodedSize() {
        return new Size(width, height);
    }

    /**
     * The surface is replaced on every successful prepare and the old one is released, so a
     * surface fetched before a restart becomes invalid.
     */
    public synchronized Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * build() configures the codec using the source and target sizes, so both must be set before
     * it is called.
     */
    public static class Builder {
        private VideoEncoder encoder = new VideoEncoder();

        public Builder withSourceSize(Size sourceSize) {
            encoder.setSource(sourceSize);
            return this;
        }

        public Builder withTargetSize(Size targetSize) {
            encoder.setTarget(targetSize);
            return this;
        }

        public Builder withMaxEdge(int maxEdge) {
            encoder.setMaxEdge(maxEdge);
            return this;
        }

        public Builder withExtraParams(HashMap<String, Integer> extraParams) {
            encoder.setExtraParams(extraParams);
            return this;
        }

        public Builder withListener(EncoderListener listener) {
            encoder.setListener(listener);
            return this;
        }

        public VideoEncoder build() {
            encoder.initEncode();
            return encoder;
        }
    }

    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * onConfig, onFrame, onEncoderReady and onStop are called on the encoder's handler thread, and
     * onEncoderError is called from whichever thread reports the error.
     */
    public interface EncoderListener {

        /**
         * size is always the full length of the stored config array.
         */
        void onConfig(byte[] sps, int size);

        void onFrame(byte[] data, int size);

        void onStop();

        void onEncoderError(int what, String message);

        void onEncoderReady();

    }
}
