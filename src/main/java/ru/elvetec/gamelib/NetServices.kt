/*
 * Wraps a Volley request queue in suspend functions that send GET and POST requests, or download
 * bytes into a file, each making two timed attempts and returning null when both fail.
 * GameRatesDawnloader builds on the POST call. On construction it cancels any unfinished earlier
 * download kept in future, then tries each host in myJavaServers in turn and hands the parsed
 * Player entries to the menu. FileHelper tries each server in myFileServers for file downloads and
 * file lists, and it also reads local files line by line. send writes a message with a trailing
 * marker over a raw socket. The server lists are mutable fields filled by callers, and every HTTP
 * call shares the one queue.
 */
package ru.elvetec.gamelib

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Random
import java.util.concurrent.Callable
import kotlin.coroutines.resume
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * network core
 */
class NetServices(val myApplication: MyApplication) {
    companion object {
        const val TAG = "Network_Log"
        private const val settingsFolder = "ad_settings/"
        const val END_OF_STRING = "|?!|!|!?|"
        const val GAME_RATE = "game_rate"
    }
    var fileHelper = FileHelper()
    /**
     * One queue is built per instance from the application context; every HTTP method here adds
     * its request to it, and Volley then invokes their listeners.
     */
    val queue: RequestQueue = Volley.newRequestQueue(myApplication)
    var myJavaServers = arrayListOf<String>()
    var myFileServers = arrayListOf<String>()
    /**
     * Holds the coroutine of the latest rates download so that a new GameRatesDawnloader can
     * cancel it.
     */
    var future: Deferred<*>? = null

    /**
     * Returns the stored "device_id", creating it on first call by joining the decimal strings of
     * two random ints, e.g. 12 and -7 give "12-7"; later calls read the stored value back, so the
     * ID stays fixed while storage keeps it.
     */
    fun getDeviceID(): String {
        val prefValue = myApplication.storage.getString("device_id")
        if (prefValue == null) {
            val deviceId = Random().nextInt().toString() + Random().nextInt().toString()
            myApplication.storage.setAny("device_id", deviceId)
            return deviceId
        } else {
            return prefValue
        }
    }
    /**
     * Body of the rates POST: device ID, login, package name and total score joined by "|", e.g.
     * "12-7|bob|pkg|340".
     */
    private fun createRequest(): String {
        return getDeviceID() +"|"+ myApplication.login +"|"+ myApplication.packageName +
            "|"+ myApplication.scoreAllLevels
    }
    /**
     * Each read of this property calls loadRates again; its value is Unit, so only that side
     * effect matters.
     */
    val gameRates: Unit
        get() = myApplication.loadRates()

    /**
     * Each of the two attempts waits at most delay/2 ms, so the default 5000 gives two 2500 ms
     * tries; a timeout or an error response leaves result null, which triggers the single retry,
     * and the second result is returned as is.
     */
    suspend fun httpsGetRequest(myServer: String, path: String, delay: Long = 5000): String? {
        println("Network_Log start Get " + path)
        var result: String? = null
        withTimeoutOrNull(delay / 2) {
            // The listener resumes with the body, or with null on any Volley error; when the
            // timeout fires first, the suspension is cancelled and result keeps null.
            result = suspendCancellableCoroutine<String?> { continuation ->
                queue.add(StringRequest(Request.Method.GET, myServer + path,
                    Response.Listener<String> { answer -> continuation.resume(answer) },
                    Response.ErrorListener { continuation.resume(null) }))
            }
        }
        if (result != null) return result
        // retry once
        withTimeoutOrNull(delay / 2) {
            result = suspendCancellableCoroutine<String?> { continuation ->
                queue.add(StringRequest(Request.Method.GET, myServer + path,
                    Response.Listener<String> { answer -> continuation.resume(answer) },
                    Response.ErrorListener { continuation.resume(null) }))
            }
        }
        return result
    }

    /**
     * Same two-attempt pattern as the GET, but each attempt has a fixed 5000 ms limit, so a
     * failing call takes about 10 s in all.
     */
    suspend fun httpsPostRequest(myServer: String, path: String, requestBody: String): String? {
        println("Network_Log start post " + path + " " + requestBody)
        var result: String? = null
        withTimeoutOrNull(5000) {
            result = suspendCancellableCoroutine<String?> { continuation ->
                queue.add(object : StringRequest(Request.Method.POST, myServer + path,
                    Response.Listener<String> { answer -> continuation.resume(answer) },
                    Response.ErrorListener { continuation.resume(null) }) {
                    // Overriding getBody makes the POST carry requestBody as UTF-8 bytes.
                    override fun getBody(): ByteArray = requestBody.toByteArray()
                })
            }
        }
        if (result != null) return result
        // retry once
        withTimeoutOrNull(5000) {
            result = suspendCancellableCoroutine<String?> { continuation ->
                queue.add(object : StringRequest(Request.Method.POST, myServer + path,
                    Response.Listener<String> { answer -> continuation.resume(answer) },
                    Response.ErrorListener { continuation.resume(null) }) {
                    override fun getBody(): ByteArray = requestBody.toByteArray()
                })
            }
        }
        return result
    }

