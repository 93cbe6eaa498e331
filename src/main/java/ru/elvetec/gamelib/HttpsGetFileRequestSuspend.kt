/*
 * Suspends the caller while an HTTPS GET for a file is queued. It stores whatever value the
 * continuation is resumed with in the shared reference, which is the saved File or null when the
 * success listener resumes it.
 */
package ru.elvetec.gamelib

import com.android.volley.Request
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

class HttpsGetFileRequestSuspend(
    private val finalValue: Ref.ObjectRef<Any?>,
    private val myServer: String,
    private val path: String,
    private val services: NetServices,
    private val saveFile: File
) {
    suspend fun run() {
        // Both listeners share this continuation, so the one that resumes it decides the stored
        // value.
        finalValue.element = suspendCancellableCoroutine { cont ->
            val stringRequest: NetServices.InputStreamVolleyRequest =
                NetServices.InputStreamVolleyRequest(
                    Request.Method.GET,
                    "https://$myServer/$path",
                    FileRequestSuccessListener(services, path, saveFile, cont),
                    FileDownloadErrorListener(services, path, cont),
                    null
                )
            services.queue.add(stringRequest)
        }
    }
}
