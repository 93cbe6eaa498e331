/*
 * Volley POST request whose body is the given string encoded to UTF-8 bytes; the response is
 * delivered as a string to the supplied listeners.
 */
package ru.elvetec.gamelib

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class PostLoggingStringRequest(
    private val requestBody: String, url: String,
    listener: Response.Listener<String>, errorListener: Response.ErrorListener
) :
    StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getBody(): ByteArray  = requestBody.encodeToByteArray()
}
