/*
 * Request body carrying one event and its extras, which Gson writes under the keys "event" and
 * "extras". Either value may be null.
 */
package com.zenvovel.ads.events.api

import com.google.gson.annotations.SerializedName
import com.zenvovel.ads.api.requests.AdRequest
import com.zenvovel.ads.events.api.models.AdEvent2
import com.zenvovel.ads.models.Extras

internal open class EventRequest(
    @SerializedName("event")
    private val event: AdEvent2?,
    @SerializedName("extras")
    private val extras: Extras?,
) : AdRequest()
