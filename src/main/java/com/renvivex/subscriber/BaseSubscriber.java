/*
 * Base for components that send and receive events through an EventBus. Incoming calls to send go
 * to the onAction hook. Outgoing events either go through the bus with post, or are handed
 * directly to every subscriber the bus holds with send2. The keyed constructor registers this
 * object as a listener for those keys.
 */
package com.renvivex.subscriber;

import android.support.annotation.NonNull;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Sender;
import com.renvivex.callback.Subscriber;

import java.util.Arrays;
import java.util.Set;

public abstract class BaseSubscriber implements Sender {

  protected final String TAG = this.getClass().getSimpleName();
  protected final String tag = TAG;
  protected EventBus eventBus;

  public BaseSubscriber(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  public BaseSubscriber(EventBus eventBus, String... keys) {
    this(eventBus);

    // Without keys no listener is registered, just as with the one-argument constructor.
    if (keys != null && keys.length > 0) {
      this.eventBus.addListener(this, Arrays.asList(keys));
    }
  }

  public void onStart() {
  }

  public void onStop() {
  }

  protected void send2(final Event event, Object... extras) {
    // Iterates while holding the set's lock; each onEvent runs synchronously on the caller's
    // thread before send2 returns.
    Set<Subscriber> subscribers = eventBus.getSubscribers();
    synchronized (subscribers) {
      for (Subscriber subscriber : subscribers) {
        subscriber.onEvent(event, extras);
      }
    }
  }

  protected void sendTo(Event event, Object... extras) { send2(event, extras); }

  public void send(Event event, Object... extras) { onAction(event, extras); }

  public void onAction(Event event, Object... extras) { }

  protected void post(Event action, Object... extras) {
    eventBus.post(action, extras);
  }

  @NonNull
  protected boolean matches(Event event, String key){
    return event.equals(key);
  };

  protected boolean isAction(Event event, String key) { return matches(event, key); }

  protected void postRunnable(Runnable runnable) {
    eventBus.postRunnable(runnable);
  }
}
