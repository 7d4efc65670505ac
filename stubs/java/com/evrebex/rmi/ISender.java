// Stand-in for the vendor input-injection link (com.evrebex.rmi): a sink of Linux input events (type, code, value).
package com.evrebex.rmi;

public interface ISender {
    boolean open();

    boolean write(int type, int code, int value);

    void close();
}
