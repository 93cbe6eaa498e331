/*
 * Tells whether a cache entry is stale. For example, with maxTime 5 and unit SECONDS, an entry
 * saved 5000 ms ago is expired, because 5000 >= 5000.
 */
package com.zenvovel.ads.database.extensions

import com.zenvovel.ads.database.models.AdResultCache
import java.util.Date
import java.util.concurrent.TimeUnit

internal fun AdResultCache.isExpired(
    maxTime: Long,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
) = (Date().time - date.time) >= unit.toMillis(maxTime)
