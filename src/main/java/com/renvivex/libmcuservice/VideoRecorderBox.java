package com.renvivex.libmcuservice;

import com.renvivex.libmcuservice.aidl.IMcuService;

/**
 * Video recorder box. IMcuService hands out no video recorder service, so this box only keeps its
 * callback and its place among the connections; it sends no requests.
 */
public class VideoRecorderBox extends AbstractMailbox {

    private AbsRecorderCallback mCallback;

    VideoRecorderBox(AbsRecorderCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void initService(IMcuService service) {
    }

    @Override
    protected void clearService() {
    }

    @Override
    protected void onWorkDone() {
    }

    @Override
    protected void release() {
        mCallback = null;
    }

    public static abstract class AbsRecorderCallback {
    }
}
