/*
 * Carries everything RequestQueue needs for one call (method, URL, optional JSON body, headers and
 * a RetryPolicy) plus the two listeners the call ends in. The queue reads the getters, then calls
 * deliverResponse or deliverError.
 */
package com.renvivex.analytics.util.http.request;

import com.renvivex.analytics.util.http.RequestDispatcher;
import com.renvivex.analytics.util.http.RetryPolicy;
import com.renvivex.analytics.util.http.error.RequestError;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * A request whose body and answer are JSON objects. Subclasses add headers by overriding
 * getHeaders().
 */
public class JsonRequest {

    /**
     * Indexed by the method argument; a value outside 0 to 3 makes getMethodName throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    private final int method;
    private final String url;
    private final JSONObject body;
    private final RequestDispatcher.ResponseListener<JSONObject> listener;
    private final RequestDispatcher.ErrorListener errorListener;
    /**
     * By default each request gets its own policy: a 2500 ms timeout and one retry with backoff 1,
     * so the retry waits up to 5000 ms.
     */
    private RetryPolicy retryPolicy = new RetryPolicy(2500, 1, 1f);

    /**
     * @param method 0 GET, 1 POST, 2 PUT, 3 DELETE
     */
    public JsonRequest(int method, String url, JSONObject body,
                       RequestDispatcher.ResponseListener<JSONObject> listener,
                       RequestDispatcher.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Empty by default; the queue applies these headers after its own Content-Type header.
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public String getMethodName() {
        // Resolved when the queue opens the connection, not in the constructor, so a bad method
        // value fails only at send time.
        return METHODS[method];
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getBody() {
        return body;
    }

    public void deliverResponse(JSONObject response) {
        // Either listener may be null; a missing one turns that delivery into a no-op.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void deliverError(RequestError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
