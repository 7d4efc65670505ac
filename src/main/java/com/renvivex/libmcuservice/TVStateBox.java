package com.renvivex.libmcuservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.ISerialService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;

/**
 * Mailbox for TV state notifications from the serial service. It sends nothing itself and only
 * forwards incoming codes to AbsTVStateCallback.
 */
public class TVStateBox extends AbstractMailbox {

    private static final String TAG = "TVStateBox";

    private AbsTVStateCallback mCallback;
    private ISerialService mService;
    /**
     * Bound to the main looper, so every AbsTVStateCallback method runs on the main thread. The
     * other boxes instead call their callbacks directly from onCallback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public TVStateBox(AbsTVStateCallback callback) {
        mCallback = callback;
    }

    /**
     * The listener is registered only when a callback was given. release() checks the same
     * condition, so register and unregister stay paired.
     */
    @Override
    protected void initService(IMcuService service) {
        try {
            mService = service.getSerialService();
            if (mCallback != null) {
                mService.registerCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            RLog.e(TAG, e);
        }
    }

    /**
     * Once mService is null, release() skips unregistering.
     */
    @Override
    protected void clearService() {
        mService = null;
    }

    @Override
    protected void onWorkDone() {

    }

    @Override
    protected void release() {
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
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Codes fall into three groups: 160-164 voice, 176-178 display and 192-199
                    // settings. Any other code is dropped by the default branch.
                    switch (code) {
                        case 160:
                            // Bundle.getInt returns 0 when the key is absent, so a missing value
                            // reaches the callback as 0 rather than as an error.
                            int voiceValue = bundle.getInt("volume");
                            mCallback.onVoiceVolumeChanged(voiceValue);
                            break;
                        case 161:
                            // The mute value is read from the same "volume" key that case 160
                            // uses.
                            int voiceMuteValue = bundle.getInt("volume");
                            mCallback.onVoiceVolumeSetMute(voiceMuteValue);
                            break;
                        case 162:
                            int type = bundle.getInt("equalizer_type");
                            int value = bundle.getInt("value");
                            mCallback.onVoiceEqualizerChanged(type, value);
                            break;
                        case 163:
                            int out_put_type = bundle.getInt("output_type");
                            mCallback.onAudioOutputChanged(out_put_type);
                            break;
                        case 164:
                            int voicePreset = bundle.getInt("preset_type");
                            mCallback.onVoicePresetChanged(voicePreset);
                            break;

                        case 176:
                            int screen_ratio = bundle.getInt("screen_ratio");
                            mCallback.onDisplayRatioChanged(screen_ratio);
                            break;
                        case 177:
                            // Keys are matched literally and must stay spelled exactly as the
                            // sender writes them. Otherwise getInt silently returns 0.
                            int diaplay_category = bundle.getInt("diaplay_category");
                            int diaplay_value = bundle.getInt("diaplay_value");
                            mCallback.onDisplayParameterChanged(diaplay_category, diaplay_value);
                            break;
                        case 178:
                            int picture_mode = bundle.getInt("picture_mode");
                            mCallback.onDisplaySetPictureMode(picture_mode);
                            break;

                        case 192:
                            int auto_updates = bundle.getInt("auto_updates");
                            mCallback.onSettingAutoUpdates(auto_updates);
                            break;
                        case 193:
                            int language = bundle.getInt("language");
                            mCallback.onSettingLanguage(language);
                            break;
                        case 194:
                            int menu = bundle.getInt("menu");
                            mCallback.onSettingUserMenu(menu);
                            break;
                        case 195:
                            int led_logo = bundle.getInt("led_logo");
                            mCallback.onSettingLedLogo(led_logo);
                            break;
                        case 196:
                            int rs = bundle.getInt("rs232");
                            mCallback.onSettingRS232(rs);
                            break;
                        case 197:
                            int key_lock = bundle.getInt("key_lock");
                            mCallback.onSettingKeyLock(key_lock);
                            break;
                        case 198:
                            int ir_lock = bundle.getInt("ir_lock");
                            mCallback.onSettingIRLock(ir_lock);
                            break;
                        case 199:
                            int sleep_time = bundle.getInt("sleep_time");
                            mCallback.onSettingSleepTime(sleep_time);
                            break;
                        default:
                            break;
                    }
                }
            });

        }
    };

    /**
     * Every hook is an empty default, so a subclass overrides only the events it needs.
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
