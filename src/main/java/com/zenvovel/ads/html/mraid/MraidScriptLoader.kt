/*
 * Opens the bundled MRAID script asset as a stream for the caller.
 */
package com.zenvovel.ads.html.mraid

import android.content.Context

internal object MraidScriptLoader {

    private const val FILENAME = "zenvovel_mraid.js"

    fun loadScript(context: Context) = context.assets.open(FILENAME)

}
