/*
 * Static facade that forwards analytics calls to the SDK's AnalyzeAgent and SdkConfig. It also
 * holds two nested sets of string constants, one for event names and one for parameter keys and
 * values. Each method is a single pass-through that keeps no state here, so any required call
 * order belongs to the SDK. The method pairs mirror the SDK's activity and page hooks, and event
 * names from EventKeys are usually sent with ReportParams keys through logEventParams.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;

import com.renvivex.analytics.AnalyzeAgent;
import com.renvivex.analytics.SdkConfig;

import java.util.Map;

public class AnalyticsUtil
{
    /**
     * Hands the Context to AnalyzeAgent.init; nothing here guards against repeated calls, so each
     * call simply repeats the SDK call.
     */
    public static void init(Context context) {
        AnalyzeAgent.init(context);
    }

    /**
     * The id goes through SdkConfig rather than AnalyzeAgent, so it is set as SDK configuration
     * and not attached to any single tracked event.
     */
    public static void setUserId(String userId) {
        SdkConfig.setUserId(userId);
    }

    /**
     * Despite the logEvent prefix this tracks no event: it stores the key and value as a custom
     * object in SdkConfig, apart from the trackEvent calls below.
     */
    public static void logEventValue(String key, Object value) {
        SdkConfig.putCustomObject(key, value);
    }
    /**
     * Forwards to AnalyzeAgent.flush; this class does no buffering of its own.
     */
    public static void flush() {
        AnalyzeAgent.flush();
    }

    /**
     * Activity lifecycle hook, paired with onPause for the same Context.
     */
    public static void onResume(Context context) {
        AnalyzeAgent.onActivityResume(context);
    }

    public static void onPause(Context context) {
        AnalyzeAgent.onActivityPause(context);
    }

    /**
     * Opens a named page span; onPageEnd with the same name closes it.
     */
    public static void onPageStart(String pageName) {
        AnalyzeAgent.onPageStart(pageName);

    }
    /**
     * The end hook maps onto AnalyzeAgent.onPageStop; pass the same name that was given to
     * onPageStart so the two calls line up.
     */
    public static void onPageEnd(String pageName) {
        AnalyzeAgent.onPageStop(pageName);
    }

    /**
     * Tracks a bare event name with no label or parameters, normally an EventKeys constant.
     */
    public static void logEvent(String eventName) {
        AnalyzeAgent.trackEvent(eventName);
    }
    /**
     * The label is passed as the value argument of trackEventWithValue.
     */
    public static void logEventLabel(String eventName, String label) {
        AnalyzeAgent.trackEventWithValue(eventName, label);
    }

    /**
     * Name, label and an arbitrary object go to trackEventWithObject in one call.
     */
    public static void logEventLabelValue(String eventName, String label, Object value) {
        AnalyzeAgent.trackEventWithObject(eventName, label, value);
    }

    /**
     * The map is handed to trackEventWithParams unchanged. For example,
     * EventKeys.SETTINGS_PIN_STATUS could be sent with ReportParams.PIN_SHOW_STATUS mapped to
     * ReportParams.ON.
     */
    public static void logEventParams(String eventName, Map<String, Object> params) {
        AnalyzeAgent.trackEventWithParams(eventName, params);
    }

    /**
     * Parameter keys such as "pin_refresh_frequency", plus the fixed values sent with them such as
     * "on", "off" or "activated". The class extends the SDK's ParamKeys, so the inherited keys can
     * be reached through this name as well. Although it is a non-static inner class, every member
     * is a compile-time constant and is read as AnalyticsUtil.ReportParams.X without an instance.
     */
    public class ReportParams extends com.renvivex.analytics.ReportKeys.ParamKeys {

        public static final String PERMANENT = "permanent";
        public static final String SHOW = "show";
        public static final String MINIMIZE = "minimize";
        public static final String CLOSE = "close";
        public static final String PLATFORM = "platform";
        public static final String PLATFORM_TYPE = "platform_type";
        public static final String OS_BIT = "os_bit";
        public static final String MEM = "mem";
        public static final String SCREEN_SIZE = "screen_size";
        public static final String CLOSE_TYPE = "close_type";
        public static final String AUTHORIZATION_WINDOW = "authorization_window";
        public static final String SWITCH_STATE = "switch_state";
        public static final String PIN_REFRESH_FREQUENCY = "pin_refresh_frequency";
        public static final String PIN_SHOW_STATUS = "pin_show_status";
        public static final String PIN_CLOSE_TYPE = "pin_close_type";
        public static final String PIN_STAY_LOCATION = "pin_stay_location";
        public static final String ACTIVATE_STATE = "activate_state";
        public static final String DEVICES = "devices";
        public static final String TIP = "tip";
        public static final String SCREEN = "screen";
        public static final String ADMIN = "admin";
        public static final String ON = "on";
        public static final String OFF = "off";
        public static final String UNACTIVATED = "unactivated";
        public static final String ACTIVATED = "activated";
        /**
         * Unlike the snake_case keys, this value contains a space: "on trial".
         */
        public static final String ON_TRIAL = "on trial";
        /**
         * Position values; only left, top and right are defined.
         */
        public static final String LEFT = "left";
        public static final String TOP = "top";
        public static final String RIGHT = "right";
        /**
         * Starts with a space so that appending it to a number reads as a unit; for example, 5 +
         * MINUTE gives "5 minute".
         */
        public static final String MINUTE = " minute";
    }
    /**
     * Event names, every one of them prefixed "server_", extending the SDK's EventNames. Each
     * value follows an area-then-action pattern, such as "server_photo_enlarge" or
     * "server_model_confirm_ok", and the order of declaration has no effect.
     */
    public class EventKeys extends com.renvivex.analytics.ReportKeys.EventNames {

        /**
         * Only this constant repeats SERVER_ in its Java name. Its counterpart FILE_AGREE, at the
         * end of the class, does not, although both values begin with "server_file_".
         */
        public static final String SERVER_FILE_REJECT = "server_file_reject";
        public static final String CAMERA_CLOSE = "server_camera_close";
        public static final String CAMERA_AGREE = "server_camera_agree";
        public static final String CAMERA_REJECT = "server_camera_reject";
        public static final String DESKTOP_MIRRORING_CLOSE = "server_desktop_mirroring_close";
        public static final String DESKTOP_MIRRORING_AGREE = "server_desktop_mirroring_agree";
        public static final String DESKTOP_MIRRORING_REJECT = "server_desktop_mirroring_reject";
        public static final String CONTROL_CLOSE = "server_control_close";
        public static final String CONTROL_AGREE = "server_control_agree";
        public static final String CONTROL_REJECT = "server_control_reject";
        public static final String MAIN_WINDOW_CREATE = "server_main_window_create";
        public static final String MAIN_WINDOW_MINIMIZE = "server_main_window_minimize";
        public static final String MAIN_WINDOW_MENU = "server_main_window_menu";
        public static final String MAIN_WINDOW_DEVICES = "server_main_window_devices";
        public static final String MAIN_WINDOW_HELP = "server_main_window_help";
        public static final String MAIN_WINDOW_QR = "server_main_window_qr";
        public static final String MENU_MODEL_SETTINGS = "server_menu_model_settings";
        public static final String MENU_SETTINGS = "server_menu_settings";
        public static final String MENU_ACTIVATION = "server_menu_activation";
        public static final String MENU_ABOUT = "server_menu_about";
        public static final String MODEL_SWITCH = "server_model_switch";
        public static final String MODEL_CONFIRM_CANCEL = "server_model_confirm_cancel";
        public static final String MODEL_CONFIRM_OK = "server_model_confirm_ok";
        public static final String MODEL_BACK = "server_model_back";
        public static final String SETTINGS_AUTO_START_SWITCH = "server_settings_auto_start_switch";
        public static final String SETTINGS_PIN_REFRESH = "server_settings_pin_refresh";
        public static final String MEDIA_VIDEO_PAUSE = "server_media_video_pause";
        public static final String SETTINGS_PIN_MODEL_SWITCH = "server_settings_pin_model_switch";
        public static final String SETTINGS_PIN_MODEL_CONFIRM_OK = "server_settings_pin_model_confirm_ok";
        public static final String SETTINGS_PIN_MODEL_CONFIRM_CANCEL = "server_settings_pin_model_confirm_cancel";
        public static final String SETTINGS_PIN_STATUS = "server_settings_pin_status";
        public static final String SETTINGS_CONFIRM = "server_settings_confirm";
        public static final String ACTIVATION_CANCEL = "server_activation_cancel";
        public static final String ACTIVATION_OK = "server_activation_ok";
        public static final String DEVICES_BACK = "server_devices_back";
        public static final String DEVICES_ADMIN = "server_devices_admin";
        public static final String DEVICES_VIEW = "server_devices_view";
        public static final String QR_BACK = "server_qr_back";
        public static final String PIN_STAY = "server_pin_stay";
        public static final String PIN_SINGLE_CLICK = "server_pin_single_click";
        public static final String PIN_DOUBLE_CLICK = "server_pin_double_click";
        public static final String PIN_CLOSE = "server_pin_close";
        public static final String PIN_STATUS = "server_pin_status";
        public static final String PIN_VIEW_MAIN = "server_pin_view_main";
        public static final String PIN_VIEW_DEVICES = "server_pin_view_devices";
        public static final String ABOUT_OK = "server_about_ok";
        public static final String ABOUT_RETRY = "server_about_retry";
        public static final String ABOUT_INSTALL = "server_about_install";
        public static final String ABOUT_CLOSE = "server_about_close";
        public static final String ABOUT_VERSION = "server_about_version";
        public static final String MEDIA_VIDEO_PLAY = "server_media_video_play";
        public static final String MEDIA_VIDEO_REPLAY = "server_media_video_replay";
        public static final String MEDIA_VIDEO_VOLUME = "server_media_video_volume";
        public static final String MEDIA_VIDEO_PROGRESS = "server_media_video_progress";
        public static final String MEDIA_VIDEO_CLOSE = "server_media_video_close";
        public static final String MEDIA_VIDEO_AGREE = "server_media_video_agree";
        public static final String MEDIA_VIDEO_REJECT = "server_media_video_reject";
        public static final String MEDIA_AUDIO_PAUSE = "server_media_audio_pause";
        public static final String MEDIA_AUDIO_PLAY = "server_media_audio_play";
        public static final String MEDIA_AUDIO_REPLAY = "server_media_audio_replay";
        public static final String MEDIA_AUDIO_VOLUME = "server_media_audio_volume";
        public static final String MEDIA_AUDIO_PROGRESS = "server_media_audio_progress";
        public static final String MEDIA_AUDIO_CLOSE = "server_media_audio_close";
        public static final String MEDIA_AUDIO_AGREE = "server_media_audio_agree";
        public static final String MEDIA_AUDIO_REJECT = "server_media_audio_reject";
        public static final String SCREEN_MIRRORING_CLOSE = "server_screen_mirroring_close";
        public static final String SCREEN_MIRRORING_AGREE = "server_screen_mirroring_agree";
        public static final String SCREEN_MIRRORING_REJECT = "server_screen_mirroring_reject";
        public static final String PHOTO_ENLARGE = "server_photo_enlarge";
        public static final String PHOTO_REDUCE = "server_photo_reduce";
        public static final String PHOTO_SCALE = "server_photo_scale";
        public static final String PHOTO_CLOSE = "server_photo_close";
        public static final String PHOTO_AGREE = "server_photo_agree";
        public static final String PHOTO_REJECT = "server_photo_reject";
        public static final String FILE_AGREE = "server_file_agree";
    }


}
