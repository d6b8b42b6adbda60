/*
 * Replacement for the retry library's callable: calls the wrapped callable again, as its policy
 * says, until it returns, and throws the failure that the policy gives up on.
 */
package com.amazon.retry;

import java.util.concurrent.Callable;

public class RetryingCallable<T> implements Callable<T> {

    private final Callable<T> callable;
    private final RetryPolicy policy;

    public RetryingCallable(Callable<T> callable, RetryPolicy policy) {
        this.callable = callable;
        this.policy = policy;
    }

    @Override
    public T call() throws Exception {
        for (int attempt = 1;; attempt++) {
            try {
                return callable.call();
            } catch (Exception failure) {
                long delay = policy.getDelayBeforeRetryMillis(attempt, failure);
                if (delay < 0) {
                    throw failure;
                }
                Thread.sleep(delay);
            }
        }
    }
}
