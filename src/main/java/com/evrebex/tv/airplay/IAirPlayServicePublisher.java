/*
 * Announces a named network service with its type, domain, port and text record, and later
 * withdraws it.
 */
package com.evrebex.tv.airplay;

import java.util.HashMap;

public interface IAirPlayServicePublisher {
    // Used by jni to bonjour
    @SuppressWarnings("unused")
    boolean publish(String name, String type, String domain, int port, HashMap<String, String> textRecord);

    /**
     * Takes only the name, so the name given to publish identifies the record.
     */
    @SuppressWarnings("unused")
    boolean remove(String name);
}
