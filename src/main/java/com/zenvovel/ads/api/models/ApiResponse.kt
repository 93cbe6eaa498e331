/*
 * Generic envelope that Gson fills from a response body with an error, a typed result and a
 * success flag.
 */
package com.zenvovel.ads.api.models

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(

    @SerializedName("error")
    val error: ResponseError? = null,

    @SerializedName("result")
    val result: T? = null,

    @SerializedName("success")
    val success: Boolean = false

) {

    /**
     * Labels the output "Response" rather than with the class name.
     */
    override fun toString(): String =
        "Response(error=$error, result=$result, success=$success)"
}
