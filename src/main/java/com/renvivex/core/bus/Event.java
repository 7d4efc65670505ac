package com.renvivex.core.bus;

/**
 * if action has only one instance, key is null;
 * if action might have multiple instances, key should be set
 * to distinguish them
 */
public class Event {
    private String action;
    private String key;
    /**
     * -1 means no sequence has been set; resetSequence restores it.
     */
    private int sequence = -1;

    public Event(String action) {
        this.action = action;
    }

    public Event(String action, String key) {
        this.action = action;
        this.key = key;
    }


    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public String getKey() {
        return key;
    }

    public void setSequence(int seq) {
        sequence = seq;
    }

    public void resetSequence() {
        sequence = -1;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public boolean equals(Object obj) {
        // A String matches when it equals getFullKey, e.g. key "a" and action "b" match "a:b".
        if (obj instanceof String) {
            return String.valueOf(obj).equals(getFullKey());
        }
        if (obj instanceof Event) {
            // An Event with a null action falls through to identity comparison.
            if (((Event) obj).action != null) {
                return ((Event) obj).getFullKey().equals(getFullKey());
            }
        }
        return super.equals(obj);
    }

    /**
     * Whether this event has the given action and key.
     * An event without action matches nothing.
     *
     * @param action
     * @param key
     */
    public boolean matches(String action, String key) {
        if (this.action == null) {
            return false;
        } else {
            if (this.key == null) { // an event without key only matches a null key
                return this.action.equals(action) && key == null;
            } else {
                return this.action.equals(action) && this.key.equals(key);
            }
        }
    }

    public String getFullKey() {
        // Same layout as EventBus.buildKey(action, key), so the full key is also the listener
        // cache key.
        return key == null ? action : (key + ":" + action);
    }

    @Override
    public String toString() {
        return "[action:" + action + ", multipleKey:" + key + "]";
    }

}
