/*
 * PinProducer with no overrides, reporting network state by the base rules.
 */
package com.renvivex.easiair.server.pin;

import android.content.Context;

public class BasicPinProducer extends PinProducer {

    public BasicPinProducer(Context context, PinListener listener) {
        super(context, listener);
    }
}
