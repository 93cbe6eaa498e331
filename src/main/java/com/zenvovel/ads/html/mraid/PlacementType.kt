/*
 * Lists the MRAID placement types with their bridge values, which are quoted once on first use.
 */
package com.zenvovel.ads.html.mraid

import org.json.JSONObject

internal enum class PlacementType(
    private val value: String
) {

    INLINE("inline"),
    INTERSTITIAL("interstitial");

    val quotedValue: String by lazy { JSONObject.quote(value) }

}
