package ru.elvetec.gamelib

import com.android.volley.Response
import com.android.volley.VolleyError
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Same contract as FileDownloadErrorListener: an error response resumes the download continuation
 * with null.
 */
class FileDownloadErrorListenerB(private val services:NetServices,
                                private val path:String,
                                private val continuation: Continuation<File?>): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        error?.printStackTrace()
        services.myApplication.myAnalitics.d("Network_Log", "file $path  -dawnload ERROR")
        continuation.resume(null)
    }
}
