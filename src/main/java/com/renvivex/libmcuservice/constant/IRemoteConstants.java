/*
 * Holds the string keys and integer opcodes that the MCU service side uses for PPT state,
 * broadcast intents, smart pen, touch, NFC, text broadcast, support-PC and USB lock messages. As
 * interface fields, every value is implicitly public static final and a compile-time constant, so
 * code that reads them has the value copied in and must be rebuilt after any change. IN and OUT
 * opcodes often share a number, for example 15 for both the auto-test command and its result, so a
 * number identifies a message only together with its direction.
 */
package com.renvivex.libmcuservice.constant;

public interface IRemoteConstants {

    /**
     * 接收返回
     * **/
    String KEY_COMMAND = "command";

    /**
     * PPT 演示状态命令
     * **/
    int PPT_START_PERFORM_COMMOND = 0;
    int PPT_END_PERFORM_COMMOND = 1;
    String KEY_PPT_PERFORM_STATE = "pptstate";

    /**
     * 确认消息广播
     * **/
    String ACTION_IN_SEND_ACK_MSG = "com.renvivex.easinote.ack";

    /**
     * 发送交底信息广播
     */
    String ACTION_OUT_EASINOTE_START = "com.evrebex.broadcast.easinote.start";
    /**
     * 发送退出交底广播
     */
    String ACTION_OUT_EASINOTE_EXIT = "com.evrebex.broadcast.easinote.stop";

    /**
     * 接收ZoomPressed状态的广播
     */
    String ACTION_IN_ZOOM_PRESSED = "com.renvivex.action.zoompressed";


    /***********************************
     * 网页调试透传消息 Opcode
     * ****************************************/

    /**
     * SSID 和密码
     * **/
    int ACTION_IN_SEND_SSID_PASSWORD = 9;
    String KEY_SSID = "ssid";
    /**
     * Holds the same text as KEY_NFC_RESULT, so both constants name one and the same entry.
     */
    String KEY_RESULT = "result";

    /**
     * 自动化测试命令
     * 使用jsonStr传输命令类型、参数、格式
     * **/
    int ACTION_IN_AUTO_TEST_CMD = 15;

    /**
     * 自动化测试结果
     * JsonSrt传递命令结果
     * **/
    int ACTION_OUT_AUTO_TEST_RESULT = 15;

    /**
     * 翻页笔子命令
     * **/
    int ACTION_IN_SMARTPEN_SUBCOMMAND = 16;
    /**
     * The sub-command values are consecutive, 18 through 23, so a check of 18 <= v <= 23 covers
     * all six.
     */
    int SMARTPEN_SUBCOMMAND_IN_PAGE_UP = 18;
    int SMARTPEN_SUBCOMMAND_IN_PAGE_DOWN = 19;
    int SMARTPEN_SUBCOMMAND_IN_PLAY_OR_EXIT_PPT = 20;
    int SMARTPEN_SUBCOMMAND_IN_WRITE_OR_CLICK_PPT = 21;
    int SMARTPEN_SUBCOMMAND_IN_PRESS_AND_CHOOSE_PRESSED = 22;
    int SMARTPEN_SUBCOMMAND_IN_PRESS_AND_CHOOOSE_RELEASE = 23;
    String KEY_SMART_PEN_SUB_COMMAND = "subcommand";

    /**
     * 触摸芯片版本信息广播
     * **/
    int ACTION_IN_TOUCH_CHECKSUM = 7;
    /**
     * Unlike the auto-test pair, this reply number differs from its request: in is 7, out is 8.
     */
    int ACTION_OUT_TOUCH_CHECKSUM = 8;
    String KEY_TOUCH_POINT = "KEY_TOUCH_POINT";
    String KEY_TOUCH_CHECKSUM = "KEY_TOUCH_CHECKSUM";
    String KEY_TOUCH_VERSION = "KEY_TOUCH_VERSION";


