/*
 * Volley success callback that prints the response text and resumes the suspended caller with that
 * same text.
 */
package ru.elvetec.gamelib

import com.android.volley.Response

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetResponseListener(
    private val continuation: Continuation<String>
) :
    Response.Listener<String> {
    override fun onResponse(respond: String) {
        println("Network_Log answer Get $respond")
        continuation.resume(respond)

    }

}
