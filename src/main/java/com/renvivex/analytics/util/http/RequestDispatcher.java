package com.renvivex.analytics.util.http;

import com.renvivex.analytics.util.http.error.RequestError;

/**
 * The two listeners a request ends in: exactly one of them is called for each request.
 */
public final class RequestDispatcher {

    private RequestDispatcher() {
    }

    public interface ResponseListener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(RequestError error);
    }
}
