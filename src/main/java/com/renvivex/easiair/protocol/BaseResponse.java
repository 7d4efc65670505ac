package com.renvivex.easiair.protocol;

/**
 * Reply carrying a result code (1 = success, negative = error) and a reason.
 */
public class BaseResponse extends Message {

    private int resultType;
    private String failReason;

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
