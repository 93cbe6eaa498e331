/*
 * Builds an EventRequest and sends it with retry turned off.
 */
package com.zenvovel.ads.events.api

import android.content.Context
import com.zenvovel.ads.api.extensions.sendRequest
import com.zenvovel.ads.events.api.models.AdEvent2
import com.zenvovel.ads.models.Extras

internal object EventRequestSender {

    /**
     * Returns the request object itself, because apply returns its receiver.
     */
    suspend fun send(
        context: Context,
        event: AdEvent2?,
        extras: Extras?
    ) = EventRequest(
        event = event,
        extras = extras
    ).apply {
        sendRequest(context, retry = false)
    }

}
