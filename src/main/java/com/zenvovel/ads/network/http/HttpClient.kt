package com.zenvovel.ads.network.http

import com.zenvovel.ads.okhttp.OkHttpBuilder
import com.zenvovel.ads.okhttp.extensions.execute
import com.zenvovel.ads.utils.JsonParser
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * HTTP client for requests whose responses are ignored. Redirects are not followed.
 */
internal object HttpClient {

    private val jsonMediaType by lazy {
        MediaType.parse("application/json; charset=utf-8")
    }

    private val client: OkHttpClient by lazy {
        OkHttpBuilder.create {
            addInterceptor(RequestInterceptor)
            // A 3xx response ends the call, and its target is never requested.
            followRedirects(false)
            followSslRedirects(false)
        }
    }

    /**
     * Sends a request to the specified URL, ignoring the response.
     */
    suspend fun fetchUrl(url: String?) {
        // A null, empty or malformed URL gives no request, so nothing is sent and nothing is
        // thrown.
        getRequest(url)?.let { executeRequest(it) }
    }

    /**
     * Posts the given body as JSON to the specified URL.
     */
    suspend fun postUrl(url: String?, body: Any) {
        // The caller's block runs after the cache control is set, so post() only changes the
        // method and body.
        getRequest(url) {
            post(createBody(body))
        }?.let { executeRequest(it) }
    }

    /**
     * Executes the given [Request].
     */
    suspend fun executeRequest(request: Request) {
        client.execute(request)
    }

    /**
     * Serializes the given body into a JSON request body.
     */
    private fun createBody(body: Any): RequestBody =
        RequestBody.create(jsonMediaType, JsonParser.toJson(body))

    /**
     * Builds a request for the given URL that always bypasses the cache.
     */
    private fun getRequest(
        url: String?,
        block: (Request.Builder.() -> Unit)? = null
    ) = HttpRequestExecutor.getRequest(url) {
        // Every call goes to the server even when a cached response exists.
        cacheControl(CacheControl.FORCE_NETWORK)
        block?.invoke(this)
    }

}
