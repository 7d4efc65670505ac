/*
 * Plays a stream of audio frames: callers push frames, which are filtered for jitter and backlog
 * before queuing, and one HandlerThread decodes each with the chosen AudioCodec and writes the PCM
 * to a streaming AudioTrack. Calls go configure, then start, with pause and start to suspend and
 * resume, and release at the end; frames arriving outside RUNNING are recycled at once. The queue
 * and the volatile state are shared between caller threads and the decode thread, and payloads
 * return to PayloadPool after decoding or when dropped.
 */
package com.renvivex.easiair.server.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.module.PayloadPool;
import com.renvivex.log.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 音频解码器
 */
public class AudioDecoder {
    private static final String TAG = "AudioMediaCodecDecoder";

    // 最大容忍的延迟程度
    private static final long MAX_JITTER_MS = 250;
    /**
     * Message codes, all handled on the decode thread by the handler built in initHandlerThread.
     */
    private static final int MSG_INIT_DECODER = 1;
    private static final int MSG_RELEASE = 2;
    private static final int MSG_CLEAR_QUEUE = 3;
    private static final int MSG_DECODE = 4;

    /**
     * configure moves IDLE to CONFIGURED, the MSG_INIT_DECODER step to RUNNING, pause to PAUSED,
     * start back to RUNNING, and releaseResources to CONFIGURED.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_CONFIGURED = 2;
    private static final int STATE_RUNNING = 3;
    private static final int STATE_PAUSED = 4;

    /*
     * 丢包控制；最多只保留 40 帧
     * */
    private static final int MAX_QUEUE_SIZE = 40;

     /*
     * 音频播放器
     * */
    private AudioTrack audioTrack;

    private AudioCodec audioCodec;

    /*
     * 待解码数据列表
     * */
    private ConcurrentLinkedQueue<Frame> pendingFrames = new ConcurrentLinkedQueue<>();

    /**
     * Shared output of every decode call, touched only on the decode thread; decoded sizes beyond
     * its 10000 bytes are cut.
     */
    private byte[] pcmBuffer = new byte[10000];

    private HandlerThread decodeThread;

    private Handler handler;

    private ErrorListener errorListener;

    /**
     * With lastMediaTime, the previous frame's reference point for the jitter check; both zero
     * means no frame has been seen yet.
     */
    private long lastArrivalTime;

    private long lastMediaTime;

    private volatile int state = STATE_IDLE;

    private int codecType;

