/*
 * Moves callback invocations onto the thread of a given Looper. enqueue wraps the event, callback
 * and arguments in a DispatchPayload message. When the looper handles it, handleMessage reads the
 * kind from arg1 and calls deliver. deliver does nothing here; subclasses such as EventDispatcher
 * override it to run the callback.
 */
package com.renvivex.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;

public class DispatchHandler extends Handler {

  /**
   * Kind tag carried in arg1; msg.what is set to 100 and is not read back.
   */
  private final int what = 1;

  class DispatchPayload {

    Event action;
    Callback2 subscriber;
    Object[] args;
  }

  public DispatchHandler(Looper looper) {
    super(looper);
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);

    // Only kind 1, the value enqueue uses, reaches deliver; any other arg1 is dropped.
    int what = msg.arg1;
    DispatchPayload payload = (DispatchPayload) msg.obj;
    switch (what) {
      case 1:
        deliver(payload.action, payload.subscriber, payload.args);
        break;
      default:

        break;
    }
  }

  public void enqueue(Event action, Callback2 subscriber, Object... extras) {
    sendPayload(action, this.what, subscriber, extras);
  }

  private void sendPayload(Event action, int what, Callback2 subscriber, Object... extras) {
    DispatchPayload payload = new DispatchPayload();
    payload.action = action;
    payload.args = extras;
    payload.subscriber = subscriber;

    Message msg = new Message();
    msg.what = 100;
    msg.arg1 = what;
    msg.obj = payload;
    sendMessage(msg);
  }

  protected void deliver(Event action, Callback2 subscriber, Object... extras) {
  }
}
