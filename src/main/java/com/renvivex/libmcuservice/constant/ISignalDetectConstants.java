package com.renvivex.libmcuservice.constant;

/**
 * The VGA query and its reply both use opcode 0x01. The signal value travels under KEY_VGA_SIGNAL.
 */
public interface ISignalDetectConstants {

    /**
     * 获取 STB 状态
     * OPS --> MCU
     * Path		vga
     */
    int ACTION_IN_CHECK_VGA_SINGAL = 0x01;

    /**
     * STB 状态回应
     * MCU --> OPS
     * Path		vga
     *                  Value1   	Vga_status
     *                  Value2	(none)
     */
    int ACTION_OUT_CHECK_VGA_SINGAL = 0x01;

    /**
     * on got sources list
     * MCU-->OPS
     * Path		sources
     * Value1	sources list
     * Value2	(none)
     *
     * No reply is required.
     */

    int ACTION_IN_REQUEST_SOURCES_LIST = 0x02;

    /**
     * STB signal detect
     * */
    String KEY_VGA_SIGNAL = "mstar.cvte.vga";
    /**
     * Key for a value passed from the MCU to the remote side.
     */
    String KEY_MCU_TO_REMOTE_VALUE = "mcu_to_remote_value";
}
