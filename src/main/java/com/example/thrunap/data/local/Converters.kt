/*
 * Converts integer lists to comma-joined text for Room, and back again.
 */
package com.example.thrunap.data.local

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun fromIntList(value: List<Int>?): String? {
        // A null list stays null, and an empty list becomes an empty string, which toIntList reads
        // back as an empty list.
        return value?.joinToString(",")
    }

    // Puste lub nieliczbowe elementy są pomijane
    @TypeConverter
    fun toIntList(value: String?): List<Int> {
        return if (value.isNullOrEmpty()) {
            emptyList()
        } else {
            value.split(",").mapNotNull { it.toIntOrNull() }
        }
    }
}
