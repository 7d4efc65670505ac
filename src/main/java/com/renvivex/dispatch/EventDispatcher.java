/*
 * Routes bus events to callbacks on a looper thread through two kinds of subscription.
 * addSubscriber makes a one-shot subscription: it stores the callback, stamps the event with the
 * callback's hash and posts it to the EventBus. When that event returns through dispatch, the
 * matching callback is removed and run once. Named subscriptions keep callbacks under an event key
 * or plain name and run on each matching dispatch, but only when no one-shot callback took the
 * event. clear empties both maps along with pending messages.
 */
package com.renvivex.dispatch;

import android.os.Looper;
import android.util.Log;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Callback2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventDispatcher extends DispatchHandler {

  protected String TAG = getClass().getSimpleName();
  /**
   * Per key, one-shot callbacks in the order added; a key's list is removed once it empties.
   */
  private Map<String, List<Callback2>> orderedSubscribers;
  /**
   * Per key or name, callbacks run on every dispatch; a set, so adding the same callback twice
   * keeps one entry.
   */
  private Map<String, Set<Callback2>> namedSubscribers;

  public EventDispatcher(Looper looper) {
    super(looper);

    orderedSubscribers = new HashMap<>();
    namedSubscribers = new HashMap<>();
  }

  @Override
  protected void deliver(Event action, Callback2 subscriber, Object... extras) {
    super.deliver(action, subscriber, extras);
    if (subscriber != null) {
      subscriber.invoke(action, extras);
    }
  }

  private void invokeSubscriber(Event event, Callback2 subscriber, Object... extras) {
    enqueue(event, subscriber, extras);
  }

  private boolean notifyOrderedSubscriber(Event event, Object... extras) {
    boolean dispatched = false;
    String key = event.getFullKey();
    List<Callback2> subscribers = orderedSubscribers.get(key);
    if (subscribers == null || subscribers.isEmpty()) {
      return dispatched;
    }

    // The stamp is read and cleared before matching, so a later dispatch of the same event object
    // cannot reach a one-shot callback again by its old hash.
    int seq = event.getSequence();
    event.resetSequence();

    int index = -1;
    // The first callback whose hashCode equals the stamp is taken; with no match the event is
    // logged here and dispatch then offers it to named subscribers.
    for (int i = 0; i < subscribers.size(); i++) {
      if (seq == subscribers.get(i).hashCode()) {
        index = i;
        break;
      }
    }

    if (index >= 0) {
      Callback2 subscriber = subscribers.remove(index);
      invokeSubscriber(event, subscriber, extras);
      dispatched = true;
    } else {
      Log.e(TAG, "onNotifySendComplete abandon action:" + event.getFullKey());
    }

    if (subscribers.isEmpty()) {
      orderedSubscribers.remove(key);
    }

    return dispatched;
  }

  private boolean notifyNamedSubscribers(Event event, Object... extras) {
    String key = event.getFullKey();
    Set<Callback2> subscribers = namedSubscribers.get(key);
    if (subscribers == null || subscribers.isEmpty()) {
      return false;
    }

    // Each callback is queued separately, so all run later on the looper thread rather than inside
    // this call.
    for (Callback2 subscriber : subscribers) {
      invokeSubscriber(event, subscriber, extras);
    }
    return true;
  }

  public void addSubscriber(Event event, Callback2 subscriber, Object... extras) {
    String key = event.getFullKey();

    if (!orderedSubscribers.containsKey(key)) {
      orderedSubscribers.put(key, Collections.<Callback2>synchronizedList(
          new ArrayList<Callback2>()));
    }

    orderedSubscribers.get(key).add(subscriber);

    // The stamp lets notifyOrderedSubscriber find this callback when the posted event returns; the
    // callback is stored before posting so the returning event can find it.
    event.setSequence(subscriber.hashCode());

    post(event, extras);
  }

  public void post(Event event, Object... extras) {
    EventBus.getInstance().post(event, extras);
  }

  private void addNamedSubscriber(Callback2 subscriber, String key) {
    // Callbacks for a key accumulate across calls; unsubscribeNamed and unsubscribeEvents drop a
    // whole key, not single callbacks.
    if (!namedSubscribers.containsKey(key)) {
      namedSubscribers.put(key, Collections.<Callback2>synchronizedSet(
          new HashSet<Callback2>()));
    }

    namedSubscribers.get(key).add(subscriber);
  }

  public void subscribeNamed(Callback2 subscriber, String... names) {
    // Null or empty names, or a null callback, are ignored.
    if ((names == null || names.length == 0) || subscriber == null) {
      return;
    }

    for (String name : names) {
      addNamedSubscriber(subscriber, name);
    }
  }

  public void subscribeEvents(Callback2 subscriber, Event... events) {
    if ((events == null || events.length == 0) || subscriber == null) {
      return;
    }

    for (Event event : events) {
      addNamedSubscriber(subscriber, event.getFullKey());
    }
  }

  public void unsubscribeNamed(String... keys) {
    if (keys == null || keys.length == 0) {
      return;
    }

    for (String tag : keys) {
      namedSubscribers.remove(tag);
    }
  }

  public void unsubscribeEvents(Event... actions) {
    if (actions == null || actions.length == 0) {
      return;
    }

    for (Event action : actions) {
      namedSubscribers.remove(action.getFullKey());
    }
  }

  /**
   * A one-shot callback, when found, takes the event, and named subscribers are skipped for that
   * dispatch.
   */
  public void dispatch(Event event, Object... extras) {
    if (!notifyOrderedSubscriber(event, extras)) {
      notifyNamedSubscribers(event, extras);
    }
  }

  public void clear() {
    // Pending queued calls are removed first so none runs after the subscriptions are cleared.
    removeCallbacksAndMessages(null);

    orderedSubscribers.clear();
    namedSubscribers.clear();
  }
}
