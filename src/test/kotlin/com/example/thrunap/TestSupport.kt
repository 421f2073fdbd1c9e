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

/**
 * The settings DataStore is likewise kept by its delegate for the whole process: forget it so each
 * test reads and writes the settings file of its own application.
 */
fun resetSettingsDataStore() {
    val holder = Class.forName("com.example.thrunap.data.preferences.SettingsRepositoryKt")
    val delegate = holder.getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
}

/** FileProvider caches its roots per authority in a static map; each test has a new cache folder. */
fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
