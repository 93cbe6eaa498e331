package com.zenvovel.ads.atomic

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A simple flag that can be set and reset atomically.
 *
 * @param initialValue The initial value of the flag.
 * @constructor Creates a new [AtomicFlag].
 */
internal class AtomicFlag(private val initialValue: Boolean = false) {

    private val flag = AtomicBoolean(initialValue)

    /**
     * Returns the current flag.
     */
    fun get() = flag.get()

    /**
     * Sets the flag. If the flag is already set, this will throw an exception.
     */
    fun setOrThrow() {
        val success = trySet()
        // require throws IllegalArgumentException when the flag is already set.
        require(success) { "Flag is already set" }
    }

    /**
     * Resets the flag.
     */
    fun reset() {
        // Restores initialValue, which need not be false. If it is true, trySet fails until
        // tryReset runs.
        flag.set(initialValue)
    }

    /**
     * Tries to set the flag. If the flag is already set, this will return false.
     *
     * @return True if the flag was set, false otherwise.
     */
    fun trySet() = flag.compareAndSet(false, true)

    /**
     * Tries to reset the flag. If the flag is already reset, this will return false.
     *
     * @return True if the flag was reset, false otherwise.
     */
    fun tryReset() = flag.compareAndSet(true, false)

}
