/*
 * Interceptor that writes request and response lines, headers and full bodies to ZenvovelLog at
 * verbose level.
 */
package com.zenvovel.ads.network.http

import com.zenvovel.ads.ZenvovelLog
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

internal val loggingInterceptor: Interceptor = HttpLoggingInterceptor { ZenvovelLog.v(it) }
    .apply { setLevel(HttpLoggingInterceptor.Level.BODY) }
