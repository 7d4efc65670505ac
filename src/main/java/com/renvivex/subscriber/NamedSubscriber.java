package com.renvivex.subscriber;

import android.support.annotation.z;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;

import java.util.Arrays;

public abstract class NamedSubscriber extends BaseSubscriber {

  protected String name;

  private NamedSubscriber(EventBus eventBus) {
    this(eventBus, new String[0]);
  }

  private NamedSubscriber(EventBus eventBus, String... actions) {
    this(eventBus, null, actions);
  }

  public NamedSubscriber(EventBus eventBus, String name, String... action) {
    super(eventBus);

    this.name = name;
    if (action != null && action.length > 0) {
      this.eventBus.subscribe(this, name, Arrays.asList(action));
    }
  }

  @Override
  @z
  protected boolean matches(Event event, String key) {
    return event.matches(key, name);
  }
}
