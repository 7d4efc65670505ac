package com.renvivex.analytics.core;

import com.renvivex.analytics.Constants;

import java.util.List;

/**
 * 权限变化回调
 */
public interface PermissionCallback {

    /**
     * 授权成功
     */
    void onGranted();

    /**
     * 授权失败
     *
     * @param requestCode 请求码
     * @param deniedPermissions 授权失败权限列表
     */
    void onDenied(int requestCode, List<String> deniedPermissions);

    /**
     * 请求码
     */
    class RequestCodes {
        public static final int CODE_1001 = 1001;
        public static final int CODE_1002 = 1002;
        public static final int CODE_1003 = 1003;
        public static final int CODE_1004 = 1004;

        private RequestCodes() {
            throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
        }
    }
}
