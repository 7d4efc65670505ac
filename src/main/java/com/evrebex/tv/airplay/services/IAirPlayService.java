/*
 * Joins all five service interfaces into the one type the factory creates.
 */
package com.evrebex.tv.airplay.services;

@SuppressWarnings("unused")
public interface IAirPlayService extends IAirPlayAudioService, IAirPlayVideoService, IAirPlayPhotoService, IAirPlayMirrorService, IAirPlayAirtunesService {
}
