/*
 * Fragment that joins the EventBus and hands every received event to its own EventDispatcher on
 * the activity's main looper. The dispatcher and the bus registration are set up in
 * onActivityCreated, so dispatch, dispatchTo and the subscribe methods work only after that.
 * onDestroy clears the dispatcher and leaves the bus.
 */
package com.renvivex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Callback2;
import com.renvivex.callback.Subscriber;
import com.renvivex.dispatch.EventDispatcher;

public class EventFragment extends Fragment implements Subscriber {

  protected String TAG = getClass().getSimpleName();
  private EventDispatcher eventHandler;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    eventHandler = new EventDispatcher(getActivity().getMainLooper());
    EventBus.getInstance().register(this);
  }

  public void dispatch(Event event, Object... extras) {
    eventHandler.post(event, extras);
  }

  /**
   * Posts the event, then runs callback once when that event comes back to onEvent.
   */
  public void dispatchTo(Event event, Callback2 callback, Object... extras) {
    eventHandler.addSubscriber(event, callback, extras);
  }

  public void subscribe(Callback2 callback, String... keys) {
    eventHandler.subscribeNamed(callback, keys);
  }

  public void subscribe(Callback2 callback, Event... events) {
    eventHandler.subscribeEvents(callback, events);
  }

  public void unsubscribe(String... keys) {
    eventHandler.unsubscribeNamed(keys);
  }

  public void unsubscribe(Event... events) {
    eventHandler.unsubscribeEvents(events);
  }

  public boolean matches(@NonNull Event event, String name) {
    return event.equals(name);
  }

  public boolean matches(@NonNull Event event, String action, String name) {
    return event.matches(action, name);
  }

  @Override
  public void onEvent(Event event, Object... extras) {
    // Called by the bus; hands the event to the dispatcher, which queues the callbacks on the main
    // looper.
    eventHandler.dispatch(event, extras);
  }

  @Override
  public void onDestroy() {
    // Still null if the fragment is destroyed before onActivityCreated ran.
    if (eventHandler != null) {
      eventHandler.clear();
    }
    EventBus.getInstance().unregister(this);

    super.onDestroy();
  }
}
