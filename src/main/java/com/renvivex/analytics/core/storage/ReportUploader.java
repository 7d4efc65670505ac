/*
 * Uploads stored events. It runs a Reporter on a single-thread scheduler and receives each file's
 * records through ReportCallback. It wraps those records with device, app, network and custom
 * parameters into one JSON body and posts it through RequestQueue. A posting flag guarded by the
 * class lock allows one cycle at a time: tryStartPosting sets it, and a result, response or error
 * clears it. After a successful response, the flush task makes the Reporter delete the handed-out
 * files and read the next one, so storage drains file by file until NO_FILE. The parameter maps
 * are static and shared by every instance.
 */
package com.renvivex.analytics.core.storage;

import android.content.Context;
import android.text.TextUtils;

import com.renvivex.analytics.Constants;
import com.renvivex.analytics.SdkConfig;
import com.renvivex.analytics.core.AppContext;
import com.renvivex.analytics.core.ReportCallback;
import com.renvivex.analytics.core.Reporter;
import com.renvivex.util.AppInfo;
import com.renvivex.util.DeviceIdProvider;
import com.renvivex.util.HashUtil;
import com.renvivex.util.LogUtils;
import com.renvivex.analytics.util.http.RequestDispatcher;
import com.renvivex.analytics.util.http.RequestQueue;
import com.renvivex.analytics.util.http.RetryPolicy;
import com.renvivex.analytics.util.http.error.RequestError;
import com.renvivex.analytics.util.http.request.JsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报缓存的事件，内部维护上报状态
 */
public class ReportUploader implements ReportCallback {
    private static final int SUCCESS_CODE = 0;
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final int DELAY_MS = 1000;
    private static final String SESSION_COOKIE = "sessionId=1";

    /**
     * commonParams and appParams are filled once while empty. networkParams is rebuilt for every
     * payload, and release empties all three.
     */
    private static HashMap<String, String> commonParams = new HashMap<>();
    private static HashMap<String, String> networkParams = new HashMap<>();
    private static HashMap<String, String> appParams = new HashMap<>();

    /**
     * Keeps the latest submission so release can cancel it.
     */
    private Future scheduledTask;
    private RequestQueue requestQueue = RequestQueue.getInstance();

    private ScheduledExecutorService scheduler;
    private Reporter reporter;
    private Runnable sendTask;
    /**
     * Unlike sendTask, this calls stop first, which deletes the files already handed out, and then
     * starts the next read.
     */
    private Runnable flushTask;

    /**
     * Read and written only under the ReportUploader.class lock.
     */
    private boolean posting;

    public ReportUploader(Reporter reporter) {
        this.reporter = reporter;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        sendTask = new Runnable() {
            @Override
            public void run() {
                ReportUploader.this.reporter.start();
            }
        };
        flushTask = new Runnable() {
            @Override
            public void run() {
                ReportUploader.this.reporter.stop();
                ReportUploader.this.reporter.start();
            }
        };
        setPosting(false);
    }

