/*
 * Declares the Room database, version 1, whose only table is tracks and whose DAO Room generates
 * from trackDao.
 */
package com.ralvarix.aura.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.ralvarix.aura.data.local.dao.TrackDao
import com.ralvarix.aura.data.local.entity.TrackEntity

@Database(entities = [TrackEntity::class], version = 1, exportSchema = false)
abstract class AuraDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
}
