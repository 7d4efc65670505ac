/*
 * Relays TV state changes pushed by the MCU serial service to an AbsTVStateCallback. initService
 * fetches the serial service from IMcuService and registers mServiceCallback only when a callback
 * was supplied, and release unregisters it while the service reference is still set. Each incoming
 * code is posted to a main-looper Handler, where a switch reads the matching Bundle keys and calls
 * one hook of the callback. Codes that the switch does not list are dropped.
 */
package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.ISerialService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.constant.ITVStateConstants;

/**
 * Mailbox for TV state events; it only receives and sends nothing to the service.
 */
public class TVStateBox extends AbstractMailbox {

    private static final String TAG = "TVStateBox";

    /**
     * Null when the box is built without a callback; in that case no listener is registered, so
     * mServiceCallback never dereferences it through this registration.
     */
    private AbsTVStateCallback mCallback;
    private ISerialService mService;
    /**
     * Bound to the main looper so every callback hook runs on the main thread rather than on the
     * thread that delivers onCallback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public TVStateBox(AbsTVStateCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
        try {
            // If registerCallback throws, mService stays assigned even though no listener was
            // added, and the exception is only logged.
            mService = service.getSerialService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    @Override
    protected void clearService() {
        // After this, release skips unregistering, because its guard needs a non-null mService.
        mService = null;
    }

    /**
     * This box keeps no pending requests, so there is nothing to drop here.
     */
    @Override
    protected void onWorkDone() {

    }

    @Override
    protected void release() {
        // Mirrors initService: a listener can only exist if a callback was given and a service was
        // obtained.
        if (mCallback != null && mService != null) {
            try {
                mService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    }

    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onCallback(final int code, final Bundle bundle) {
            // code and bundle are final so the posted Runnable can read them after onCallback has
            // returned; the dispatch below happens later on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case ITVStateConstants.ACTION_OUT_VOICE_SET_VOLUME:
                            // Bundle.getInt returns 0 when the key is absent, so a missing value
                            // reaches the callback as 0; the same holds for every int read below.
                            int voiceValue = bundle.getInt("volume");
                            mCallback.onVoiceVolumeChanged(voiceValue);
                            break;
                        case ITVStateConstants.ACTION_OUT_VOICE_SET_MUTE:
                            // The mute value is read from the "volume" key, the same key the
                            // volume case uses.
                            int voiceMuteValue = bundle.getInt("volume");
                            mCallback.onVoiceVolumeSetMute(voiceMuteValue);
                            break;
                        case ITVStateConstants.ACTION_OUT_VOICE_EQUALIZER_CHANGED:
                            // Two values arrive in one event and are passed together, type first,
                            // so the callback sees which equalizer setting changed and its new
                            // value.
                            int type = bundle.getInt("equalizer_type");
                            int value = bundle.getInt("value");
                            mCallback.onVoiceEqualizerChanged(type, value);
                            break;
                        case ITVStateConstants.ACTION_OUT_VOICE_OUTPUT_CHANGED:
                            int out_put_type = bundle.getInt("output_type");
                            mCallback.onAudioOutputChanged(out_put_type);
                            break;
                        case ITVStateConstants.ACTION_OUT_VOICE_PRESETS_CHANGED:
                            int voicePreset = bundle.getInt("preset_type");
                            mCallback.onVoicePresetChanged(voicePreset);
                            break;

                        case ITVStateConstants.ACTION_OUT_DISPLAY_RATIO_CHANGED:
                            int screen_ratio = bundle.getInt("screen_ratio");
                            mCallback.onDisplayRatioChanged(screen_ratio);
                            break;
                        case ITVStateConstants.ACTION_OUT_SCREEN_DISPLAY_PARAMETER:
                            // The keys are spelled diaplay_category and diaplay_value; a sender
                            // using any other spelling makes both arguments arrive as 0.
                            int diaplay_category = bundle.getInt("diaplay_category");
                            int diaplay_value = bundle.getInt("diaplay_value");
                            mCallback.onDisplayParameterChanged(diaplay_category, diaplay_value);
                            break;
                        case ITVStateConstants.ACTION_OUT_SCREEN_DISPLAY_PICTURE_MODE:
                            int picture_mode = bundle.getInt("picture_mode");
                            mCallback.onDisplaySetPictureMode(picture_mode);
                            break;

                        case ITVStateConstants.ACTION_OUT_SETTING_AUTO_UPDATES:
                            int auto_updates = bundle.getInt("auto_updates");
                            mCallback.onSettingAutoUpdates(auto_updates);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_LANGUAGE:
                            int language = bundle.getInt("language");
                            mCallback.onSettingLanguage(language);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_USER_MENU:
                            int menu = bundle.getInt("menu");
                            mCallback.onSettingUserMenu(menu);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_LED_LOGO:
                            int led_logo = bundle.getInt("led_logo");
                            mCallback.onSettingLedLogo(led_logo);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_RS232:
                            int rs = bundle.getInt("rs232");
                            mCallback.onSettingRS232(rs);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_KEY_LOCK:
                            int key_lock = bundle.getInt("key_lock");
                            mCallback.onSettingKeyLock(key_lock);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_IR_LOCK:
                            int ir_lock = bundle.getInt("ir_lock");
                            mCallback.onSettingIRLock(ir_lock);
                            break;
                        case ITVStateConstants.ACTION_OUT_SETTING_SLEEP_TIME:
                            int sleep_time = bundle.getInt("sleep_time");
                            mCallback.onSettingSleepTime(sleep_time);
                            break;
                        // Codes not listed above are ignored without touching the Bundle or the
                        // callback.
                        default:
                            break;
                    }
                }
            });

        }
    };

    /**
     * Every hook is an empty protected method, so a subclass overrides only the events it needs;
     * arguments are the raw ints from the Bundle with no range checks.
     */
    public static abstract class AbsTVStateCallback {

        //voice
        protected void onVoiceVolumeChanged(int value) {
        }

        protected void onVoiceVolumeSetMute(int volume) {
        }

        protected void onVoiceEqualizerChanged(int type, int value) {
        }

        protected void onAudioOutputChanged(int type) {
        }

        protected void onVoicePresetChanged(int type) {
        }

        //display
        protected void onDisplayRatioChanged(int value) {
        }

        protected void onDisplayParameterChanged(int category, int value) {
        }

        protected void onDisplaySetPictureMode(int value) {
        }

        //setting
        protected void onSettingAutoUpdates(int value) {
        }

        protected void onSettingLanguage(int language) {
        }

        protected void onSettingUserMenu(int menu) {
        }

        protected void onSettingLedLogo(int led_logo) {
        }

        protected void onSettingRS232(int rs232) {
        }

        protected void onSettingKeyLock(int key_lock) {
        }

        protected void onSettingIRLock(int ir_lock) {
        }

        protected void onSettingSleepTime(int sleep_time) {
        }
    }

}
