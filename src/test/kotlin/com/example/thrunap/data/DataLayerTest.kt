/*
 * Robolectric tests of the nap DAO and SettingsRepository, run on real storage in the test
 * application's folders. Before and after each test, the database singleton and the settings
 * DataStore instance held by the delegate are closed or forgotten. This way every test opens an
 * empty database and an empty settings file instead of reusing the ones from an earlier test in
 * the same process. The DAO tests cover ordering, list columns and the delete paths. The settings
 * test covers defaults for keys never written, updates, clearing a key and resetting tips.
 */
package com.example.thrunap.data

import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.data.local.AppDatabase
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.data.local.TestedSensor
import com.example.thrunap.data.preferences.AppTheme
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.data.preferences.SettingsRepository
import com.example.thrunap.resetDatabaseSingleton
import com.example.thrunap.resetSettingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Before drops whatever an earlier test left in the process-wide instances. After closes the
     * database this test opened.
     */
    @Before
    @After
    fun reset() {
        resetDatabaseSingleton()
        resetSettingsDataStore()
    }

    /**
     * Builds a fixed 10-minute nap (600_000 ms), so that only the start and the sample lists vary;
     * log(5_000) ends at 605_000.
     */
    private fun log(start: Long, hr: List<Int> = emptyList(), rr: List<Int> = emptyList()) =
        NapLog(startTime = start, endTime = start + 600_000, durationMillis = 600_000,
            detectedSleepTime = null, averageHeartRate = 60.0, hrvScore = null,
            heartRateSamples = hr, rrIntervalSamples = rr)

    @Test
    fun napLogsComeBackNewestFirstWithTheirListsAndAreDeleted() = runBlocking {
        val dao = AppDatabase.getDatabase(context).napDao()
        // Naps are inserted out of start order (1000, 5000, 3000) so that the read-back order must
        // come from the query, not from insertion.
        dao.insertNapLog(log(1_000, hr = listOf(70, 65, 58), rr = listOf(850, 910)))
        dao.insertNapLog(log(5_000))
        dao.insertNapLog(log(3_000))

        val all = dao.getAllNapLogs().first()
        assertEquals(listOf(5_000L, 3_000L, 1_000L), all.map { it.startTime })
        // all[2] is the oldest nap. Its heart-rate and RR lists come back in their stored order.
        assertEquals(listOf(70, 65, 58), all[2].heartRateSamples)
        assertEquals(listOf(850, 910), all[2].rrIntervalSamples)
        // A nap saved with no samples reads back as an empty list, not as null.
        assertEquals(emptyList<Int>(), all[0].heartRateSamples)

        dao.deleteNapLogById(all[0].id)
        // Looking up a deleted id yields null.
        assertNull(dao.getNapLogById(all[0].id))
        dao.deleteNapLogsByIds(listOf(all[1].id, all[2].id))
        assertTrue(dao.getAllNapLogs().first().isEmpty())

        // deleteAll is checked on its own with a fresh row, because the rows above are already
        // gone.
        dao.insertNapLog(log(7_000))
        dao.deleteAll()
        assertTrue(dao.getAllNapLogs().first().isEmpty())
    }

    @Test
    fun testedSensorsAreSavedReplacedByAddressAndListed() = runBlocking {
        val dao = AppDatabase.getDatabase(context).napDao()
        // The short constructor calls leave the device-info fields at their defaults. The third
        // insert reuses address AA with the RR flag now true.
        dao.insertTestedSensor(TestedSensor("AA", "Strap A", false, 100))
        dao.insertTestedSensor(TestedSensor("BB", "Strap B", true, 200, "Maker", "M1", "1.0", 80))
        dao.insertTestedSensor(TestedSensor("AA", "Strap A", true, 300))

        val sensors = dao.getAllTestedSensors()
        // Two rows remain, and AA carries the flag from the later insert, so inserting an existing
        // address replaces that row.
        assertEquals(2, sensors.size)
        assertTrue(sensors.first { it.address == "AA" }.isRrCompatible)
        assertEquals(80, sensors.first { it.address == "BB" }.batteryLevel)
    }

    @Test
    fun settingsAreWrittenAndReadBackWithDefaultsForUnsetKeys() = runBlocking {
        val repository = SettingsRepository(context)
        // The first emission of a settings file that was never written gives the defaults.
        val defaults = repository.settingsFlow.first()
        assertEquals(10, defaults.defaultNapDurationMinutes)
        assertEquals(22, defaults.safetyLimitMinutes)
        assertEquals(Sensitivity.MEDIUM, defaults.sensitivity)
        assertEquals(AppTheme.SYSTEM, defaults.theme)
        assertNull(defaults.lastDeviceAddress)

        repository.updateDefaultNapDuration(25)
        repository.updateSensitivity(Sensitivity.HIGH)
        repository.updateLastDeviceAddress("AA:BB")
        // showSolTip is one of the tip flags that resetAllTips turns back on below.
        repository.updateShowSolTip(false)
        var settings = repository.settingsFlow.first()
        assertEquals(25, settings.defaultNapDurationMinutes)
        assertEquals(Sensitivity.HIGH, settings.sensitivity)
        assertEquals("AA:BB", settings.lastDeviceAddress)
        assertEquals(false, settings.showSolTip)

        // Passing null removes the stored address, so the next read is null again.
        repository.updateLastDeviceAddress(null)
        repository.resetAllTips()
        settings = repository.settingsFlow.first()
        assertNull(settings.lastDeviceAddress)
        assertEquals(true, settings.showSolTip)
    }
}
