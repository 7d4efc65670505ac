package com.renvivex.subscriber;

import android.support.annotation.z;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Sender;
import com.renvivex.callback.Subscriber;

import java.util.Arrays;
import java.util.Set;

public abstract class BaseSubscriber implements Sender {

  protected final String TAG = this.getClass().getSimpleName();
  protected EventBus eventBus;

  public BaseSubscriber(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  public BaseSubscriber(EventBus eventBus, String... keys) {
    this(eventBus);

    if (keys != null && keys.length > 0) {
      this.eventBus.subscribe(this, Arrays.asList(keys));
    }
  }

  public void onStart() {
  }

  public void onStop() {
  }

  protected void send2(final Event event, Object... extras) {
    Set<Subscriber> subscribers = eventBus.getSubscribers();
    synchronized (subscribers) {
      for (Object object : subscribers) {
        Subscriber subscriber = (Subscriber) object;
        subscriber.onEvent(event, extras);
      }
    }
  }

  protected void post(Event action, Object... extras) {
    eventBus.post(action, extras);
  }

  @z
  protected boolean matches(Event event, String key){
    return event.equals(key);
  };

  protected void postRunnable(Runnable runnable) {
    eventBus.postRunnable(runnable);
  }
}