    /**
     * Registers this object as the Reporter's callback and starts a cycle after 1000 ms. The call
     * is ignored while a cycle is running.
     */
    public void scheduleDelayed() {
        if (tryStartPosting()) {
            reporter.setCallback(this);
            scheduledTask = scheduler.schedule(sendTask, DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts a cycle at once but does not register the callback, so a callback must already be
     * set, for example by scheduleDelayed.
     */
    public void sendNow() {
        if (tryStartPosting()) {
            if (sendTask != null) {
                scheduledTask = scheduler.submit(sendTask);
            }
        }
    }

    /**
     * Callers clear posting first, because tryStartPosting refuses while it is set.
     */
    private void submitFlush() {
        if (tryStartPosting()) {
            if (flushTask != null) {
                scheduledTask = scheduler.submit(flushTask);
            }
        }
    }

    private void setPosting(boolean isPosting) {
        synchronized (ReportUploader.class) {
            posting = isPosting;
        }
    }


    /**
     * Tests and sets the flag in one locked step, so two threads cannot both start a cycle.
     */
    private boolean tryStartPosting() {
        synchronized (ReportUploader.class) {
            LogUtils.logDebug("post start=" + posting);
            if (posting) {
                return false;
            }
            posting = true;
            return true;
        }
    }

    /**
     * Cancels the pending task with interruption, shuts down the scheduler and empties the static
     * maps, so the next payload rebuilds them.
     */
    public void release() {
        setPosting(false);
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        sendTask = null;
        flushTask = null;
        reporter = null;
        requestQueue = null;

        if (commonParams != null) {
            commonParams.clear();
        }
        if (networkParams != null) {
            networkParams.clear();
        }
        if (appParams != null) {
            appParams.clear();
        }
    }

    @Override
    public void onResult(int resultCode, List<String> jsonList) {
        LogUtils.logError("resultCode|" + resultCode);
        // These codes skip the request. posting is cleared and the flush task deletes the
        // handed-out file and asks for the next one.
        if (resultCode == ResultCodes.EMPTY_FILE || resultCode == ResultCodes.CODE_1004) {
            setPosting(false);
            submitFlush();
        } else if (resultCode == ResultCodes.NO_FILE) {
            setPosting(false);
        } else if (resultCode == ResultCodes.EVENTS_READ) {
            try {
                JSONObject reportBody = buildPayload(jsonList);

                final JsonRequest request = buildRequest(reportBody);
                requestQueue.add(request);
            } catch (JSONException e) {
                LogUtils.logError("onResult", e);

                setPosting(false);

                submitFlush();
            }
        }
    }

    @Override
    public void onCacheFull() {
        LogUtils.logDebug("data onFull");
        // While an upload is running, sendNow ignores this.
        sendNow();
    }

    private JsonRequest buildRequest(JSONObject rootObj) {
        LogUtils.logDebug("send body|" + rootObj);

        JsonRequest request = new JsonRequest(1, Constants.REPORT_URL, rootObj,
                new RequestDispatcher.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // posting is cleared before the body is examined, so a null or failing
                        // response still ends the cycle. Only code 0 moves on to the next file.
                        setPosting(false);

                        if (response == null) {
                            LogUtils.logError("onResponse response = null");
                            return;
                        }
                        LogUtils.logError("onResponse|response|" + response.toString());
                        try {
                            int code = response.getInt(KEY_CODE);
                            if (code == SUCCESS_CODE) {
                                ReportUploader.this.submitFlush();
                            } else {
                                // On a non-zero code the files are not deleted, so a later cycle
                                // can send them again.
                                String errorMsg = response.getString(KEY_MESSAGE);
                                LogUtils.logError("onResponse|code:" + code + "|msg:" + errorMsg);
                            }
                        } catch (JSONException e) {
                            LogUtils.logError("onResponse|JSONException", e);
                        }
                    }
                }, new RequestDispatcher.ErrorListener() {
            @Override
            public void onErrorResponse(RequestError error) {
                // Errors only end the cycle. No retry is scheduled here, and the file stays on
                // disk.
                setPosting(false);
                LogUtils.logError("onErrorResponse|Error:" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built on each call, so the time header holds the moment the request
                // library asks for them.
                final Map<String, String> headers = buildHeaders();
                LogUtils.logDebug("send header|" + headers);
                return headers;
            }
        };
        request.setRetryPolicy(new RetryPolicy(10 * 1000, 1, 1f));
        return request;
    }

    /**
     * Builds an object with $cp holding the common parameters, $sp holding an array of the stored
     * event objects, and $tp holding an empty object.
     */
    private JSONObject buildPayload(List<String> jsonList) throws JSONException {
        JSONObject rootObj;
        JSONObject commonParamsObj;
        JSONArray spArr;
        HashMap<String, Object> cpParams = new HashMap<>();

        final Context context = AppContext.getContext();
        commonParamsObj = buildBody(context);
        List<Object> eventList = new ArrayList<>(jsonList.size());
        for (String token : jsonList) {
            JSONObject wrappedEvent = new JSONObject(token);
            eventList.add(wrappedEvent);
        }
        spArr = new JSONArray(eventList);
        cpParams.put("$cp", commonParamsObj);
        cpParams.put("$sp", spArr);
        cpParams.put("$tp", new JSONObject());
        rootObj = new JSONObject(cpParams);
        return rootObj;
    }

    /**
     * 请求头：
     * 1.X-Friday-Appid 应用标识
     * 2.X-Friday-Time 当前时间，单位为毫秒
     * 3.X-Friday-Ver SDK的版本号
     * 4.Cookie
     * 以及自定义的请求头
     *
     * @return request.getHeaders()
     */
    private static Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Friday-Appid", SdkConfig.getAppKey());
        headers.put("X-Friday-Time", Long.toString(System.currentTimeMillis()));  //13位unix时间戳
        headers.put("X-Friday-Ver", "0.1.12");
        headers.put("Cookie", ReportUploader.sessionCookie());
        // Custom parameters are added last, so any with the same name replace the fixed headers
        // above.
        headers.putAll(SdkConfig.getCustomParams());

        return headers;
    }

    private static String sessionCookie() {
        return SESSION_COOKIE;
    }

    /**
     * The maps are merged in this order, so on a key clash the later map wins and custom objects
     * override all the others.
     */
    private static JSONObject buildBody(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.putAll(ReportUploader.buildCommonParams(context));
        params.putAll(buildAppParams(context));
        params.putAll(buildNetworkParams(context));
        params.putAll(SdkConfig.getCustomObjects());

        return new JSONObject(params);
    }

    private static Map<String, String> buildCommonParams(Context context) {
        //不变参数
        if (commonParams.size() == 0) {
            Map<String, String> hardwareParams = AppInfo.getHardwareInfo();

            commonParams.put("device_model", hardwareParams.get("device_model"));
            commonParams.put("os", hardwareParams.get("os"));
            commonParams.put("os_version", hardwareParams.get("os_version"));
            commonParams.put("device_board", hardwareParams.get("device_board"));
            commonParams.put("device_brand", hardwareParams.get("device_brand"));
            commonParams.put("device_manutime", hardwareParams.get("device_manutime"));
            commonParams.put("device_manuid", hardwareParams.get("device_manuid"));
            commonParams.put("device_name", hardwareParams.get("device_name"));

            String deviceId = SdkConfig.getDeviceId();
            commonParams.put("$tid", deviceId);  //设备唯一标志
            int timeZoneOffset = AppInfo.getTimeZoneOffset(context);  //时区偏移量
            String timeZone = Integer.toString(timeZoneOffset);
            // A positive offset gets an explicit plus sign: 8 becomes "+8", -5 stays "-5" from
            // Integer.toString, and 0 stays "0".
            if (timeZoneOffset > 0) {
                timeZone = "+" + timeZone;
            }
            commonParams.put("timezone", timeZone);  //有正负号
            commonParams.put("cpu", AppInfo.getCpuName());  //CPU型号
            commonParams.put("device_id", deviceId);  //唯一设备识别码
            commonParams.put("res", AppInfo.getResolution(context));     //分辨率
            // The same id is sent raw under $tid and device_id, and through HashUtil.md5 under
            // deviceid_md5.
            commonParams.put("deviceid_md5", HashUtil.md5(deviceId));  //唯一设备识别码 MD5
            String[] countryAndLang = AppInfo.getCountryAndLanguage(context);
            commonParams.put("country", countryAndLang[0]);
            commonParams.put("language", countryAndLang[1]);
        }
        return commonParams;
    }

    private static HashMap<String, String> buildNetworkParams(Context context) {
        // Cleared and refilled on each call. buildBody copies the returned shared map via putAll.
        networkParams.clear();

        networkParams.put("mc", SdkConfig.getPackageName());

        String carrierName = AppInfo.getCarrierName(context);  //运营商
        networkParams.put("carrier", carrierName);

        final String[] networks = AppInfo.getNetworkTypes(context);
        String accessWay;
        // TextUtils.isEmpty treats null and "" alike, so a missing entry is sent as an empty
        // string rather than left out.
        if (TextUtils.isEmpty(networks[0])) {
            accessWay = "";
        } else {
            accessWay = networks[0];
        }
        networkParams.put("access", accessWay);  //接入方式

        String subAccessWay;
        if (TextUtils.isEmpty(networks[1])) {
            subAccessWay = "";
        } else {
            subAccessWay = networks[1];
        }
        networkParams.put("access_subtype", subAccessWay);  //细分类型

        return networkParams;
    }

    private static HashMap<String, String> buildAppParams(Context context) {
        if (appParams.size() == 0) {
            appParams.clear();
            int versionCode = DeviceIdProvider.getVersionCode(context);
            appParams.put("version_code", String.valueOf(versionCode));

            appParams.put("package_name", context.getPackageName());  //包名

            String version = DeviceIdProvider.getVersionName(context);
            appParams.put("app_version", version);  //versionName

            appParams.put("sdk_type", "Android");

            String flavor = SdkConfig.getAppName();
            // Optional keys are added only for non-null values, so an absent value is left out
            // instead of being sent as null.
            if (flavor != null) {
                appParams.put("flavor", flavor);
            }
            String osVersion = SdkConfig.getUserId();
            if (osVersion != null) {
                appParams.put("custom_os_version", osVersion);
            }
            String deviceModel = SdkConfig.getChannel();
            if (deviceModel != null) {
                appParams.put("custom_device_model", deviceModel);
            }
        }
        return appParams;
    }
}
