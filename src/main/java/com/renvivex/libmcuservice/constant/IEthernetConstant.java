/*
 * Ethernet action codes 41 to 44, for state, MAC address and USB PHY reset, and the keys for their
 * results.
 */
package com.renvivex.libmcuservice.constant;

public interface IEthernetConstant {
    int ACTION_QUERY_ETHERNET_STATE = 41;
    int ACTION_GET_MAC_ADDRESS = 42;
    int ACTION_SET_MAX_ADDRESS = 43;
    int ACTION_USB_PHY_POWER_RESET = 44;
    /**
     * These keys are lowercase strings, unlike the uppercase keys used in most other constant
     * sets.
     */
    String KEY_ETHERNET_STATE = "ethernet_state";
    String KEY_MAC_ADDRESS = "key_mac_address";
    String KEY_RESULT_OF_SET_MAC_ADDR = "key_result_of_set_mac_address";
}
