/*
 * Receiver of events with their extra arguments; EventFragment implements it, and BaseSubscriber
 * calls it for each subscriber the bus holds.
 */
package com.renvivex.callback;

import com.renvivex.core.bus.Event;

public interface Subscriber {

  public void onEvent(Event action, Object... extras);
}
