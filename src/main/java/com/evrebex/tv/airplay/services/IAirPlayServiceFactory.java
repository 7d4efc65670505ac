/*
 * Creates and destroys IAirPlayService objects by session id.
 */
package com.evrebex.tv.airplay.services;

public interface IAirPlayServiceFactory {
    IAirPlayService createService(String sessionId);

    void destroyService(String sessionId);
}
