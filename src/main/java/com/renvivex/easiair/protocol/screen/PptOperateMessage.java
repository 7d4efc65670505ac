package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * PPT control from the receiver: 0 exit, 1 previous, 2 next.
 */
public class PptOperateMessage extends Message {

    private int operate;

    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }
}
