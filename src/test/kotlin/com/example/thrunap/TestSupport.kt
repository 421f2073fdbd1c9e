package com.example.thrunap

import com.example.thrunap.data.local.AppDatabase

/**
 * AppDatabase keeps one instance per process, but Robolectric gives every test a new application
 * and a new files folder: close the instance and forget it so each test opens its own database.
 */
fun resetDatabaseSingleton() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
