/*
 * Watches the default SharedPreferences for the IABTCF_TCString key and forwards each non-empty
 * value to ConsentManager. register stores the application context and attaches the listener. It
 * then applies any value already stored. After that, later writes to the key reach applyTcString
 * through the listener. The context must be set before applyTcString runs, so register has to come
 * first.
 */
package com.zenvovel.ads.consent.iab

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zenvovel.ads.ZenvovelLog
import com.zenvovel.ads.atomic.AtomicFlag
import com.zenvovel.ads.consent.ConsentManager
import com.zenvovel.ads.extensions.requireNotEmpty

/**
 * Observes persisted IAB TC strings and keeps [ConsentManager] in sync.
 */
@SuppressLint("StaticFieldLeak")
internal object IabConsentObserver {

    private lateinit var context: Context

    private val isInitialized = AtomicFlag()

    /**
     * Android keeps SharedPreferences listeners only weakly, so this field holds a strong
     * reference that keeps the listener alive.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener(::onTcStringChanged)

    private fun onTcStringChanged(sp: SharedPreferences, key: String?) {
        when (key) {
            "IABTCF_TCString" -> applyTcString(sp)
        }
    }

    fun register(context: Context): Boolean = runCatching {
        isInitialized.setOrThrow()
        this.context = context.applicationContext

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        sp.registerOnSharedPreferenceChangeListener(preferenceListener)
        // The listener fires only on later changes, so this call picks up a value saved before
        // registration.
        applyTcString(sp)
    }.fold(
        onSuccess = { true },
        onFailure = { false }
    )

    /**
     * Any exception is turned into a false result, including one thrown by ConsentManager.
     */
    private fun applyTcString(sp: SharedPreferences): Boolean = runCatching {
        val tcString = sp.getString("IABTCF_TCString", null)

        tcString.requireNotEmpty()

        ZenvovelLog.d("Detected IAB TC string: $tcString")
        ConsentManager.setTcString(context, tcString)
    }.fold(
        onSuccess = { true },
        onFailure = { false }
    )

}
