package ru.elvetec.gamelib

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.jvm.internal.Ref

/**
 * Sends requestBody over HTTPS and stores in finalValue.element whatever value the post listeners
 * resume with.
 */
suspend fun securePostRequestCoroutine(finalValue:Ref.ObjectRef<Any?>, myServer:String, path:String,services:NetServices, requestBody:String){
    finalValue.element = suspendCancellableCoroutine<String?> { continuation ->
        val url = "https://$myServer/$path"
        val responseListener = PostResponseListener(continuation)
        val errorListener = PostErrorListener(continuation)
        val postRequest = PostLoggingStringRequest(requestBody, url, responseListener, errorListener)
        services.queue.add(postRequest)
    }
}
