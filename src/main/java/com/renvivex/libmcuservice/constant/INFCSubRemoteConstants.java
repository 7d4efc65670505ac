/*
 * Result codes for sub-remote operations: 0 is failure and 1 is success.
 */
package com.renvivex.libmcuservice.constant;

public interface INFCSubRemoteConstants {
    int FAILURE = 0;
    int SUCCESS = 1;
}
