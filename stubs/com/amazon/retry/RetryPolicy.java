/*
 * Replacement for the retry library's policy: it decides whether and when a failed attempt is
 * made again.
 */
package com.amazon.retry;

public interface RetryPolicy {

    /**
     * @param attempt number of the attempt that failed, starting at 1
     * @param failure what the attempt threw
     * @return milliseconds to wait before the next attempt, or a negative value to give up
     */
    long getDelayBeforeRetryMillis(int attempt, Throwable failure);
}
