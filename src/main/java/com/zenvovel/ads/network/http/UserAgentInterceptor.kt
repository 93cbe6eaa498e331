/*
 * OkHttp interceptor that adds a User-Agent header to every request it sees. It uses the
 * device-provided value when one exists, and otherwise an SDK version and API level string.
 */
package com.zenvovel.ads.network.http

import android.os.Build
import com.zenvovel.ads.ZenvovelSdk
import com.zenvovel.ads.device.DeviceUserAgentProvider
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal object UserAgentInterceptor : Interceptor {

    private val defaultUserAgent by lazy {
        "Zenvovel/${ZenvovelSdk.version} Android/${Build.VERSION.SDK_INT}"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .withUserAgent()
        return chain.proceed(request)
    }

    private fun Request.withUserAgent(): Request {
        val userAgent = DeviceUserAgentProvider.getUserAgent() ?: defaultUserAgent
        // addHeader appends rather than replaces, so a request that already has a User-Agent ends
        // up carrying two.
        return newBuilder()
            .addHeader("User-Agent", userAgent)
            .build()
    }
}
