package com.renvivex.easiair.protocol;

/**
 * Tells the other side that a function stopped: type 1 = local/client, 2 = remote/server, -1 = error.
 */
public class CloseBaseResponse extends BaseResponse {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
