/*
 * Callback that receives an event with any extra arguments; EventDispatcher queues calls to it on
 * its looper thread.
 */
package com.renvivex.callback;

import com.renvivex.core.bus.Event;

public interface Callback2 {

  public void invoke(Event action, Object... extras);
}
