package com.renvivex.libmcuservice.constant;

/**
 * @desc 工厂模式常量
 */
public interface IFactoryConstants {
    /**----与ftModule通信的常量****/
    // 入栈
    int ACTION_IN_RESET_MCU = 1;// 恢复出厂设置
    int ACTION_IN_FT_GET_RESULT = 2;// oem获取ft测试结果
    int ACTION_IN_FT_RE_TEST = 3;// oem重新走ft测试
    int ACTION_IN_SYS_REBOOT = 4;// oem执行恢复出厂设置
    // 出栈
    int ACTION_OUT_RESET_MCU = 1;// 工厂测试时恢复出厂设置
    int ACTION_OUT_FT_GET_RESULT = 2;// ft测试结果回复
    int ACTION_OUT_FT_RE_TEST = 3;// 重新开始ft测试回复
    // key/value
    String KEY_RESET_MCU_BACK = "reset_mcu_back";
    String KEY_FT_GET_RESULT = "ft_get_result";
    String KEY_FT_RE_TEST = "ft_re_retest";
}
