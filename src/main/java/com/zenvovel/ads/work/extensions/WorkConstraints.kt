package com.zenvovel.ads.work.extensions

import androidx.work.Constraints
import androidx.work.NetworkType

/**
 * Requires a connected network for the work to run.
 */
internal fun Constraints.Builder.withConnectedNetwork(): Constraints.Builder =
    setRequiredNetworkType(NetworkType.CONNECTED)
