/*
 * Volley error callback for the https GET: it prints the path and stack trace, then resumes the
 * waiting coroutine with null, so the caller's result is null.
 */
package ru.elvetec.gamelib

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class SecureGetErrorListener(val path:String,
                             private val continuation: Continuation<String?>):Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        println("Network_Log error Get $path")
        error?.printStackTrace()
        continuation.resume(null)
    }
}