    public void configure(int sampleRate, int channelCount, int codecType) {
        // On failure the state stays IDLE and no handler exists, so later inputAudioData, start
        // and release calls return early.
        if (!initAudioTrack(sampleRate, channelCount)) {
            if (errorListener != null) {
                errorListener.onError(new RuntimeException("AudioMediaCodecDecoder configure failure"));
            }
            return;
        }

        this.codecType = codecType;
        initHandlerThread();

        state = STATE_CONFIGURED;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    protected void notifyError(final RuntimeException e) {
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    public void inputAudioData(Frame frame) {
        // Frames before the decoder exists, while paused or after a failed configure are recycled,
        // never queued.
        if (state != STATE_RUNNING) {
            PayloadPool.recycle(frame);
            return;
        }

        long mediaTime = frame.getTimeStamp();

        long arrivalTime;
        // The first frame seeds both references, so its own differences come out near zero.
        if (lastArrivalTime == 0L && lastMediaTime == 0L) {
            lastArrivalTime = SystemClock.elapsedRealtime();
            lastMediaTime = mediaTime;
        }

        arrivalTime = SystemClock.elapsedRealtime();
        long arrivalDiff = arrivalTime - this.lastArrivalTime;
        long mediaDiff = mediaTime - this.lastMediaTime;

        this.lastArrivalTime = arrivalTime;
        this.lastMediaTime = mediaTime;

        // Drops a frame that arrived late relative to its timestamp spacing, only while older
        // frames still wait; e.g. frames 20 apart in media time but 300 ms apart in arrival give
        // 280 > 250. Timestamps must share elapsedRealtime's millisecond unit for this comparison.
        if ((arrivalDiff - mediaDiff) > MAX_JITTER_MS && !this.pendingFrames.isEmpty()) {
            Logger.d(TAG, "inputAudioData discard " + (arrivalDiff - mediaDiff));
            PayloadPool.recycle(frame);
            return;
        }

        // With more than 40 queued, the 20 oldest are dropped before adding: 41 queued leaves 21,
        // then 22 after the offer.
        if (this.pendingFrames.size() > MAX_QUEUE_SIZE) {
            Logger.d(TAG, "inputAudioData discard from out of buffer");
            int i = 0;
            while (i < MAX_QUEUE_SIZE / 2) {
                Frame dropped = this.pendingFrames.poll();
                if (dropped != null) {
                    PayloadPool.recycle(dropped);
                }
                i++;
            }
        }

        this.pendingFrames.offer(frame);
        // One MSG_DECODE per frame; each message decodes at most one frame, and a message whose
        // frame was dropped takes a later one or finds the queue empty.
        Message msg = Message.obtain();
        msg.what = MSG_DECODE;
        handler.sendMessage(msg);
    }

    private boolean initAudioTrack(int sampleRate, int channelCount) {
        boolean flag = true;
        // A channel count of 1 means mono; every other value is played as stereo 16-bit PCM.
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (RuntimeException e) {
            flag = false;
        }

        return flag;
    }

    private void writeToTrack(byte[] pcm, int size) {
        // In stream mode this write blocks until the track has taken the data, which paces the
        // decode thread.
        audioTrack.write(pcm, 0, size);
    }

    private void initHandlerThread() {
        Logger.d(TAG, "initMediaCodecView");
        this.decodeThread = new HandlerThread(TAG);
        this.decodeThread.start();
        this.handler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_INIT_DECODER:
                            startDecoder(codecType);
                            break;
                        case MSG_RELEASE:
                            releaseResources();
                            break;
                        case MSG_CLEAR_QUEUE:
                            for (Frame queued = pendingFrames.poll(); queued != null; queued = pendingFrames.poll()) {
                                PayloadPool.recycle(queued);
                            }
                            break;
                        case MSG_DECODE: {
                            Frame frame = pendingFrames.poll();
                            if (frame != null) {
                                /*
                                 * 解码
                                 * */
                                int size = audioCodec.decode(frame.getData(), frame.getLength(), pcmBuffer);
                                PayloadPool.recycle(frame);
                                // The frame is already recycled; a result of 0 or less means
                                // nothing to play.
                                if (size <= 0) {
                                    break;
                                }
                                size = Math.min(size, pcmBuffer.length);

                                /*
                                 * 播放
                                 * */
                                writeToTrack(AudioDecoder.this.pcmBuffer, size);
                            }
                        }
                        break;

                    }
                } catch (RuntimeException e) {
                    Logger.e(TAG, "handleMessage ", e);
                    notifyError(e);
                }
            }
        };

        Logger.d(TAG, "initMediaCodecView end");
    }

    public void start() {
        Logger.d(TAG, "start");
        if (state == STATE_CONFIGURED) {
            Logger.d(TAG, "Sending EVENT_START");
            // The decoder is created on the decode thread; state becomes RUNNING only when that
            // message runs, so frames sent before then are recycled.
            handler.sendMessage(handler.obtainMessage(MSG_INIT_DECODER));
        } else if (state == STATE_PAUSED) {
            state = STATE_RUNNING;
        }
    }

    public void startDecoder(int codecType) {
        // Codec types 2 and 39 get an AacDecoder built with that type; every other value gets a
        // PassthroughCodec.
        switch (codecType) {
            // 音频格式处理
            case 2:
            case 39:
                audioCodec = new AacDecoder(codecType);
                break;
            default:
                audioCodec = new PassthroughCodec();
        }
        state = STATE_RUNNING;
        Logger.d(TAG, "start end");
    }

    public void pause() {
        if (state == STATE_RUNNING) {
            state = STATE_PAUSED;
            Logger.d(TAG, "pause");
            // Pending decode messages are removed first, so the queue is drained on the decode
            // thread with nothing else waiting ahead.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessage(handler.obtainMessage(MSG_CLEAR_QUEUE));
        }
    }

    public void release() {
        if (state == STATE_IDLE) {
            return;
        }
        // Pending work is dropped; the release message runs after any message currently being
        // handled.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_RELEASE);
    }


    private void releaseResources() {
        // Quitting first ends the looper once this message returns, so no later message runs,
        // while the cleanup below still completes.
        decodeThread.quit();
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "stop AudioTrack error ", e);
            }
            audioTrack.release();
        }
        if (audioCodec != null) {
            Logger.d(TAG, "releaseAudioDecoder");
            audioCodec.release();
        }
        state = STATE_CONFIGURED;
    }

    public interface ErrorListener {
        void onError(RuntimeException e);
    }

}
