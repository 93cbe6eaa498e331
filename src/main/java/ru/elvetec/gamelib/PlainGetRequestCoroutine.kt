package ru.elvetec.gamelib

import com.android.volley.toolbox.StringRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.jvm.internal.Ref

suspend fun plainGetRequestCoroutine(finalValue: Ref.ObjectRef<String?>, myServer:String, path:String, services: NetServices){
    finalValue.element = suspendCancellableCoroutine { continuation->
        val url="http://${myServer}/${path}"
        println("Network_Log start Get url= $url")
        // The two-listener StringRequest constructor issues a GET, and both listeners resume this
        // same continuation.
        val stringRequest = StringRequest(url, PlainGetResponseListener(continuation), PlainGetErrorListener(path, continuation))
        services.queue.add(stringRequest)
    }
}
