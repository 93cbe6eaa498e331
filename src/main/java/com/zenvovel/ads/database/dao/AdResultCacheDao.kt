/*
 * Gives Room access to the ad_result_cache table: it looks up the cached result for one ad unit
 * and writes entries.
 */
package com.zenvovel.ads.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenvovel.ads.database.models.AdResultCache

@Dao
internal interface AdResultCacheDao {

    @Query(
        """
        SELECT * 
        FROM ad_result_cache 
        WHERE adUnitId = :adUnitId LIMIT 1
        """
    )
    /**
     * Returns null when no row has this adUnitId.
     */
    fun getByAdUnitId(adUnitId: String): AdResultCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg cache: AdResultCache)

}
