/*
 * Sending side of the event classes; BaseSubscriber implements send by passing the event and
 * extras to its onAction hook.
 */
package com.renvivex.callback;

import com.renvivex.core.bus.Event;

public interface Sender {

  public void send(Event action, Object... extras);
}
