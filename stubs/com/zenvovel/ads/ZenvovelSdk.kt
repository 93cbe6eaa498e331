/*
 * Stand-in for the Zenvovel ad SDK, which is not rebuilt here: only the members that
 * velravan.alexey.myadsYandex.WortisAds calls. It never fills an ad, so the game's no-ad paths run.
 */
package com.zenvovel.ads

import android.content.Context

object ZenvovelSdk {
    fun initialize(context: Context, appId: String, onInitialized: () -> Unit) {
        onInitialized()
    }
}

object AdSettings {
    fun setChildDirected(context: Context, childDirected: Boolean) {}

    fun setMaxAdContentRating(context: Context, rating: AdContentRating) {}
}

enum class AdContentRating { G }

class AdError(val message: String) {
    override fun toString() = "AdError($message)"

    companion object {
        const val NO_FILL = "no fill"
    }
}

class RevenueData
