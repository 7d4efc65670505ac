/*
 * Holds the extras key under which a caller's package name travels with MCU requests.
 */
package com.renvivex.libmcuservice.constant;

public interface ICommonConstants {
    String KEY_PACKAGE_NAME = "intent-package-name";      // 调用McuService向MCU发送消息的包名
}
