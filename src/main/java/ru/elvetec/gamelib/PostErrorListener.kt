/*
 * Volley POST error callback: prints the failure and stack trace, then resumes the waiting
 * coroutine with null so a failure reads as a missing result.
 */
package ru.elvetec.gamelib

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PostErrorListener(
    private val continuation: Continuation<String?>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        println("Network_Log error Post")
        error.printStackTrace()
        continuation.resume(null)
    }
}
