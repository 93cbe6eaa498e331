/*
 * Stand-in for the Zenvovel ad SDK's consent manager (not rebuilt): no consent form is needed,
 * so the callback runs at once.
 */
package com.zenvovel.ads.consent

import android.app.Activity

object ConsentManager {
    fun requestIfRequired(activity: Activity, onDone: (Boolean) -> Unit) {
        onDone(false)
    }
}
