/*
 * Hosts an MRAID ad creative. The page sends commands as mraid-scheme URLs, and the view answers
 * by injecting calls on mraidbridge that carry placement, state, viewability and screen geometry.
 * Geometry comes from ScreenMetricsFactory snapshots cached in screenMetrics. After each state
 * change a ViewObserver job takes a fresh snapshot and sends it again. Every handled command ends
 * with nativeCallComplete, and a failing command first sends an error event.
 */
package com.zenvovel.ads.html.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebViewClient

import com.zenvovel.ads.AdEvent
import com.zenvovel.ads.device.ActivityOrientation
import com.zenvovel.ads.device.ViewObserver
import com.zenvovel.ads.extensions.toUri
import com.zenvovel.ads.html.HtmlWebView
import com.zenvovel.ads.internal.extensions.hasScheme
import com.zenvovel.ads.internal.extensions.isViewable

import kotlinx.coroutines.Job

import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class MraidWebView(
    context: Context,
    private val placementType: PlacementType
) : HtmlWebView(context) {

    /**
     * This is the latest geometry snapshot; the observer started by updateScreenMetrics replaces
     * it.
     */
    private var screenMetrics: MraidScreenMetrics? = null
    /**
     * This is the live observer job; only one is kept, because each restart cancels the previous
     * one.
     */
    private var updateJob: Job? = null

    /* Overridden methods */

    override fun createWebViewClient(): WebViewClient = MraidWebViewClient()

    /**
     * HIDDEN must be sent before the job is cancelled, because notifyState calls
     * updateScreenMetrics and starts a new observer job; cancelling in the other order would leave
     * that job running.
     */
    override fun destroy() {
        notifyState(ViewState.HIDDEN)
        updateJob?.cancel()
        super.destroy()
    }

    /**
     * URLs with the mraid scheme become bridge commands; all other URLs go to the base view's
     * handling.
     */
    override fun handleUrl(uri: Uri) {
        if (uri.hasScheme("mraid")) {
            handleMraidUri(uri)
            return
        }

        super.handleUrl(uri)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        notifyScreenMetrics()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isDestroyed) return
        // The check is posted to the view's message queue, so isViewable runs after this callback
        // has returned rather than inside it.
        post { notifyViewability() }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isDestroyed) return
        post { notifyViewability() }
    }

    /* Public methods */

    fun notifyPlacementType() {
        // The value is JSON-quoted, so it reaches the script as a string literal, for example
        // "inline".
        val value = placementType.quotedValue
        injectJavascript("mraidbridge.setPlacementType($value)")
    }

    fun notifyReady() {
        injectJavascript("mraidbridge.notifyReadyEvent()")
    }

    fun notifyScreenMetrics() {
        // Before the observer's first snapshot one is taken here.
        val metrics = screenMetrics ?: ScreenMetricsFactory.createScreenMetrics(this).also { screenMetrics = it }

        // Any missing rect skips only its own setter. Current position and the size-change event
        // are always sent. For example, an ad at left 0, top 100, sized 320x50, yields
        // setCurrentPosition(0,100,320,50) and notifySizeChangeEvent(320,50).
        metrics.scaledScreenRect?.also {
            val size = "${it.width()},${it.height()}"
            injectJavascript("mraidbridge.setScreenSize($size)")
        }

        metrics.scaledRootViewRect?.also {
            val size = "${it.width()},${it.height()}"
            injectJavascript("mraidbridge.setMaxSize($size)")
        }

        metrics.scaledContainerRect?.also {
            val position = "${it.left},${it.top},${it.width()},${it.height()}"
            injectJavascript("mraidbridge.setDefaultPosition($position)")
        }

        metrics.scaledAdRect.also {
            val position = "${it.left},${it.top},${it.width()},${it.height()}"
            injectJavascript("mraidbridge.setCurrentPosition($position)")

            val size = "${it.width()},${it.height()}"
            injectJavascript("mraidbridge.notifySizeChangeEvent($size)")
        }
    }

    fun notifyState(state: ViewState) {
        val value = state.quotedValue
        injectJavascript("mraidbridge.setState($value)")
        // Each state change restarts geometry observation, so positions are re-reported after
        // layouts that the state change may cause.
        updateScreenMetrics()
    }

    fun notifySupports(
        sms: Boolean,
        telephone: Boolean,
        calendar: Boolean,
        storePicture: Boolean,
        inlineVideo: Boolean
    ) {
        // Kotlin Booleans interpolate as the JavaScript literals true and false.
        injectJavascript("mraidbridge.setSupports($sms,$telephone,$calendar,$storePicture,$inlineVideo)")
    }

    fun notifyViewability() {
        val visible = isViewable()
        injectJavascript("mraidbridge.setIsViewable($visible)")
    }

    fun updateScreenMetrics() {
        // The parent is observed too, but only when it is a View; otherwise only the web view is
        // watched.
        val views = listOfNotNull(this, parent as? View)
        updateJob?.cancel()
        updateJob = ViewObserver.observe(views) {
            // The cache is replaced before the metrics are pushed, so notifyScreenMetrics sends
            // the new snapshot instead of the old one.
            screenMetrics = ScreenMetricsFactory.createScreenMetrics(this)
            notifyScreenMetrics()
        }
    }

    /* Private methods */

    private fun dispatchCommand(command: String, params: Map<String, String>) {
        // Command names other than the three matched below are logged and otherwise ignored.
        logger.d("Received MRAID command: $command")
        params.forEach { (key, value) -> logger.d("- $key: $value") }
        when (command) {
            "setOrientationProperties" -> {
                setOrientationProperties(params)
            }
            "close" -> {
                onAdEvent(AdEvent.CLOSE)
            }
            "open" ->  {
                openUrlCommand(params)
            }
        }
    }

    /**
     * Handles MRAID-related URIs. These are URIs that start with the `mraid` scheme.
     */
    private fun handleMraidUri(uri: Uri) {
        val command = uri.host ?: return
        // A repeated query key has its values joined by commas, so ?a=1&a=2 gives a -> "1,2".
        val params = hashMapOf<String, String>().apply {
            uri.queryParameterNames.forEach {
                uri.getQueryParameters(it).joinToString(",").let { joined -> put(it, joined) }
            }
        }

        // Any throwable from a command becomes an error event for that command. nativeCallComplete
        // follows in both cases, so the script always hears that the call has ended.
        try {
            dispatchCommand(command, params)
        } catch (t: Throwable) {
            notifyError(command, t.message)
        }

        notifyNativeCallComplete(command)
    }

    private fun notifyError(command: String, message: String?) {
        // JSONObject.quote escapes and wraps both strings, so quotes or newlines in a message
        // cannot break the injected call.
        val command = JSONObject.quote(command)
        val message = JSONObject.quote(message ?: "Unknown error")
        injectJavascript("window.mraidbridge.notifyErrorEvent($command, $message)")
    }

    private fun notifyNativeCallComplete(command: String) {
        val command = JSONObject.quote(command)
        injectJavascript("window.mraidbridge.nativeCallComplete($command)")
    }

    private fun openUrlCommand(params: Map<String, String>) {
        // A missing or unparseable url does nothing. A parsed URL goes back through handleUrl, so
        // a nested mraid URL is dispatched as a command again.
        params["url"]?.toUri()?.also(::handleUrl)
    }

    private fun setOrientationProperties(params: Map<String, String>) {
        // Inline placements ignore orientation requests, and the request is also dropped unless
        // the context is an Activity.
        if (placementType == PlacementType.INLINE) return
        val activity = context as? Activity ?: return

        // toBoolean yields true only for "true" in any letter case; every other string yields
        // false.
        val allowOrientationChange = params["allowOrientationChange"]?.toBoolean()
        // An unknown orientation string throws in fromValue, and handleMraidUri reports it as an
        // error event.
        val forceOrientation = params["forceOrientation"]?.let { MraidOrientation.fromValue(it) }

        // A missing parameter throws IllegalArgumentException here, and that error reaches the
        // page through notifyError.
        requireNotNull(allowOrientationChange)
        requireNotNull(forceOrientation)

        // NONE with changes allowed leaves the orientation alone. NONE with changes disallowed
        // continues and passes a null screenOrientation.
        if (forceOrientation == MraidOrientation.NONE && allowOrientationChange) return

        ActivityOrientation.setOrientation(activity, forceOrientation.screenOrientation)
    }

}
