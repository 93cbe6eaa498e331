package ru.elvetec.gamelib

import com.android.volley.toolbox.StringRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.jvm.internal.Ref

suspend fun secureGetRequestCoroutine(finalValue:Ref.ObjectRef<String?>, myServer:String, path:String, services: NetServices){
    finalValue.element = suspendCancellableCoroutine{continuation->
        val url="https://${myServer}/${path}"
        println("Network_Log start Get url= $url")
        val stringRequest = StringRequest(url, SecureGetResponseListener(continuation), SecureGetErrorListener(path, continuation))
        // Adding to the queue only starts the request, and the coroutine stays suspended until a
        // listener calls resume.
        services.queue.add(stringRequest)
    }
}
