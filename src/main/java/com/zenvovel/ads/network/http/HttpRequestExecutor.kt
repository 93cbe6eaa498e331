/*
 * Runs requests through one shared OkHttp client with a disk cache, and returns the response body
 * as bytes or as a stream, or null on any failure. Callers first build a request with getRequest,
 * which returns null for bad URLs, then pass it with a Context; the first such call creates the
 * client.
 */
package com.zenvovel.ads.network.http

import android.content.Context
import com.zenvovel.ads.cache.utils.CacheDirectories
import com.zenvovel.ads.okhttp.OkHttpBuilder
import com.zenvovel.ads.okhttp.extensions.consume
import com.zenvovel.ads.okhttp.extensions.execute
import java.io.InputStream
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Executes HTTP requests using OkHttp with caching.
 */
internal object HttpRequestExecutor {

    /**
     * Set once by getClient under the object's lock, then reused for every later request.
     */
    private var sharedClient: OkHttpClient? = null

    // region General

    suspend fun fetchBytes(context: Context, request: Request): ByteArray? = executeRequest(
        context, request
    ) { it.bytes() }

    /**
     * Requests the given URL and returns whether a response was received.
     * Does not throw exceptions.
     */
    suspend fun probeUrl(context: Context, url: String): Boolean {
        val request = getRequest(url) ?: return false
        return executeRequest(context, request, ResponseBody::consume) != null
    }

    // endregion

    // region Streams

    suspend fun executeStream(context: Context, request: Request): InputStream? = executeRequest(
        context, request
    ) { it.byteStream() }

    // endregion

    @Synchronized
    private fun getClient(context: Context): OkHttpClient {
        // Using applicationContext stops the long-lived client from holding onto an Activity or
        // other short-lived Context.
        return sharedClient ?: createClient(context.applicationContext).also {
            sharedClient = it
        }
    }

    private fun createClient(context: Context): OkHttpClient {
        val cache = createCache(context)
        return OkHttpBuilder.create {
            this.cache(cache)
        }
    }

    private fun createCache(context: Context) = CacheDirectories.getCacheDir(context).let {
        Cache(it, CacheDirectories.getCacheSize(it))
    }

    /**
     * Any exception from creating the client, executing the request or running block becomes null,
     * so callers cannot tell failures apart.
     */
    private suspend fun <T : Any> executeRequest(
        context: Context,
        request: Request,
        block: (ResponseBody) -> T
    ) = runCatching { getClient(context).execute(request, block) }.getOrNull()

    fun getRequest(
        url: String?,
        block: (Request.Builder.() -> Unit)? = null
    ): Request? = runCatching {
        // A null or empty URL gives null without building anything; an unparseable URL makes url()
        // throw, and runCatching also turns that into null.
        if (url.isNullOrEmpty()) return@runCatching null
        Request.Builder().url(url)
            .apply { block?.invoke(this) }
            .build()
    }.getOrNull()

}
