/*
 * Volley success callback used by the plain GET: it prints the response body and resumes the
 * waiting coroutine with it.
 */
package ru.elvetec.gamelib

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PlainGetResponseListener(private val continuation: Continuation<String?>):Response.Listener<String> {
    override fun onResponse(response: String?) {
        println("Network_Log answer Get $response")
        continuation.resume(response)
    }
}
