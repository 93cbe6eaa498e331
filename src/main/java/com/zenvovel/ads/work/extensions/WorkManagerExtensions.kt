/*
 * Guarded WorkManager helpers that check whether its network constraint proxy class loads and
 * fetch its instance.
 */
package com.zenvovel.ads.work.extensions

import android.content.Context
import androidx.work.WorkManager
import com.zenvovel.ads.utils.ClassChecker

/**
 * Checks whether the WorkManager network state constraint proxy is available.
 */
internal fun isConstraintProxyAvailable(context: Context) =
    ClassChecker.isClassAvailable(context, CONST_PROXY, false)

/**
 * getInstance throws when WorkManager is uninitialized; runCatching turns any failure into null.
 */
internal fun getWorkManagerOrNull(context: Context) = runCatching {
    WorkManager.getInstance(context)
}.getOrNull()

private const val CONST_PROXY = "androidx.work.impl.background.systemalarm.ConstraintProxy\$NetworkStateProxy"
