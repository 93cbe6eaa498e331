/*
 * Queues analytics strings in sendCash and posts them to the application's servers from a single
 * background job. send drains the queue to each server in turn, and on the first reply other than
 * "ok" moves on to the next server. Logging overrides do nothing or only print the stack trace.
 * The encode and decode helpers shift each UTF-8 byte by one, so "abc" encodes to "bcd".
 */
package ru.elvetec.gamelib

import android.os.Build
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class MyAnalytics (val myApplication: MyApplication) : MyAnalyticsStack() {
    val logTag = "MyAnalytics"
    val sendCash = ConcurrentLinkedQueue<String>()
    var sendProgress : Deferred<Unit?>? = null
    val eventName = "event"
    val errorName = "error"
    val packageName = myApplication.packageName
    val sdk = Build.VERSION.SDK_INT.toString()
    val version = myApplication.packageManager.getPackageInfo(packageName, 0).versionName.toString()
    val charset = Charset.forName("UTF-8")

    fun decode (string : String) : String {
        return String (string.toByteArray(charset).map { (it.toInt() - 1).toByte()}.toByteArray(), charset)
    }

    fun encode (string : String) : String {
        return String (string.toByteArray(charset).map { (it.toInt() + 1).toByte()}.toByteArray(), charset)
    }

    override fun i(tag: String, msg: String) {
    }

    override fun e (e: Throwable, text: String?) {
        e.printStackTrace()
    }

    fun send() {
        // Only one send job runs at a time, and a call made while one is still running returns at
        // once.
        if (sendProgress?.isCompleted == false) return
        sendProgress = MyThreads.scopeDef.async {
            myApplication.netServices.myJavaServers.forEach { server ->
                while(true) sendCash.poll()?.let {
                    val result = myApplication.netServices.httpsPostRequest (server, "analytics/","$it")
                    if (result != "ok") {
                        // The failed message goes back to the tail of the queue, and the remaining
                        // messages are offered to the next server.
                        sendCash.add(it); return@forEach
                    }
                } ?: return@forEach
            }
        }
    }


}

fun toJsonString(tag: String, text: String) = "[[\"$tag\"],[\"$text\"]]"
/**
 * Produces a nested array string with the class name, then the message and text only when they are
 * non-null, then at most five stack frames, each as ["frame"].
 */
fun toJsonString(e: Throwable, textData: String?) = "[[\"${e.javaClass.name}\"]," +
        "${if (e.message == null) "" else "[\"${e.message}\"],"}" +
        "${if (textData == null) "" else "[\"$textData\"],"}" +
        "${e.stackTrace.take(5).joinToString ("\"],[\"", "[\"", "\"]")}]"
