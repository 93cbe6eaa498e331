/*
 * Volley error callback for a file download that logs the failed path and ends the wait with no
 * file.
 */
package ru.elvetec.gamelib

import com.android.volley.Response
import com.android.volley.VolleyError
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FileDownloadErrorListener(private val services:NetServices,
                                private val path:String,
                                private val continuation: Continuation<File?>):Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        error?.printStackTrace()
        services.myApplication.myAnalitics.d("Network_Log", "file $path  -dawnload ERROR")
        // Null is the failure signal, and the success path resumes with the saved file instead.
        continuation.resume(null)
    }
}
