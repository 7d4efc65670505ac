/*
 * Protocol constants between an OSD host and the MCU for non-operation touch areas. Broadcast
 * actions report OSD on or off, codes 36 to 39 add, delete or query areas, and ACK decodes the
 * MCU's integer answer. Extras keys carry area ids out and answers in.
 */
package com.renvivex.libmcuservice.constant;

/**
 * @desc osd 宿主和对应MCU层交互的协议常量
 */
public interface IOsdConstants {
    // 系统osd状态改变广播事件
    String ACTION_IN_OSD_OFF = "com.evrebex.settingmenu.broadcast.OSD_OFF";
    String ACTION_IN_OSD_ON = "com.evrebex.settingmenu.broadcast.OSD_ON";

    // osd操作区域回复
    public enum ACK {
        SUCCESS(0),
        ID_ERROR(1),
        AREA_NOT_EXIST(2),
        AREA_NOT_MATCH_RULES(3);

        /**
         * Holds the protocol number, but valueOf(int) maps numbers by its own switch and does not
         * read this field.
         */
        private int mValue = 0;

        ACK(int value) {
            mValue = value;
        }

        /**
         * Overloads the enum's valueOf(String); any number outside 0 to 3, such as 4, returns
         * null, so callers must check for null.
         */
        public static ACK valueOf(int value) {
            switch (value) {
                case 0:
                    return SUCCESS;
                case 1:
                    return ID_ERROR;
                case 2:
                    return AREA_NOT_EXIST;
                case 3:
                    return AREA_NOT_MATCH_RULES;
            }
            return null;
        }
    }

    // 协议定义的部分常量
    int ACTION_ADD_AREA = 36; // 添加/删除区域/查询特定区域协议
    int ACTION_DELETE_AREA = 37; // 添加/删除区域/查询特定区域协议
    int ACTION_QUERY_SPECIFIC_AREA = 38; // 添加/删除区域/查询特定区域协议
    int ACTION_QUERY_ALL_AREA = 39; // 查询所有区域协议

    // out data
    String KEY_AREA_ID = "area_id";
    String KEY_AREA_NUMS = "area_nums";
    String KEY_NON_OPREATION_AREA = "non_opreation_area";   // 要设置的不可操作区域 ID

    // in data
    String KEY_ANSWERD_ACK = "answer_ack";
    String KYE_ALL_AREA_IDS = "all_area_ids";

    // 无触摸区域的默认ID
    int NO_TOUCH_AREA_DEFAULT_ID_VALUE = -2;

    //具有查询所有区域的权限号
    String ALLOW_QUERY_ALL_AREAS_PKGS = "com.renvivex.areaosddetector";
}
