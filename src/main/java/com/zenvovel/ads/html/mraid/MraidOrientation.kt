/*
 * Maps MRAID orientation strings to device screen orientations; NONE carries no screen orientation
 * at all.
 */
package com.zenvovel.ads.html.mraid

import com.zenvovel.ads.device.ScreenOrientation

internal enum class MraidOrientation(
    val screenOrientation: ScreenOrientation? = null,
    val value: String
) {

    LANDSCAPE(ScreenOrientation.LANDSCAPE, "landscape"),
    NONE(value = "none"),
    PORTRAIT(ScreenOrientation.PORTRAIT, "portrait");

    companion object {

        /**
         * The match is exact and case-sensitive, and an unmatched string throws
         * NoSuchElementException.
         */
        fun fromValue(value: String) = values().first { it.value == value }

    }

}
