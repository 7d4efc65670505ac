/*
 * Reads the flavor system property once, when the class is initialised, and answers each brand
 * question by checking whether that string contains a fixed token. The one-wire network flag is
 * the exception and is read again on every call. The two customer predicates delegate to two of
 * the brand checks.
 */
package com.renvivex.easiair.server.util;

public class FlavorUtils extends SystemPropertyUtils {

    public static final String VIEWSONIC_FLAVOR = "viewsonic";

    private static final String PROP_FLAVOR_NAME = "ro.cvte.flavor.name";
    private static final String PROP_ONEWIRE_TYPE = "persist.sys.onewirenet.type";
    private static final String VALUE_YES = "yes";
    private static final String VALUE_NO = "no";
    private static final String FLAVOR_AIPO = "aipo";
    private static final String FLAVOR_SAHARA = "sahara";
    private static final String FLAVOR_TOTEVISION = "totevision";
    private static final String FLAVOR_CLEAR_TOUCH = "clear_touch";
    private static final String FLAVOR_SAS = "sas";
    private static final String FLAVOR_OWN_BRAND = "renvivex";
    private static final String FLAVOR_VIVITEK = "vivitek";
    private static final String FLAVOR_DURAPLAN = "duraplan";
    private static final String FLAVOR_SATSUKI = "satsuki";
    /**
     * Both fields are filled from the same property with the same empty default, so getFlavorName
     * returns exactly the text the brand checks search.
     */
    private static final String flavor;
    private static final String flavorName;

    static {
        flavor = getSystemProperty(PROP_FLAVOR_NAME, "");
        flavorName = getSystemProperty(PROP_FLAVOR_NAME, "");
    }

    private FlavorUtils() {
    }

    public static String getFlavorName() {
        return flavorName;
    }

    public static boolean isOwnBrand() {
        // Substring match: a value such as renvivex_edu also counts, an empty property makes every
        // check false, and a value holding two tokens makes two checks true.
        return flavor.contains(FLAVOR_OWN_BRAND);
    }

    /**
     * The own brand goes with the primary channel, the Viewsonic flavor with the secondary one.
     */
    public static boolean isPrimaryCustomer() {
        return isOwnBrand();
    }

    public static boolean isSecondaryCustomer() {
        return isViewsonic();
    }

    public static boolean isViewsonic() {
        return flavor.contains(VIEWSONIC_FLAVOR);
    }

    public static boolean isVivitek() {
        return flavor.contains(FLAVOR_VIVITEK);
    }

    public static boolean isClearTouch() {
        return flavor.contains(FLAVOR_CLEAR_TOUCH);
    }

    public static boolean isTotevision() {
        return flavor.contains(FLAVOR_TOTEVISION);
    }

    public static boolean isSahara() {
        return flavor.contains(FLAVOR_SAHARA);
    }

    public static boolean isAipo() {
        return flavor.contains(FLAVOR_AIPO);
    }

    public static boolean isDuraplan() {
        return flavor.contains(FLAVOR_DURAPLAN);
    }

    public static boolean isSatsuki() {
        return flavor.contains(FLAVOR_SATSUKI);
    }

    public static boolean isSas() {
        return flavor.contains(FLAVOR_SAS);
    }

    public static boolean isOneWireNet() {
        // Only the exact lowercase yes returns true; a missing property falls back to no, and any
        // other text also gives false.
        String flag = getSystemProperty(PROP_ONEWIRE_TYPE, VALUE_NO);
        return flag.equals(VALUE_YES);
    }
}
