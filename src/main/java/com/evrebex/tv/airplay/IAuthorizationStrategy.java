/*
 * Supplies the kind of authorization and, when asked, the code or password string; FeatureModifier
 * turns the kind into its flag bit.
 */
package com.evrebex.tv.airplay;

import android.support.annotation.Keep;

// JNI handle
@Keep
public interface IAuthorizationStrategy {
    enum AuthorizationType {
        FIRST_TIME_PIN,
        PIN,
        PASSWORD,
    }

    // JNI call
    @SuppressWarnings("unused")
    AuthorizationType type();
    // JNI call
    @SuppressWarnings("unused")
    String onAuthorizationRequest();
}
