/*
 * Holds one event record whose seven string fields map through Gson SerializedName keys to JSON
 * properties of the same names.
 */
package ru.elvetec.gamelib

import com.google.gson.annotations.SerializedName

data class AnyEvent(
    @SerializedName("type") val type: String,
    @SerializedName("packageName") val packageName: String,
    @SerializedName("sdk") val sdk: String,
    @SerializedName("version") val version: String,
    @SerializedName("time") val time: String,
    @SerializedName("tag") val tag: String,
    @SerializedName("event") val event: String
)
