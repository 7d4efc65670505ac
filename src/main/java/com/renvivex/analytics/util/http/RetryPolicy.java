package com.renvivex.analytics.util.http;

/**
 * Timeout of one attempt, how many times a failed attempt is repeated, and how much the timeout
 * grows for each repeat (timeout += timeout * backoff).
 */
public class RetryPolicy {

    private int timeoutMs;
    private final int maxRetries;
    private final float backoff;
    private int retryCount;

    public RetryPolicy(int timeoutMs, int maxRetries, float backoff) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoff = backoff;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * @return false when no retry is left
     */
    public boolean retry() {
        if (retryCount >= maxRetries) {
            return false;
        }
        retryCount++;
        timeoutMs += (int) (timeoutMs * backoff);
        return true;
    }
}
