package unnamed

import java.util.concurrent.TimeUnit

/**
 * The attempts and failures of the last [lengthMillis] ms, kept in [bucketCount] buckets that
 * are reused as time moves on. Times are System.nanoTime() values.
 */
class TimeWindow(private val lengthMillis: Long, private val bucketCount: Int) {
    /**
     * A 60000 ms window in 6 buckets gives 10000 ms each; maxOf keeps a window shorter than its
     * bucket count from giving 0 and a division by zero.
     */
    private val bucketMillis = maxOf(1L, lengthMillis / bucketCount)
    /**
     * Long.MIN_VALUE marks a bucket never used, which failureRate skips.
     */
    private val starts = LongArray(bucketCount) { Long.MIN_VALUE }
    private val attempts = IntArray(bucketCount)
    private val failures = IntArray(bucketCount)

    fun recordAttempt(nanos: Long) {
        attempts[bucketAt(nanos)]++
    }

    fun recordFailure(nanos: Long) {
        failures[bucketAt(nanos)]++
    }

    /** The share of the window's attempts that failed, 0 when there were none. */
    fun failureRate(nanos: Long): Double {
        val now = TimeUnit.NANOSECONDS.toMillis(nanos)
        var tried = 0
        var failed = 0
        for (i in 0 until bucketCount) {
            // A bucket counts only while its start is less than lengthMillis ago, so old slices
            // drop out before they are reused.
            if (starts[i] != Long.MIN_VALUE && now - starts[i] < lengthMillis) {
                tried += attempts[i]
                failed += failures[i]
            }
        }
        // 3 failures out of 4 attempts give 0.75.
        return if (tried == 0) 0.0 else failed.toDouble() / tried
    }

    /** The bucket for this time, emptied first when it last held an older slice of time. */
    private fun bucketAt(nanos: Long): Int {
        // Floors to the bucket's start: 12345 ms with 10000 ms buckets gives start 10000 and, with
        // 6 buckets, index 1.
        val start = TimeUnit.NANOSECONDS.toMillis(nanos) / bucketMillis * bucketMillis
        val index = ((start / bucketMillis) % bucketCount).toInt()
        // A different start means the bucket last held an older slice, so its counts are reset
        // before use.
        if (starts[index] != start) {
            starts[index] = start
            attempts[index] = 0
            failures[index] = 0
        }
        return index
    }
}

/** Failures in a row, up to [limit]. */
class FailureCounter(private val limit: Int) {
    private var count = 0

    fun increment() {
        count++
    }

    fun reset() {
        count = 0
    }

    /**
     * The count keeps rising past the limit; only reset brings it back under.
     */
    fun isReached(): Boolean = count >= limit
}

/** A breaker opens when the share of failed attempts in [window] is above [threshold]. */
class BreakerConfig(val window: TimeWindow, val threshold: Double)

/** Open while [counter] has seen enough failures in a row and the failure rate is too high. */
class BreakerPolicy(private val config: BreakerConfig, private val counter: FailureCounter) {
    /**
     * Both must hold: a long run of failures with a low rate in the window keeps the breaker
     * closed.
     */
    fun isOpen(nanos: Long): Boolean =
        counter.isReached() && config.window.failureRate(nanos) > config.threshold

    fun onAttempt(nanos: Long) = config.window.recordAttempt(nanos)

    /**
     * A success resets the run, which alone closes the breaker even while the window's rate is
     * still high.
     */
    fun onSuccess() = counter.reset()

    fun onFailure(nanos: Long) {
        counter.increment()
        config.window.recordFailure(nanos)
    }
}

/**
 * Lets attempts through until they keep failing, then refuses them until the failures have left
 * the time window; one success closes it again.
 */
class CircuitBreaker(private val policy: BreakerPolicy) {
    /**
     * TimeWindow and FailureCounter have no locks of their own; these methods serialize every
     * access to them.
     */
    @Synchronized
    fun allow(nanos: Long): Boolean {
        // Refused attempts are not recorded, so the window's rate drops only as failed buckets age
        // out.
        if (policy.isOpen(nanos)) return false
        policy.onAttempt(nanos)
        return true
    }

    @Synchronized
    fun recordSuccess() = policy.onSuccess()

    @Synchronized
    fun recordFailure(nanos: Long) = policy.onFailure(nanos)
}