    /**
     * 触摸点数据
     * **/
    int ACTION_OUT_TOUCH_POINT = 9;
    /**
     * ACTION_OUT_TOUCH_POINT above uses 9, the same number as ACTION_IN_SEND_SSID_PASSWORD; only
     * the direction tells them apart.
     */
    String KEY_NFC_DATA_INDEX = "index";
    String KEY_NFC_RESULT = "result";
    String KEY_NFC_UID = "UID";
    int ACTION_OUT_NFC_RESULT = 14;
    /**
     * 12 here is also ACTION_IN_SMARTPEN_PREESSURE, and 14 above is also
     * ACTION_IN_NFC_USERNAME_AND_PASSWD; again, only the direction keeps them apart.
     */
    int ACTION_OUT_PC_REQUST_SSID_PASSWORD = 12;

    /**
     * 翻页笔发送压感值
     * **/
    int ACTION_IN_SMARTPEN_PREESSURE = 12;
    String KEY_PREESURE = "pressure";


    /**
     * NFC UID 以及用户名和密码
     * **/
    int ACTION_IN_NFC_UID = 13;
    int ACTION_IN_NFC_USERNAME_AND_PASSWD = 14;

    String KEY_NFC_USERNAME_AND__PASSWD = "NFC_USERNAME_AND_PASSWD";

    /**
     * 广播INF发布状态
     */
    int ACTION_OUT_BROADCAST_TEXT = 22;
    /**
     * The outgoing text and the incoming status both use 22.
     */
    int ACTION_IN_BROADCAST_TEXT_STATUS = 22;
    int BROADCAST_COMPLETE = 0;
    String KEY_BROADCAST_STATUS = "broadcast_status";
    String KEY_BROADCAST_CONTENT = "broadcast_content";
    String KEY_BROADCAST_REPEAT_COUNT = "broadcast_repeat_time";
    String KEY_BROADCAST_SCROLL_MODE = "broadcast_scroll_mode";
    /**
     * 广播INF发布完成
     */
    int ACTION_OUT_BROADCAST_TEXT_FINISH = 23;
    /***********************************
     * 网页调试透传消息 Opcode
     * ****************************************/
    int ACTION_OUT_INF_PUBIISH = 16;
    String KEY_SECURITY = "security";
    String KEY_INF_PUBLISH_CONTENT = "content";
    String KEY_INF_PUBLISH_PARAMS = "params";
    String KEY_INF_PUBLISH_MODE = "mode";

    /******************inf 发布**********************************/
    int INF_PUBLISH_MODE_SCROLL_TOP = 0;
    /**
     * Modes 0 to 3 are the four scroll directions and 4 to 6 are the other modes, so scrolling can
     * be tested as mode <= 3.
     */
    int INF_PUBLISH_MODE_SCROLL_BOTTOM = 1;
    int INF_PUBLISH_MODE_SCROLL_LEFT = 2;
    int INF_PUBLISH_MODE_SCROLL_RIGHT = 3;
    int INF_PUBLISH_MODE_BUBBLE = 4;
    int INF_PUBLISH_MODE_RESIDENT = 5;
    int INF_PUBLISH_MODE_CANCLE_RESIDENT = 6;
    /**********************************************************/
    int ACTION_IN_SUPPORT_PC_STATE = 19;
    /**
     * Support-PC state uses 19 in both directions.
     */
    int ACTION_OUT_SUPPORT_PC_STATE = 19;
    String KEY_SUPPORT_PC_SN = "support_pc_sn";
    String KEY_SUPPORT_PC_CPU = "support_pc_cpu";
    String KEY_SUPPORT_PC_MEMORY = "support_pc_memory";
    String KEY_SUPPORT_PC_GHOSTVERSION = "support_pc_chostversion";
    String KEY_SUPPORT_PC_GHOSTTIME = "support_pc_ghosttime";
    String KEY_SUPPORT_PC_OS = "support_pc_os";

    /**
     * TV  锁定解锁  状态
     * path	lock
     *                 value1 lock_status
     *                 value2	(none)
     */
    int ACTION_USB_LOCK = 17;
    /**
     * Lock status is 1 for locked and 0 for unlocked, the reverse of the 0-means-on pattern in
     * ITVStateConstants.
     */
    String KEY_LOCK_STATUS = "status";
    int STATUS_UNLOCK = 0;
    int STATUS_LOCK = 1;

    // 显示是否启动PPT或者WPS命令
    int ACTION_PPT_PERFORMING_STATE_CHANGED = 18;
}
