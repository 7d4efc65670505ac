package com.renvivex.resource;

/**
 * Thrown when a screen or camera capture cannot be set up.
 */
public class CaptureException extends Exception {

    public CaptureException() {
        super();
    }
}
