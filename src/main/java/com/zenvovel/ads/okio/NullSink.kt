/*
 * Provides an Okio sink that discards written bytes, never times out, and ignores flush and close.
 */
package com.zenvovel.ads.okio

import okio.Buffer
import okio.Sink
import okio.Timeout

class NullSink : Sink {
    override fun timeout(): Timeout = Timeout.NONE
    /**
     * Clearing the source counts the bytes as consumed without copying them anywhere.
     */
    override fun write(source: Buffer, byteCount: Long) = source.clear()
    override fun close() {}
    override fun flush() {}
}
