/*
 * Keeps one shared instance whose executor has a single worker and an unbounded queue, so requests
 * run strictly in the order add() is called, and a slow request delays every later one. perform()
 * drives the retry loop with the request's own RetryPolicy, execute() makes one HTTP attempt and
 * returns the body text, and perform() parses that text as JSON. Both listeners run on the worker
 * thread.
 */
package com.renvivex.analytics.util.http;

import com.renvivex.analytics.util.http.error.RequestError;
import com.renvivex.analytics.util.http.request.JsonRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the added requests one after another over HttpURLConnection on its own thread (never the
 * caller's; the thread ends when idle). Each request ends in its response listener (2xx with a
 * JSON object body) or in its error listener (anything else, after the retries of its RetryPolicy).
 */
public class RequestQueue {

    /**
     * volatile together with the double-checked lock in getInstance, so another thread never sees
     * a partly built queue.
     */
    private static volatile RequestQueue instance;

    private final ThreadPoolExecutor executor;

    private RequestQueue() {
        // Core and maximum size are both 1 and the LinkedBlockingQueue is unbounded, so extra
        // requests wait in line instead of starting threads or being rejected.
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "friday-http");
                        // A daemon thread, so a pending request does not keep the JVM running at
                        // exit.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets the single core thread end after 1 second idle; the next add() starts a new one.
        executor.allowCoreThreadTimeOut(true);
    }

    public static RequestQueue getInstance() {
        if (instance == null) {
            synchronized (RequestQueue.class) {
                if (instance == null) {
                    instance = new RequestQueue();
                }
            }
        }
        return instance;
    }

    public void add(final JsonRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    private void perform(JsonRequest request) {
        // retry() changes this policy's count and timeout, so that state carries over if the same
        // RetryPolicy is given to another request.
        RetryPolicy policy = request.getRetryPolicy();
        while (true) {
            JSONObject response;
            try {
                // I/O errors, a non-2xx RequestError and a body that JSONObject cannot parse all
                // land in the catch, and each counts as one failed attempt.
                response = new JSONObject(execute(request, policy.getTimeoutMs()));
            } catch (Exception e) {
                // With the default policy (2500 ms, 1 retry, backoff 1), a first failure retries
                // once with 2500 + 2500 = 5000 ms; a second failure makes retry() return false.
                if (policy.retry()) {
                    continue;
                }
                // A RequestError keeps its own message, such as "HTTP 404"; any other exception is
                // wrapped, with its toString as the message.
                request.deliverError(e instanceof RequestError ? (RequestError) e : new RequestError(e.toString(), e));
                return;
            }
            // This call sits outside the try, so an exception thrown by the response listener is
            // neither retried nor passed to the error listener.
            request.deliverResponse(response);
            return;
        }
    }

    private String execute(JsonRequest request, int timeoutMs) throws IOException, RequestError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethodName());
            // The same value bounds the connect and each read separately, so one attempt can take
            // longer than timeoutMs in total.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            // Set before the custom headers, so a subclass header with the same name replaces it.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Output is switched on only for a non-null body; without a body nothing is written.
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.getBody().toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws before the body is read; for example, 503 gives a
            // RequestError with the message "HTTP 503".
            if (code < 200 || code > 299) {
                throw new RequestError(code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs after success and failure alike, releasing the connection after every attempt.
            connection.disconnect();
        }
    }
}
