/*
 * Extends the result code and reason of BaseResponse with the receiver's control mode, type, name,
 * version, window limit and list of functions.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * Answer to a ConnectRequest, with what the receiver is and supports.
 */
public class ConnectResponse extends BaseResponse {

    /**
     * These fields have setters only; this class gives no way to read them back.
     */
    private int controlMode;
    private int receiverType;
    private String receiverName;
    private String receiverVersion;
    private int maxWindowCount;
    /**
     * Functions are plain int codes here, unlike the Function objects in BaseGranted, and the
     * array is stored by reference.
     */
    private int[] functions;

    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }

    public void setReceiverType(int receiverType) {
        this.receiverType = receiverType;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverVersion(String receiverVersion) {
        this.receiverVersion = receiverVersion;
    }

    public void setMaxWindowCount(int maxWindowCount) {
        this.maxWindowCount = maxWindowCount;
    }

    public int[] getFunctions() {
        return functions;
    }

    public void setFunctions(int[] functions) {
        this.functions = functions;
    }
}
