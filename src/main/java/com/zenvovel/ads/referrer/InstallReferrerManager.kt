package com.zenvovel.ads.referrer

import android.content.Context
import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.google.gson.reflect.TypeToken
import com.zenvovel.ads.common.PreferenceStore
import com.zenvovel.ads.internal.extensions.put
import com.zenvovel.ads.referrer.extensions.awaitInstallReferrer
import com.zenvovel.ads.referrer.factories.ReferrerDetailsFactory
import com.zenvovel.ads.referrer.models.InstallReferrer
import com.zenvovel.ads.utils.AsyncManager
import com.zenvovel.ads.utils.JsonParser
import kotlinx.coroutines.Deferred

internal object InstallReferrerManager : AsyncManager<InstallReferrer?>() {

    private var installReferrerClient: InstallReferrerClient? = null

    /**
     * Returns the cached [InstallReferrer] if available, or null.
     */
    fun readCachedReferrer(context: Context): InstallReferrer? {
        val prefs = PreferenceStore.getPreferences(context)

        // A stored value that fails to parse yields null instead of throwing.
        return kotlin.runCatching {
            prefs
                .getString("installReferrer", null)
                ?.let { JsonParser.fromJson(it, object : TypeToken<InstallReferrer>() {}.type) }
        }.getOrNull()
    }

    /**
     * Asynchronously fetches the install referrer details from the device.
     *
     * If a referrer is successfully fetched, it triggers the scheduling of
     * the referrer recording process. The result can be awaited using the returned [Deferred].
     *
     * @param context The application context.
     * @return A [Deferred] that will complete with the [InstallReferrer] details,
     *         or null if fetching fails or is not possible.
     */
    fun fetchAsync(context: Context) = fetchAsync {
        val referrer = fetchReferrerSuspend(context)
        // Only a non-null referrer schedules recording. A cached referrer schedules it again on
        // every fetch, and tryRecordReferrer then skips it once the recorded flag is set.
        if (referrer != null) InstallReferrerRecorder.scheduleRecording(context)
        referrer
    }

    /**
     * Retrieves an existing [InstallReferrerClient] instance or creates a new one if it doesn't exist.
     *
     * This client is used to communicate with the Google Play Store to retrieve install referrer details.
     *
     * @param context The application context.
     * @return The existing or newly created [InstallReferrerClient].
     */
    private fun getInstallReferrerClient(context: Context): InstallReferrerClient =
        installReferrerClient ?: createInstallReferrerClient(context).also {
            // The client is built on first use and then kept and reused for the life of this
            // object.
            installReferrerClient = it
        }

    /**
     * Creates and returns a new [InstallReferrerClient] instance.
     *
     * This function is responsible for initializing the client required to communicate
     * with the Google Play Store for fetching install referrer details.
     *
     * @param context The application context.
     * @return A new instance of [InstallReferrerClient].
     */
    private fun createInstallReferrerClient(context: Context): InstallReferrerClient =
        InstallReferrerClient.newBuilder(context).build()


    /**
     * This checks key presence only; the stored value may still read back as null.
     */
    fun hasCachedReferrer(context: Context) =
        PreferenceStore.getPreferences(context).contains("installReferrer")

    /**
     * Suspending function to fetch the [InstallReferrer] from the device.
     *
     * This function handles checking for a cached referrer, fetching from the
     * [InstallReferrerClient] if not cached, caching the newly fetched referrer,
     * and handling potential errors during the process.
     *
     * @param context The application context.
     * @return The fetched [InstallReferrer], or null if fetching fails or is not possible.
     */
    private suspend fun fetchReferrerSuspend(context: Context) =
        kotlin.runCatching {
            // Once the key exists, the Play client is not queried again and the cached value is
            // returned, even if it reads back as null.
            if (hasCachedReferrer(context))
                readCachedReferrer(context)
            else
                awaitInstallReferrer(getInstallReferrerClient(context)) {
                    // A missing or unconvertible referrer becomes null rather than an error, and
                    // that null is still passed to cacheReferrer.
                    kotlin.runCatching { installReferrer?.let { ReferrerDetailsFactory.create(it) } }.getOrNull()
                }.also { referrer -> cacheReferrer(context, referrer) }
        }.getOrNull()

    /**
     * Caches the provided [InstallReferrer] in the application's preferences.
     *
     * The referrer is stored using the key "installReferrer".
     *
     * @param context The application context.
     * @param referrer The [InstallReferrer] object to cache.
     */
    private fun cacheReferrer(context: Context, referrer: InstallReferrer?) {
        val prefs = PreferenceStore.getPreferences(context)
        // edit without commit = true applies the change asynchronously, so the write is not on
        // disk when this returns.
        prefs.edit { put("installReferrer", referrer) }
    }

}
