/*
 * Takes a downloaded body from a request callback and writes it to the target file on the network
 * coroutine scope. It then resumes the waiting coroutine with that file, or with null if writing
 * fails.
 */
package ru.elvetec.gamelib

import com.android.volley.Response
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.launch

class FileRequestSuccessListener(
    private val services: NetServices, private val path: String, private val saveFile: File,
    private val cont: Continuation<File?>
) : Response.Listener<ByteArray?> {
    override fun onResponse(response: ByteArray?) {
        services.myApplication.myAnalitics.d("Network_Log","file $path  -have data")
        // The write runs on the network scope rather than in the callback, and the suspended
        // caller stays paused until resume is called.
        MyThreads.scopeNet.launch {
            try {
                // a missing body ends up in the error branch below
                saveFile.writeBytes(response!!)
                cont.resume(saveFile)
                services.myApplication.myAnalitics.d("Network_Log","file $path  -loaded")
            } catch (e: Throwable) {
                services.myApplication.myAnalitics.d("Network_Log","file $path  -load error")
                e.printStackTrace()
                cont.resume(null)
            }
        }
    }
}
