package ru.elvetec.gamelib

import android.util.Log

/**
 * The logging calls made all over the program. Each one reaches the Android log; MyAnalytics
 * narrows what it keeps.
 */
open class MyAnalyticsStack {
    private val defaultTag = "MyAnalytics"

    fun d(msg: String) = d(defaultTag, msg)

    open fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    open fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun i(tag: String, msg: Any?) = i(tag, msg.toString())

    open fun e(e: Throwable, text: String? = null) {
        Log.e(defaultTag, text ?: e.toString(), e)
    }
}
