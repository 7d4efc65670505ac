package com.renvivex.analytics.util.http.error;

/**
 * A request that got no usable answer: no connection, an HTTP status other than 2xx, or a body
 * that is not a JSON object.
 */
public class RequestError extends Exception {

    public RequestError(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestError(int statusCode) {
        super("HTTP " + statusCode);
    }
}
