// Stand-in for com.evrebex.rmi (remote input library, not served): where input events are written.
package com.evrebex.rmi;

public interface ISender {
    /** Writes one Linux input event (type, code, value); true when it went out. */
    boolean write(int type, int code, int value);
}
