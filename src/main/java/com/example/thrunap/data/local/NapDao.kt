/*
 * Declares the Room queries for nap logs and tested sensors. Writes and single reads suspend,
 * while the full nap log list is a Flow that emits again whenever nap_logs changes, newest start
 * time first.
 */
package com.example.thrunap.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NapDao {
    // --- Operacje na logach drzemek ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNapLog(napLog: NapLog)

    @Query("SELECT * FROM nap_logs ORDER BY startTime DESC")
    fun getAllNapLogs(): Flow<List<NapLog>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM nap_logs WHERE id = :id")
    suspend fun getNapLogById(id: Long): NapLog?

    @Query("DELETE FROM nap_logs WHERE id = :id")
    suspend fun deleteNapLogById(id: Long)

    /**
     * An empty ids list matches nothing and deletes no rows.
     */
    @Query("DELETE FROM nap_logs WHERE id IN (:ids)")
    suspend fun deleteNapLogsByIds(ids: List<Long>)

    @Query("DELETE FROM nap_logs")
    suspend fun deleteAll()

    // --- Operacje na testowanych sensorach ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTestedSensor(sensor: TestedSensor)

    /**
     * Uses SQLite's default binary collation, so names starting with uppercase letters sort before
     * lowercase ones.
     */
    @Query("SELECT * FROM tested_sensors ORDER BY name ASC")
    suspend fun getAllTestedSensors(): List<TestedSensor>
}
