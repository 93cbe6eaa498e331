/*
 * A Room row that caches one AdResult per ad unit id. The converters turn the result into JSON and
 * the date into milliseconds.
 */
package com.zenvovel.ads.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.zenvovel.ads.AdResult
import com.zenvovel.ads.database.converters.AdResultConverter
import com.zenvovel.ads.database.converters.DateConverter
import java.util.Date

@Entity(tableName = "ad_result_cache")
@TypeConverters(AdResultConverter::class, DateConverter::class)
internal data class AdResultCache(
    @PrimaryKey val adUnitId: String,
    val adResult: AdResult,
    val date: Date = Date(),
)
