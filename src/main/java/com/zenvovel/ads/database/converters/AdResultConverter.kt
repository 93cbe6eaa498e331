/*
 * Lets Room store AdResult columns as JSON text and read them back. A null value is returned as
 * null in both directions.
 */
package com.zenvovel.ads.database.converters

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.zenvovel.ads.AdResult
import com.zenvovel.ads.internal.extensions.toJson
import com.zenvovel.ads.utils.JsonParser

internal class AdResultConverter {

    @TypeConverter
    fun toJson(value: AdResult?): String? {
        return value?.toJson()
    }

    @TypeConverter
    fun fromJson(value: String?): AdResult? {
        return value?.let {
            // An anonymous TypeToken subclass captures AdResult as the target type for the parser.
            JsonParser.fromJson<AdResult>(it, object : TypeToken<AdResult>() {}.type)
        }
    }

}
