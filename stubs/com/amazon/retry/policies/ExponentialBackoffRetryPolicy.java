/*
 * Replacement for the retry library's exponential backoff policy: a failure of a recoverable class
 * is retried until maxAttempts attempts were made; the delay before attempt n + 1 is
 * multiplier * coefficient^(n - 1) milliseconds, passed through the delay post-processor.
 */
package com.amazon.retry.policies;

import com.amazon.retry.RetryPolicy;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongUnaryOperator;

public final class ExponentialBackoffRetryPolicy implements RetryPolicy {

    private final double backoffCoefficient;
    private final int maxAttempts;
    private final long multiplierMillis;
    private final List<Class<? extends Throwable>> recoverableThrowables;
    private final LongUnaryOperator delayPostProcessor;

    private ExponentialBackoffRetryPolicy(Builder builder) {
        backoffCoefficient = builder.backoffCoefficient;
        maxAttempts = builder.maxAttempts;
        multiplierMillis = builder.multiplierMillis;
        recoverableThrowables = builder.recoverableThrowables;
        delayPostProcessor = builder.delayPostProcessor;
    }

    @Override
    public long getDelayBeforeRetryMillis(int attempt, Throwable failure) {
        if (attempt >= maxAttempts || !isRecoverable(failure)) {
            return -1;
        }
        long delay = (long) (multiplierMillis * Math.pow(backoffCoefficient, attempt - 1));
        return delayPostProcessor.applyAsLong(delay);
    }

    private boolean isRecoverable(Throwable failure) {
        for (Class<? extends Throwable> recoverable : recoverableThrowables) {
            if (recoverable.isInstance(failure)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private double backoffCoefficient = 1.0;
        private int maxAttempts = 1;
        private long multiplierMillis = 0;
        private List<Class<? extends Throwable>> recoverableThrowables = Arrays.asList();
        private LongUnaryOperator delayPostProcessor = LongUnaryOperator.identity();

        public Builder withBackoffCoefficient(double coefficient) {
            backoffCoefficient = coefficient;
            return this;
        }

        public Builder withMaxAttempts(int attempts) {
            maxAttempts = attempts;
            return this;
        }

        public Builder withMultiplierMillis(long multiplier) {
            multiplierMillis = multiplier;
            return this;
        }

        @SafeVarargs
        public final Builder withRecoverableThrowables(Class<? extends Throwable>... throwables) {
            recoverableThrowables = Arrays.asList(throwables);
            return this;
        }

        public Builder withDelayPostProcessor(LongUnaryOperator postProcessor) {
            delayPostProcessor = postProcessor;
            return this;
        }

        public ExponentialBackoffRetryPolicy build() {
            return new ExponentialBackoffRetryPolicy(this);
        }
    }
}
