/*
 * Stores Date as epoch milliseconds for Room and converts back; null stays null.
 */
package com.zenvovel.ads.database.converters

import androidx.room.TypeConverter
import java.util.Date

internal class DateConverter {

    @TypeConverter
    fun dateToLong(date: Date?) = date?.time

    @TypeConverter
    fun longToDate(dateln: Long?) = dateln?.let(::Date)

}
