package com.renvivex.activatelib.res;

import com.renvivex.screensharepro.server.R;

/**
 * The register_* string resources of the app that the activation library reads.
 */
public final class ResIds {

    public static final int register_app_code = R.string.register_app_code;
    public static final int register_version_code = R.string.register_version_code;
    public static final int register_trial_days = R.string.register_trial_days;

    private ResIds() {
    }
}
