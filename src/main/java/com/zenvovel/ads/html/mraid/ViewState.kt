/*
 * Lists the MRAID view states; quotedValue gives each value as a JavaScript string literal and is
 * computed once.
 */
package com.zenvovel.ads.html.mraid

import org.json.JSONObject

internal enum class ViewState(
    private val value: String
) {

    DEFAULT("default"),
    EXPANDED("expanded"),
    HIDDEN("hidden"),
    LOADING("loading"),
    RESIZED("resized");

    val quotedValue: String by lazy { JSONObject.quote(value) }

}
