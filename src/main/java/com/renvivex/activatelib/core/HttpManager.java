/*
 * Sends blocking HTTP GET and POST requests through HttpURLConnection and returns the response
 * body as a string, or null on any non-200 status or exception. Both public methods build their
 * connection with openConnection2, read the body with readStream, and disconnect in a finally
 * block. A POST body is serialised either as a JSON object or as an ampersand-joined form string,
 * chosen by the exact content-type constant passed in. The static methods share no mutable state,
 * and the singleton instance holds no fields.
 */
package com.renvivex.activatelib.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import com.renvivex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {

    private static final String TAG = "HttpManager";
    /**
     * Lazily created by getInstance; the request methods are static and do not use it.
     */
    private static HttpManager instance;

    public static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    private HttpManager() {
    }

    /**
     * Double-checked creation: the outer check skips locking once the instance is set, and the
     * inner check under the class lock keeps two racing threads from both constructing one.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the response body only for status 200. Any other status, or any exception, including
     * one caused by a null connection from openConnection2, yields null after logging.
     */
    public static String post(String url, Map<String, String> params, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection2(url, "POST", contentType);

            StringBuilder builder = null;
            // Only an exact match with CONTENT_TYPE_JSON picks JSON; any other string, including
            // null or a differently-cased JSON type, falls back to form encoding.
            if (CONTENT_TYPE_JSON.equals(contentType)) {
                builder = new StringBuilder(toJson(params));
            } else {
                builder = new StringBuilder(toFormString(params));
            }
            Logger.debug(TAG, "doPost.params:" + builder.toString());
            // The length comes from the same default-charset getBytes call that writeBody uses, so
            // the header and body byte counts agree.
            connection.setRequestProperty("Content-Length", String.valueOf(builder.toString().getBytes().length));
            writeBody(connection, builder.toString());

            int code = connection.getResponseCode();
            Logger.debug(TAG, "doPost.responseCode:" + code);
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream istream = connection.getInputStream();
                String response = readStream(istream);
                Logger.debug(TAG, "doPost.response:" + response);
                return response;
            }
        } catch (Exception e) {
            Logger.error(TAG, "doPost error", e);
        } finally {
            // Runs on success, error and non-200 alike, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    public static String get(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // Builds key=value pairs joined by '&' in map iteration order, so {a=1, b=2} gives
            // a=1&b=2; keys and values are inserted as they are.
            StringBuilder ps = new StringBuilder();
            if (params != null && !params.isEmpty()) {
                int count = 0;
                for (String key : params.keySet()) {
                    if (count > 0) {
                        ps.append("&");
                    }
                    ps.append(String.format("%s=%s", key, params.get(key)));
                    count++;
                }
            }

            // The '?' is appended even when there are no params, so an empty or null map yields a
            // URL ending in '?'.
            url = String.format("%s?%s", url, ps.toString());
            Logger.debug(TAG, "doGet.requestUrl:" + url);

            // GET still sends the JSON content-type header, and output is not enabled for it.
            connection = openConnection2(url, "GET", CONTENT_TYPE_JSON);

            int code = connection.getResponseCode();
            Logger.debug(TAG, "doGet.responseCode:" + code);
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream istream = connection.getInputStream();
                String response = readStream(istream);
                Logger.debug(TAG, "doGet.response:" + response);
                return response;
            }
        } catch (Exception e) {
            Logger.error(TAG, "doGet error", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Copies each entry into a JSONObject, so an empty or null map gives {}.
     */
    private static String toJson(Map<String, String> params) throws JSONException {
        JSONObject json = new JSONObject();
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                json.put(key, params.get(key));
            }
        }
        return json.toString();
    }

    private static String toFormString(Map<String, String> params) {
        StringBuffer buf = new StringBuffer();

        int i = 0;
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            Object valObj = params.get(key);
            // Null values become empty strings and others are trimmed, so {k=" v "} becomes k=v.
            String val = valObj == null ? "" : (params.get(key).toString().trim());

            if (i > 0) {
                buf.append("&");
            }
            buf.append(key).append("=").append(val);
            i++;
        }
        return buf.toString().trim();
    }

    /**
     * Writes and closes the request body; post reads the response code only after this returns.
     */
    private static void writeBody(HttpURLConnection connection, String body) throws IOException {
        OutputStream ostream = connection.getOutputStream();
        ostream.write(body.getBytes());
        ostream.flush();
        ostream.close();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset.
     */
    private static String readStream(InputStream istream) throws IOException {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = istream.read(buffer)) != -1) {
            ostream.write(buffer, 0, len);
        }
        istream.close();

        String response = ostream.toString();
        ostream.close();
        return response;
    }

    /**
     * Returns null if URL parsing or opening fails, so the caller's next use of the connection
     * throws inside the caller's own try block.
     */
    private static HttpURLConnection openConnection2(String originalUrl, String method, String contentType) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(originalUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Read timeout of 5 seconds and connect timeout of 10 seconds, both given in
            // milliseconds.
            connection.setReadTimeout(5 * 1000);
            connection.setConnectTimeout(10 * 1000);
            // Only POST enables output, which writeBody needs in order to call getOutputStream.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
            }
            connection.addRequestProperty("Content-type", contentType);
            connection.addRequestProperty("Connection", "keep-alive");
        } catch (Exception e) {
            Logger.error(TAG, "getHttpURLConnection error", e);
        }
        return connection;
    }
}
