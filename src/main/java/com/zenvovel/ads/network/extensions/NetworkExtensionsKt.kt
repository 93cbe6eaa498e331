/*
 * Runs HttpClient.fetchUrl for each URL as a child coroutine; coroutineScope returns only after
 * every child finishes, so the returned Deferreds are already complete.
 */
package com.zenvovel.ads.network.extensions

import com.zenvovel.ads.network.http.HttpClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun HttpClient.fetchAll(urls: List<String>): List<Deferred<Unit>> = coroutineScope {
    urls.map { async { fetchUrl(it) } }
}

internal suspend fun HttpClient.fetchAsync(url: String): Deferred<Unit> = coroutineScope {
    async { fetchUrl(url) }
}
