package com.renvivex.analytics.util.http.error;

/**
 * A request that got no usable answer: no connection, an HTTP status other than 2xx, or a body
 * that is not a JSON object.
 */
public class RequestError extends Exception {

    private final int statusCode;

    public RequestError(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
    }

    public RequestError(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
