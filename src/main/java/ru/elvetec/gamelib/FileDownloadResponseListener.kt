/*
 * Volley success callback for a file download: it writes the response bytes to saveFile on
 * MyThreads.scopeNet, then resumes the waiting coroutine with that file, or with null if anything
 * throws.
 */
package ru.elvetec.gamelib

import com.android.volley.Response
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FileDownloadResponseListener(private val services: NetServices,
                                   private val path:String,
                                   private val saveFile:File,
                                   private val continuation: Continuation<File?>
) :Response.Listener<ByteArray>{
    override fun onResponse(responseBody: ByteArray?) {
        services.myApplication.myAnalitics.d("Network_Log", "file $path  -have data")
        // the file is written on the network scope, not on the Volley callback thread
        MyThreads.scopeNet.launch {
            try {
                saveFile.writeBytes(responseBody!!)
                continuation.resume(saveFile)
                services.myApplication.myAnalitics.d("Network_Log", "file $path  -loaded")

            }
            catch (th:Throwable){
                th.printStackTrace()
                continuation.resume(null)
            }
        }
    }
}
