package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * Answer to a RemoteControlRequest with the UDP port for touch data.
 */
public class RemoteControlResponse extends BaseResponse {

    private int port;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
