package com.renvivex.libmcuservice.constant;

/**
 * The version request and its reply both use opcode 1. The reply carries two version values.
 */
public interface IVersionConstants {

	/**
	 * 取得 MCU 版本号
	 * OPS --> MCU
	 * Path		version
	 * Value1	(none)
	 * Value2	(none)
	 */
	int ACTION_IN_MCU_VERSION = 1;


	/**
	 * MCU版本回应
	 * MCU --> OPS
	 * Path		version_ack
	 * Value1	version
	 * Value2	spi_flash_version
	 */

	int ACTION_OUT_MCU_VERSION = 1;
    String KEY_MCU_VERSION_INFO = "KEY_VERSION_INFO";
    String KEY_MCU_SVN_VERSION_INFO = "KEY_SVN_VERSION_INFO";
}
