/*
 * Replacement for the retry library's delay post-processors.
 */
package com.amazon.retry.policies;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongUnaryOperator;

public final class DelayPostProcessors {

    private DelayPostProcessors() {
    }

    /** @return a post-processor turning a delay into a random delay below it (0 for no delay) */
    public static LongUnaryOperator createRandomAndLessThanDelayPostProcessor() {
        return delay -> delay > 0 ? ThreadLocalRandom.current().nextLong(delay) : 0;
    }
}
