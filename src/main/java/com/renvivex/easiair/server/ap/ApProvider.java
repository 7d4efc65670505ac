/*
 * Source that reports whether its access point is on and describes it.
 */
package com.renvivex.easiair.server.ap;

public interface ApProvider {

	boolean isApEnabled();

	ApInfo getApInfo();

}
