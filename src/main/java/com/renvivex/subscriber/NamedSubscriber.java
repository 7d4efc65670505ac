/*
 * Subscriber bound to a name: the name is copied to context and moduleId, the given actions are
 * registered with the bus under it, and matches checks an event against a key together with this
 * name. Subclasses must use the public constructor; the private ones chain to it with a null name.
 */
package com.renvivex.subscriber;

import android.support.annotation.NonNull;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;

import java.util.Arrays;

public abstract class NamedSubscriber extends BaseSubscriber {

  protected String name;
  protected final String context, moduleId;

  private NamedSubscriber(EventBus eventBus) {
    this(eventBus, new String[0]);
  }

  private NamedSubscriber(EventBus eventBus, String... actions) {
    this(eventBus, null, actions);
  }

  public NamedSubscriber(EventBus eventBus, String name, String... action) {
    super(eventBus);

    this.name = name;
    this.context = this.moduleId = name;
    // With no actions nothing is registered with the bus.
    if (action != null && action.length > 0) {
      this.eventBus.addListener(this, name, Arrays.asList(action));
    }
  }

  @Override
  @NonNull
  protected boolean matches(Event event, String key) {
    return event.matches(key, name);
  }
}
