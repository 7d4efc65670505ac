/*
 * Names the preference keys shared across the library and two option values.
 */
package com.renvivex.activatelib.util;

public class ActivateConstants {

	public static final String MAC_ADDRESS_KEY = "mac_address";
	public static final String ACTIVATION_OPTION_PREF = "activation_option";
	public static final int OPTION_OFFLINE = 0;
	public static final int OPTION_ONLINE = 1;

}