    /**
     * All work runs from init, so creating an instance starts a download; the class has no other
     * public member.
     */
    inner class GameRatesDawnloader() {

        init{
            // The Callable blocks its scopeNet thread: for each host it starts the POST on
            // scopeDef and waits for it with runBlocking, so hosts are tried strictly one after
            // another.
            val runnable = Callable<Any> {
                myApplication.myAnalitics.d(TAG,"GameRatesDawnloader started myJavaServers.size()="+myJavaServers.size)
                for (host in myJavaServers) {
                    try {
                    myApplication.myAnalitics.d(TAG, "GameRatesDawnloader started $host")
                    val task = MyThreads.scopeDef.async {
                        httpsPostRequest(host, GAME_RATE, createRequest())
                    }
                    var message: String? = null
                    runBlocking {
                        message = task.await()
                    }
                    if (message != null) {
                        // The first non-null answer ends the loop with true whatever parceAnswer
                        // returns, so later hosts are not tried.
                        parceAnswer(message!!)
                        return@Callable true
                    }
                    } catch (e: Throwable) {
                        // A cancelled download (its thread interrupted) tries no further host.
                        if (e is InterruptedException) throw e
                    }
                }
                // Reached only when every host answered null or threw an error other than an
                // interrupt; the Callable then returns false.
                myApplication.myAnalitics.d("Game rates load error")
                false
            }
            // An unfinished earlier download is cancelled before the new one is stored in future;
            // cancelling interrupts its blocking wait.
            if(future != null && !future!!.isCompleted) future?.cancel()
            try {
                // runInterruptible lets cancelling future interrupt the thread that is blocked in
                // runBlocking.
                future = MyThreads.scopeNet.async { runInterruptible { runnable.call() } }
            } catch (e: Throwable){
                e.printStackTrace()
            }
        }

        /**
         * Only answers containing END_OF_STRING are parsed: the text up to the first "|" is
         * dropped, then fields are read as level|name|score triples, so "h|1|ann|50|2|bob|40|..."
         * gives Player(1,50,"ann") and Player(2,40,"bob"). Parsing stops at the first incomplete
         * triple or non-integer level or score, and the players already read are kept.
         */
        private fun parceAnswer(message: String): Boolean {
            if (message.contains(END_OF_STRING)) {
                var cutString = message.substring(message.indexOf("|") + 1)
                // 11 is only the initial capacity; the list grows past it.
                val playersScores = ArrayList<Player>(11)
                while (cutString.contains("|")) {
                    val levelString = cutString.substring(0, cutString.indexOf("|"))
                    cutString = cutString.substring(cutString.indexOf("|") + 1)
                    if (cutString.contains("|")) {
                        val nameString = cutString.substring(0, cutString.indexOf("|"))
                        cutString = cutString.substring(cutString.indexOf("|") + 1)
                        if (cutString.contains("|")) {
                            val scoreString = cutString.substring(0, cutString.indexOf("|"))
                            cutString = cutString.substring(cutString.indexOf("|") + 1)
                            try {
                                val level = levelString.toInt()
                                val scores = scoreString.toInt()
                                playersScores.add(Player(level, scores, nameString))
                            } catch (ex: Exception){
                                break
                            }
                        } else {
                            break
                        }
                    } else {
                        break
                    }
                }
                // A cancelled download has its thread interrupted, so its results are not shown.
                if (Thread.currentThread().isInterrupted) return false
                // Rates reach the screen only when the current menu is a Menu; otherwise the
                // parsed list is dropped, yet true is still returned.
                if (myApplication.myRenderer.interface3D.menu is Menu) {
                    (myApplication.myRenderer.interface3D.menu as Menu).createRates(playersScores)
                }
            } else {
                return false
            }
            return true
        }
    }

