/*
 * Sends HTTP requests through one shared OkHttpClient and downloads files into a local directory,
 * reusing an earlier downloaded file when one matches. GET parameters go into the query string and
 * POST parameters into a flat JSON body. Each has a blocking form that returns the body text or
 * null, and a queued form whose outcome goes to listeners. Downloads look for a cached file first,
 * and otherwise stream the response into a new file while reporting percent progress. All queued
 * outcomes, for plain requests and downloads alike, go to every registered listener, tagged with
 * the caller's Event so listeners can tell them apart.
 */
package com.renvivex.easiair.server.util;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;

import com.renvivex.core.bus.Event;
import com.renvivex.log.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");
    private static OkHttpClient httpClient;
    /**
     * Each registered listener receives the results, errors and progress of every queued request
     * and download. The copy-on-write list lets listeners be added or removed while a notify loop
     * is iterating it on another thread.
     */
    private static CopyOnWriteArrayList<ResultListener<File>> downloadListeners = new CopyOnWriteArrayList<>();

    static {
        // One client serves every call. The 10-second limits cover connecting and each single read
        // or write, so a long download fails only when one read stalls that long.
        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        httpClient.setReadTimeout(10, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(10, TimeUnit.SECONDS);
    }

    private static Request getRequest(String requestUrl, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            int count = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (count > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", entry.getKey(), entry.getValue()));
                count++;
            }
        }
        requestUrl = String.format("%s?%s", requestUrl, sb.toString());

        Logger.d(TAG, "getRequest requestUrl:" + requestUrl);
        return newRequestBuilder().url(requestUrl).build();
    }

    /**
     * Each parameter becomes a string member of one flat JSON object, and a null or empty map
     * sends "{}".
     */
    private static Request postRequest(String requestUrl, Map<String, String> params) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        }

        String jsonString = jsonObject.toString();
        Logger.d(TAG, "postRequest url:" + requestUrl + ", params:" + jsonString);

        RequestBody body = RequestBody.create(jsonMediaType, jsonString);
        return newRequestBuilder().url(requestUrl).post(body).build();
    }

    private static Request getRequest(boolean isPost, String requestUrl, Map<String, String> params) throws JSONException {
        Request request;
        if (isPost) {
            request = postRequest(requestUrl, params);
        } else {
            request = getRequest(requestUrl, params);
        }
        return request;
    }

    /**
     * Blocks the calling thread. A 2xx status returns the body text, and any other status closes
     * the body and returns null. Any exception, from a bad URL to a timeout, is logged and also
     * gives null.
     */
    @Nullable
    private static String getResponse(boolean isPost, String requestUrl, Map<String, String> params) {
        try {
            Request request = getRequest(isPost, requestUrl, params);
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            }
            response.body().close();
        } catch (Exception e) {
            Logger.error(TAG, "getResponse error", e);
        }
        return null;
    }

    /**
     * Queues the call and returns at once. From OkHttp's worker thread, listeners get the body
     * text on a 2xx status, or "onResponse fail" on a transport failure or any other status.
     */
    private static void getResponse(boolean isPost, Event event, String requestUrl, Map<String, String> params) {
        try {
            Request request = getRequest(isPost, requestUrl, params);
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Logger.error(TAG, "onResponse onFailure", e);
                    notifyMessage(event, "onResponse fail");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        notifyResult(event, response.body().string());
                    } else {
                        response.body().close();
                        notifyMessage(event, "onResponse fail");
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building the request, such as a bad URL, are reported on the caller's
            // thread, and nothing is queued.
            Logger.error(TAG, "onResponse error", e);
            notifyMessage(event, "onResponse fail");
        }
    }


    /**
     * The list accepts duplicates, so a listener added twice is notified twice, and each remove
     * drops one occurrence.
     */
    public static void addDownloadListener(ResultListener<File> listener) {
        downloadListeners.add(listener);
    }

    public static void removeDownloadListener(ResultListener<File> listener) {
        downloadListeners.remove(listener);
    }

    /**
     * 同步get请求
     */
    public static String get(String requestUrl, Map<String, String> params) {
        return getResponse(false, requestUrl, params);
    }

    /**
     * 异步 get请求
     */
    public static void getAsync(Event event, String requestUrl, Map<String, String> params) {
        getResponse(false, event, requestUrl, params);
    }

    /**
     * 同步 POST请求
     */
    public static String post2(String requestUrl, Map<String, String> params) {
        return getResponse(true, requestUrl, params);
    }

    /**
     * 异步 post请求
     */
    public static void postAsync(Event event, String requestUrl, Map<String, String> params) {
        getResponse(true, event, requestUrl, params);
    }

    /**
     * With uuid "u1" and suffix "a.apk", the cache lookup wants a file name ending in "u1-a.apk"
     * whose key is "u1".
     */
    public static void downloadNamed(Event event, String path, String suffix,
                                     String uuid, String url) {
        String newName = uuid + "-" + suffix;
        String upgradeKey = uuid;
        downloadOrCache(event, path, newName, upgradeKey, url);
    }

    /**
     * 下载文件
     *
     * @param requestUrl 文件url
     * @param path       本地路径
     */
    public static void downloadByUrl(Event event, String path, String key, String requestUrl) {
        String newName = null;
        if (requestUrl == null) {
            notifyMessage(event, "url is null");
            return;
        }

        String suffix = null;
        // The suffix is everything from the last '.' in the last path segment, without any query string,
        // and empty when that segment has no dot. With key "k", ".../b.zip" gives "k.zip", and a URL
        // with no dot at all is rejected.
        String urlPath = Uri.parse(requestUrl).getPath();
        if (urlPath != null && requestUrl.lastIndexOf(".") != -1) {
            int index = urlPath.lastIndexOf(".");
            suffix = index > urlPath.lastIndexOf("/") ? urlPath.substring(index) : "";
        }
        if (suffix == null) {
            notifyMessage(event, "url is incorrect");
            return;
        }
        newName = key + suffix;

        downloadOrCache(event, path, newName, key, requestUrl);
    }

    /**
     * 查询本地缓存或者下载文件，通过监听返回相应的文件
     *
     * @param event       回调事件
     * @param path        存储的目录
     * @param oldName     用于匹配缓存文件的文件名结尾
     * @param checkPrefix 查询时的前缀
     * @param requestUrl  下载地址
     */
    private static void downloadOrCache(final Event event, String path, String oldName, String checkPrefix, String requestUrl) {
        // The random prefix keeps a new download from taking an earlier file's name, while the
        // name still ends with oldName so later cache lookups can find it.
        String newName = UUID.randomUUID().toString() + "-" + oldName;

        // A cache hit is delivered at once on the caller's thread, while a miss is reported later
        // from the download callback.
        File cached = findCachedFile(path, checkPrefix, oldName);
        if (cached == null) {
            downloadToFile(event, path, newName, requestUrl);
        } else {
            notifyResult(event, cached);
        }
    }

    private static void downloadToFile(final Event event, String path, String fileName, String downLoadUrl) {
        final File file = new File(path, fileName);
        if (file.exists()) {
            notifyResult(event, file);
        } else {
            Request request;
            try {
                // Downloads skip newRequestBuilder, so they carry no default headers. An
                // unparseable URL throws here and becomes an error message instead of a queued
                // call.
                request = new Request.Builder().url(downLoadUrl).build();
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "downLoad onFailure", e);
                notifyMessage(event, "downLoad fail for request IllegalArgumentException");
                return;
            }
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Logger.error(TAG, "downLoad onFailure", e);
                    notifyMessage(event, "downLoad fail");
                }

                @Override
                public void onResponse(Response response) {
                    long total = 0;
                    InputStream is = null;
                    FileOutputStream fos = null;
                    byte[] buf = new byte[4096];
                    int len = 0;
                    int progress = 0;
                    try {
                        if (!response.isSuccessful()) {
                            Logger.error(TAG, "downLoad error: response code is " + response.code());
                            notifyMessage(event, "downLoad fail for response code " + response.code());
                            return;
                        }
                        long totalLength = response.body().contentLength();
                        // OkHttp gives -1 for an unknown length, so responses without a
                        // Content-Length, and empty ones, are rejected. The length is also the
                        // divisor for progress.
                        if (totalLength <= 0) {
                            Logger.error(TAG, "downLoad error: response's body length is " + totalLength);
                            notifyMessage(event, "downLoad fail for response's body length is " + totalLength);
                            return;
                        }

                        is = response.body().byteStream();
                        fos = FileOpener.openOutputStream(file);
                        int oldProgress = 0;
                        notifyProgress(event, progress);
                        while ((len = is.read(buf)) != -1) {
                            total += len;
                            fos.write(buf, 0, len);
                            // Truncated percent of bytes received, so 2048 of 8192 gives 25. Only
                            // a changed value is sent, after the initial 0.
                            progress = (int) ((total * 1.0f / totalLength) * 100);
                            if (oldProgress != progress) {
                                notifyProgress(event, progress);
                                oldProgress = progress;
                            }
                        }
                        fos.flush();
                        // The file is reported only after its data is flushed.
                        notifyResult(event, file);
                    } catch (IOException e) {
                        Logger.error(TAG, "downLoad error", e);
                        notifyMessage(event, "downLoad fail for IOException");
                    } finally {
                        // Also runs after the early returns above, so the response body is closed
                        // on every path.
                        try {
                            if (is != null)
                                is.close();
                            if (fos != null)
                                fos.close();
                            response.body().close();
                        } catch (IOException e) {
                            Logger.error(TAG, "downLoad close io error", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * 查询本地缓存的文件
     * <p>
     * path 下载存储的目录
     * suffix 文件名结尾
     * prefix 与文件 key 比较的前缀
     */
    private static File findCachedFile(String path, final String prefix, final String suffix) {
        // Returns the first file in path whose name ends with suffix and whose FileOpener.getKey
        // equals prefix. listFiles has no fixed order, so with several matches any one may win. A
        // missing directory or a null prefix gives null.
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(suffix);
                }
            });
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (prefix != null && prefix.equals(FileOpener.getKey(file))) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Calls each listener in turn on the current thread. onResult gets the object passed here, a
     * File from downloads or the body String from queued requests.
     */
    private static <T> void notifyResult(Event event, T result) {
        for (ResultListener listener : downloadListeners) {
            dispatchResult(event, result, listener);
        }
    }

    private static void notifyMessage(Event event, String message) {
        for (ResultListener listener : downloadListeners) {
            dispatchMessage(event, message, listener);
        }
    }

    private static void notifyProgress(Event event, int progress) {
        for (ResultListener listener : downloadListeners) {
            dispatchProgress(event, progress, listener);
        }
    }

    //默认的http header
    private static Request.Builder newRequestBuilder() {
        // Added to every GET and POST request, carrying the device model, OS release and app
        // version.
        return new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("platform", "2")
                .addHeader("phoneModel", Build.MODEL)
                .addHeader("systemVersion", Build.VERSION.RELEASE)
                .addHeader("appVersion", SystemUtil.getAppVersionName());
    }

    private static <T> void dispatchResult(Event event, T result, ResultListener<T> listener) {
        if (listener != null) {
            listener.onResult(event,result);
        }
    }

    private static <T> void dispatchMessage(Event event, String message, ResultListener<T> listener) {
        if (listener != null) {
            listener.onError(event, message);
        }
    }

    private static <T> void dispatchProgress(Event event, int progress, ResultListener<T> listener) {
        if (listener != null) {
            listener.onProgress(event, progress);
        }
    }

    /**
     * onProgress receives a whole percentage and onError a short failure text. Every listener gets
     * every event, tagged by the caller's Event.
     */
    public interface ResultListener<T> {
        void onResult(Event event, T result);

        void onError(Event event, String message);

        void onProgress(Event event, int progress);
    }
}
