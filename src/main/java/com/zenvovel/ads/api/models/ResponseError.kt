/*
 * Error payload with a code and description, both null when omitted.
 */
package com.zenvovel.ads.api.models

import com.google.gson.annotations.SerializedName

data class ResponseError(

    @SerializedName("code")
    val code: String? = null,

    @SerializedName("description")
    val description: String? = null

)
