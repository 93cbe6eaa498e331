package ru.elvetec.gamelib

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.jvm.internal.Ref

/**
 * Same as securePostRequestCoroutine but over plain http; the stored value comes from the Plain
 * post listeners.
 */
suspend fun plainPostRequestCoroutine(finalValue:Ref.ObjectRef<Any?>, myServer:String, path:String,services:NetServices, requestBody:String){
    finalValue.element = suspendCancellableCoroutine<String?> { continuation ->
        val url = "http://$myServer/$path"
        val responseListener = PostResponseListener(continuation)
        val errorListener = PostErrorListener(continuation)
        val postRequest = PostLoggingStringRequest(requestBody, url, responseListener, errorListener)
        services.queue.add(postRequest)
    }
}
