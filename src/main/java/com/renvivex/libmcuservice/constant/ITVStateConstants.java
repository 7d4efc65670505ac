/*
 * Lists the opcodes the OPS side sends to set TV sound, picture and general settings, the bundle
 * keys for their values, and the allowed values for each setting. Opcodes are grouped in blocks of
 * sixteen: sound starts at 160 (0xA0), picture at 176 (0xB0) and general settings at 192 (0xC0),
 * so the high nibble names the category. The on/off settings don't share one polarity, so each
 * value set has to be read as declared.
 */
package com.renvivex.libmcuservice.constant;

public interface ITVStateConstants {

    /**
     * OPS设置TV的状态
     * ****************************************/

    /**
     * 声音设置
     */
    int ACTION_OUT_VOICE_SET_VOLUME = 160;
    int ACTION_OUT_VOICE_SET_MUTE = 161;
    int ACTION_OUT_VOICE_EQUALIZER_CHANGED = 162;
    int ACTION_OUT_VOICE_OUTPUT_CHANGED = 163;
    int ACTION_OUT_VOICE_PRESETS_CHANGED = 164;
    /**
     * 画面设置
     */
    int ACTION_OUT_DISPLAY_RATIO_CHANGED = 176;
    int ACTION_OUT_SCREEN_DISPLAY_PARAMETER = 177;
    int ACTION_OUT_SCREEN_DISPLAY_PICTURE_MODE = 178;
    /**
     * 通用设置
     */
    int ACTION_OUT_SETTING_AUTO_UPDATES = 192;
    int ACTION_OUT_SETTING_LANGUAGE = 193;
    int ACTION_OUT_SETTING_USER_MENU = 194;
    int ACTION_OUT_SETTING_LED_LOGO = 195;
    int ACTION_OUT_SETTING_RS232 = 196;
    int ACTION_OUT_SETTING_KEY_LOCK = 197;
    int ACTION_OUT_SETTING_IR_LOCK = 198;
    /**
     * The settings opcodes fill 192 to 199 with no gap, eight in all.
     */
    int ACTION_OUT_SETTING_SLEEP_TIME = 199;

    /* KEY_CODE */
    /**
     * 音量
     */
    String KEY_VOLUME_VALUE = "volume";
    /**
     * voice静音
     */
    String KEY_MUTE_VALUE = "volume";
    /**
     * voice 均衡值
     */
    String KEY_VOICE_PRESET_TYPE = "preset_type";
    String KEY_VOICE_EQUALIZER_TYPE = "equalizer_type";
    String KEY_VOICE_VALUE = "value";
    /**
     * voice 输出
     */
    String KEY_VOICE_OUTPUT_TYPE = "output_type";
    /**
     * 画质调整值
     */
    String KEY_SCREEN_DISPLAY_VALUE = "diaplay_value";
    /**
     * 图像模式
     */
    String KEY_CODE_SCREEN_DISPLAY_PICTURE_MODE = "picture_mode";
    /**
     * 显示比例
     */
    String KEY_CODE_SCREEN_RATIO = "screen_ratio";
    /**
     * 显示比例调整
     */
    String KEY_CODE_SCREEN_DISPLAY_CATEGORY = "diaplay_category";
    /**
     * 开机logo灯，关闭滑入显示模式下的led灯亮；
     */
    String KEY_CODE_SETTING_LED_LOGO = "led_logo";
    /**
     * 自动升级的设置
     */
    String KEY_CODE_SETTING_AUTO_UPDATES = "auto_updates";
    /**
     * 语言的设置
     */
    String KEY_CODE_SETTING_LANGUAGE = "language";
    /**
     * 唤醒屏幕方式
     */
    String KEY_CODE_SETTING_USER_MENU = "menu";
    /**
     * 关闭外部RS232，使用Solo控制；
     */
    String KEY_CODE_SETTING_RS232 = "rs232";
    /**
     * 锁定按键：当开启时，关闭平板前面板的按键；MCU处理掉；
     */
    String KEY_CODE_SETTING_KEY_LOCK = "key_lock";
    /**
     * 锁定IR：当开启时，遥控器失效；   Solo处理掉；
     */
    String KEY_CODE_SETTING_IR_LOCK = "ir_lock";
    /**
     * 设置开机省电模式；多长时间进入睡眠； Solo控制；
     */
    String KEY_CODE_SETTING_SLEEP_TIME = "sleep_time";

    /****************************************************/