    inner class FileHelper(){
        /**
         * Starts the download on scopeDef and returns at once; doAfter runs afterwards whether or
         * not the download succeeded. The server path is folderName + fileName, while the file is
         * saved in filesDir under the bare fileName.
         */
        fun loadFile(fileName: String, folderName: String = settingsFolder, doAfter: Runnable? = null, override: Boolean = true){
            MyThreads.scopeDef.launch {
                downloadFile(folderName + fileName, File(myApplication.filesDir, fileName).path, override)
                doAfter?.run()
            }
        }

        /**
         * With override false, an existing local file is returned without any network call;
         * otherwise the servers are tried in order and the first saved file is returned, or null
         * when all fail or the list is empty.
         */
        suspend fun downloadFile(path: String, savePath: String, override: Boolean = true, delayMs: Long = 5000): File?{
            val file = File(savePath)
            if(!override && file.exists()){
                myApplication.myAnalitics.d(TAG, "file $savePath  -already downloaded")
                return file
            } else {
                for (server in myFileServers) {
                    val downloadedFile = httpsGetFileRequest(server, path, file, delayMs)
                    if (null != downloadedFile) return downloadedFile
                }
            }
            return null
        }

        /**
         * Requests folder/fileslist from each file server until one answers, splits the reply on
         * ", " and keeps names whose text after the last dot equals fileType; a name without a dot
         * is compared whole. E.g. "a.png, b.txt" with "png" gives ["a.png"].
         */
        suspend fun getFilesList(folder: String, fileType: String, delayMs: Long = 10000): List<String>? {
            val path = "${folder.trimEnd()}/fileslist"
            println("Network_Log get $path")
            var filesList: String? = null
            for (server in myApplication.netServices.myFileServers){
                filesList = myApplication.netServices.httpsGetRequest(server, path, delayMs)
                if(filesList != null) break
            }
            if(filesList == null) {
                println("Network_Log failed to load $path")
                return null
            }
            val arrayFiles = filesList.split(", ").filter { it.substring(it.lastIndexOf(".") + 1) == fileType }
            println("Network_Log ${arrayFiles.joinToString()}")
            return arrayFiles
        }

        @Throws(IOException::class)
        fun readFile(fileName: String, application: MyApplication): ArrayList<String> {
            var inputStream: FileInputStream
            val lines = ArrayList<String>()
            try{
                inputStream = application.openFileInput(fileName)
            } catch (ex: FileNotFoundException){
                return lines
            }
            // The nested use blocks close the reader, the stream reader and the file stream even
            // when reading throws.
            inputStream.use {
                InputStreamReader(it).use {
                    BufferedReader(it).use {
                        var name: String? = it.readLine()
                        while (name!=null){
                            if (name!="") lines.add(name)
                            name = it.readLine()
                        }
                        application.myAnalitics.d(TAG, "$fileName read success. ")
                    }
                }
            }
            return lines
        }
    }

    /**
     * Uses the same half-delay two-attempt scheme as httpsGetRequest, but the bytes overwrite
     * saveFile. A write failure resumes with null, so it counts as a failed attempt and leads to
     * the retry.
     */
    suspend fun httpsGetFileRequest(myServer: String, path: String, saveFile: File, delay: Long = 5000): File? {
        println("Network_Log start Get " + path)
        var mFile: File? = null
        withTimeoutOrNull(delay/2) {
            mFile = suspendCancellableCoroutine<File?> { continuation ->
                queue.add(InputStreamVolleyRequest(Request.Method.GET, myServer + path,
                    Response.Listener<ByteArray?> { response ->
                        var file: File? = null
                        if (response != null) {
                            try {
                                // The write runs inside the Volley listener, on Volley's delivery
                                // thread rather than in the calling coroutine.
                                saveFile.writeBytes(response)
                                file = saveFile
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        continuation.resume(file)
                    }, Response.ErrorListener {
                        it.printStackTrace()
                        continuation.resume(null)
                    }, null))
            }
        }
        if (mFile!=null) return mFile
        // retry once
        withTimeoutOrNull(delay/2) {
            mFile = suspendCancellableCoroutine<File?> { continuation ->
                queue.add(InputStreamVolleyRequest(Request.Method.GET, myServer + path,
                    Response.Listener<ByteArray?> { response ->
                        var file: File? = null
                        if (response != null) {
                            try {
                                saveFile.writeBytes(response)
                                file = saveFile
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        continuation.resume(file)
                    }, Response.ErrorListener {
                        it.printStackTrace()
                        continuation.resume(null)
                    }, null))
            }
        }
        return mFile
    }

    /**
     * Connects with a 1000 ms timeout, then writes msg followed by END_OF_STRING, the same marker
     * the rates parser requires in answers.
     */
    @Throws(IOException::class)
    fun send(host: String, port: Int, msg: String){
        println("send data:$msg")
        val socket = Socket()
        val newSocketAddress = InetSocketAddress(host, port)
        socket.connect(newSocketAddress, 1000)
        // waits until the connection answers or drops, then releases the socket
        MyThreads.scopeNet.launch {
            try {
                socket.getInputStream().read()
            } catch (e: IOException) {
            }
            socket.close()
        }

        // Closing a socket's output stream closes the socket itself, which also ends the
        // background read; the isClosed log line runs before that close.
        socket.getOutputStream().use {
            it.write((msg + END_OF_STRING).toByteArray())
            it.flush()
            myApplication.myAnalitics.d("socket.isClosed=" + socket.isClosed)
            it.close()
        }
    }

    /**
     * Delivers the raw response bytes without decoding them; parseNetworkResponse stores the
     * headers in responseHeaders and derives cache entries from them.
     */
    class InputStreamVolleyRequest(method: Int, mUrl: String?, private val mListener: Response.Listener<ByteArray?>,
                                   errorListener: Response.ErrorListener?,
                                   private val mParams: HashMap<String, String>?
    ) : Request<ByteArray?>(method, mUrl, errorListener) {
        var responseHeaders: Map<String, String>? = null
        /**
         * Volley uses these params for POST or PUT bodies; the calls in this class pass null.
         */
        public override fun getParams(): Map<String, String>? {
            return mParams
        }
        public override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray?> {
            responseHeaders = response.headers
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
        }
        public override fun deliverResponse(response: ByteArray?) {
            mListener.onResponse(response)
        }

        init {
            // Caching is turned off, so each request fetches its bytes from the server again.
            setShouldCache(false)
        }
    }
}
