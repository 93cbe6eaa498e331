package com.zenvovel.ads.referrer

import android.content.Context
import androidx.core.content.edit
import com.zenvovel.ads.ZenvovelLog
import com.zenvovel.ads.ZenvovelSdk
import com.zenvovel.ads.api.ApiServiceHolder
import com.zenvovel.ads.api.factories.RequestFactory
import com.zenvovel.ads.common.PreferenceStore
import com.zenvovel.ads.internal.extensions.checkInitialized
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal object InstallReferrerRecorder {

    /**
     * MainScope runs launches on the main dispatcher under a SupervisorJob, so one failed
     * recording does not cancel later ones.
     */
    private val scope by lazy { MainScope() }
    /**
     * Catches failures from launched recordings and only logs them, so they do not reach the
     * thread's uncaught-exception handler.
     */
    private val exceptionHandler = LoggingExceptionHandler()

    fun isReferrerRecorded(context: Context) =
        PreferenceStore.getPreferences(context).getBoolean("installReferrerRecorded", false)

    /**
     * Schedules the recording of the install referrer.
     *
     * The recording is passed to [ZenvovelSdk.wait], which will eventually call
     * [tryRecordReferrer] to handle the actual recording logic.
     *
     * @param context The application context.
     */
    fun scheduleRecording(context: Context) {
        // The Boolean result of tryRecordReferrer is discarded here.
        ZenvovelSdk.wait { tryRecordReferrer(context) }
    }

    /**
     * Attempts to record the install referrer for the given context.
     *
     * This function first ensures that the SDK is initialized and that the referrer
     * has not already been recorded to prevent redundant operations.
     * If these conditions are met, it launches a coroutine to perform the actual
     * recording of the install referrer.
     *
     * The recording process involves fetching referrer details and sending them
     * via an API call. If the recording is successful, a flag is set in
     * SharedPreferences to prevent future attempts.
     *
     * @param context The application context.
     * @return True if the recording process was successfully launched, false otherwise.
     *         Note: This does not guarantee that the referrer was successfully sent to the server,
     *         only that the attempt was made.
     */
    fun tryRecordReferrer(context: Context) =
        runCatching {
            // An uninitialized SDK throws, which runCatching turns into false.
            ZenvovelSdk.checkInitialized()

            if (isReferrerRecorded(context)) {
                // require(false) throws IllegalArgumentException, so an already-recorded referrer
                // makes this return false.
                require(false)
            }

            launchRecording(context)
            // True only means the coroutine was launched, not that the server call succeeded.
            true
        }.getOrDefault(false)

    /**
     * Launches a coroutine to asynchronously record the install referrer.
     *
     * This function utilizes the internal [scope] to launch a new coroutine. Inside
     * the coroutine, it performs the following steps:
     * 1. Creates an ad request using [RequestFactory.createAdRequest].
     * 2. Checks if the install referrer is present in the ad request. If not, it throws
     *    an exception to prevent further processing.
     * 3. Sends the ad request to the server using [ApiServiceHolder.apiService.logReferrer].
     * 4. If the referrer logged successfully, it marks the referrer as recorded in
     *    SharedPreferences to avoid redundant recording.
     *
     * Any exceptions occurring within the coroutine are handled by the
     * [exceptionHandler].
     *
     * @param context The application context.
     * @return The [Job] associated with the launched coroutine, allowing for potential
     *         cancellation or further management if needed.
     */
    private fun launchRecording(context: Context) =
        scope.launch(exceptionHandler) {
            val request = RequestFactory.createAdRequest(context, includeExtras = false)
            // A failed check goes to exceptionHandler and leaves the flag unset, so a later
            // tryRecordReferrer can try again.
            require(request.app?.installReferrer != null) {
                "Install referrer is not available"
            }

            ApiServiceHolder.apiService.logReferrer(request)

            // Persist flag to prevent redundant recording
            PreferenceStore.getPreferences(context).edit {
                putBoolean("installReferrerRecorded", true)
            }
        }

    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            ZenvovelLog.d("Failed to record install referrer", exception)
        }
    }

}
