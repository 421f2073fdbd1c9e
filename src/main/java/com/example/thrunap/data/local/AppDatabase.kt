/*
 * Defines the Room database that holds nap logs and tested sensors, and hands out one shared
 * instance through getDatabase, which callers use to reach NapDao.
 */
package com.example.thrunap.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [NapLog::class, TestedSensor::class], version = 13, exportSchema = true)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun napDao(): NapDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The application context is used so the cached database does not keep an Activity
            // alive; fallbackToDestructiveMigration drops and rebuilds the tables on a version
            // change that has no migration, which deletes saved data.
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "thrunap_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