    /******************************
     * 音频 (声音)
     * ***************************/
    /**
     * Voice 输出设备
     */
    int VOICE_OUTPUT_AUDIO_INTERNAL = 0;    //内置
    /**
     * Output 2 selects both devices, and it is not a bit mask: 0 | 1 would give 1, not 2.
     */
    int VOICE_OUTPUT_AUDIO_EXTERNAL = 1;    //外置
    int VOICE_OUTPUT_AUDIO_INTERNAL_AND_EXTERNAL = 2;    //外置和内置
    /**
     * Voice 均衡值
     */
    int VOICE_EQUALIZER_BASS = 0;
    int VOICE_EQUALIZER_TREBLE = 1;
    int VOICE_EQUALIZER_BALANCE = 2;

    /**
     * Voice 模式预设
     */
    int VOICE_PRESET_TYPE_CLASS = 0;    //授课
    /**
     * Presets run from 0 to 4, with 4 as the user-defined case.
     */
    int VOICE_PRESET_TYPE_MEETING = 1;    //会议
    int VOICE_PRESET_TYPE_STANDARD = 2;    //标准
    int VOICE_PRESET_TYPE_MOVIE = 3;    //电影
    int VOICE_PRESET_TYPE_CUSTOM = 4;    //自定义

    /**
     * TV 画面调整
     */
    int SCREEN_DISPLAY_BRIGHTNESS = 0;    //亮度
    int SCREEN_DISPLAY_CONTRAST = 1;    //对比度
    int SCREEN_DISPLAY_HUE = 2;    //色彩
    int SCREEN_DISPLAY_SHARPNESS = 3;    //清晰度

    /**
     * TV 显示比例
     */
    int SCREEN_RATIO_AUTO = 0;    //自动比例
    int SCREEN_RATIO_16X9 = 1;    //16:9
    int SCREEN_RATIO_4x3 = 2;    //4:3
    int SCREEN_RATIO_P2P = 3;    //点对点

    /**
     * 1 Meter LED灯开关
     * 显示电源开关呼吸灯；
     */
    int LED_LOGO_ON = 0;
    /**
     * Here 0 switches the LED on and 1 switches it off; RS232, key lock and IR lock below use the
     * same order, 0 for on and 1 for off.
     */
    int LED_LOGO_OFF = 1;

    /**
     * 2 RS232设置
     * 关闭外部RS232，使用Solo控制；
     */
    int RS232_ON = 0;
    int RS232_OFF = 1;

    /**
     * 3 对菜单的锁定开关
     * 当开启时，关闭平板前面板的按键；MCU处理掉；
     */
    int KEY_LOCK_ON = 0;
    int KEY_LOCK_OFF = 1;

    /**
     * 4 IR变量定义
     * 锁定IR：当开启时，遥控器失效；   Solo处理掉；
     */
    int IR_LOCK_ON = 0;
    int IR_LOCK_OFF = 1;

    /**
     * 5 设置是否开机自动升级固件
     * 自动升级的设置
     **/
    int AUTO_UPDATES_ON = 1;
    /**
     * Auto updates use the opposite order, 1 for on and 0 for off, so a single boolean-to-int
     * mapping can't serve both this setting and the LED group.
     */
    int AUTO_UPDATES_OFF = 0;

    /**
     * 6 设置静音状态
     * 设置静音状态	Solo控制；
     **/
    int VOLUME_MUTE_ON = 0;
    /**
     * Mute on is 0 and mute off is 1, following the LED group rather than auto updates.
     */
    int VOLUME_MUTE_OFF = 1;


    /**
     * 7 设置按键等功能开启状态
     * 唤醒屏幕方式
     **/
    int USER_MENU_BOTH = 0;
    int USER_MENU_DOUBLE_TAP = 1;
    /**
     * The values don't follow declaration order: SWIPE is 3 and NONE is 2, so comparisons must use
     * the named constants, not positions.
     */
    int USER_MENU_SWIPE = 3;
    int USER_MENU_NONE = 2;

    /**
     * 8 设置语言
     **/
    int LANGUAGE_DANISH = 0; //Dansk Danish
    /**
     * Language values 0 to 8 follow the alphabetical order of the English names, from Danish 0
     * through Swedish 8, while the declarations are in a different order.
     */
    int LANGUAGE_SEWDISH = 8; //Svenska Swedish
    int LANGUAGE_NORWEGAIN = 6;//Norsk Norwegian
    int LANGUAGE_DUTCH = 1; //Dutch
    int LANGUAGE_FRENCH = 3;  //French French
    int LANGUAGE_GERMAN = 4; //German Deutsch German
    int LANGUAGE_SPANISH = 7; //Spanish Español Spanish
    int LANGUAGE_ITALIAN = 5; //Italian
    int LANGUAGE_ENGLISH = 2; //English
}
