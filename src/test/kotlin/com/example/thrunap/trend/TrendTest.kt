/*
 * Tests TrendViewModel and TrendScreen under Robolectric against the app's Room database. Each
 * test inserts NapLog rows through the DAO, then checks either the view model's trendStats or the
 * screen's text. Before and after every test, view model scopes are cancelled and the database
 * singleton is reset, so no rows or collectors carry over between tests.
 */
package com.example.thrunap.trend

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.data.local.AppDatabase
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.resetDatabaseSingleton
import com.example.thrunap.ui.trend.TrendScreen
import com.example.thrunap.ui.trend.TrendStats
import com.example.thrunap.ui.trend.TrendViewModel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrendTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter rather than a stored value, so every access after a reset reaches the newly created
     * database.
     */
    private val dao get() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).napDao()

    private val models = mutableListOf<TrendViewModel>()

    @Before
    @After
    fun reset() {
        // Cancels the view model scopes before the singleton is reset, so their collectors stop
        // reading the old database.
        models.forEach { it.viewModelScope.cancel() }
        resetDatabaseSingleton()
    }

    /**
     * Each model is recorded so reset can cancel its scope.
     */
    private fun viewModel() = TrendViewModel.Factory(dao).create(TrendViewModel::class.java).also { models += it }

    /**
     * Converts minutes to milliseconds for both the end time and the duration, and the onset
     * minute to an absolute time. For example, 9.99 min gives 599,400 ms, just under ten minutes.
     * The baseline is always 60 BPM.
     */
    private fun nap(start: Long, minutes: Double, hr: Double, onsetMin: Long? = null, hrv: Double? = null,
                    change: Double? = null, samples: List<Int> = emptyList(), alarm: Long? = null) =
        NapLog(startTime = start, endTime = start + (minutes * 60_000).toLong(), durationMillis = (minutes * 60_000).toLong(),
            detectedSleepTime = onsetMin?.let { start + it * 60_000 }, averageHeartRate = hr, hrvScore = hrv,
            hrvChange = change, heartRateSamples = samples, baselineBpm = 60.0, alarmDurationMillis = alarm)

    @Test
    fun averagesCountOnlyNapsOfTenMinutesOrMore() {
        runBlocking {
            // 5 min awake at 70, then 2 min below 92% of the 60 BPM baseline
            dao.insertNapLog(nap(0, 20.0, 60.0, onsetMin = 5, hrv = 40.0, change = 2.0,
                samples = List(300) { 70 } + List(120) { 50 }, alarm = 30_000))
            dao.insertNapLog(nap(10_000_000, 10.0, 70.0))
            // The 9.99-minute nap sits just below the cutoff, and its 200 BPM rate would shift the
            // averages visibly if it were counted.
            dao.insertNapLog(nap(20_000_000, 9.99, 200.0, onsetMin = 1, hrv = 90.0))
        }
        val vm = viewModel()
        // Polls up to 200 times, 10 ms apart, idling the main looper, until the view model has
        // seen all three rows.
        repeat(200) { if (vm.trendStats.value.totalNapsIncludingShort < 3) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        // 65.0 is the mean of 60 and 70 and 15.0 the mean of 20 and 10 minutes, so only the two
        // naps of ten minutes or more count; 3 is totalNapsIncludingShort.
        assertEquals(TrendStats(5.0, 65.0, 30.0, 40.0, 2.0, 15.0, 1.0, 2, 3), vm.trendStats.value)
    }

    @Test
    fun screenShowsTheStatisticsOfSavedNaps() {
        runBlocking { dao.insertNapLog(nap(0, 20.0, 60.0, onsetMin = 5, hrv = 40.0)) }
        rule.setContent { TrendScreen(viewModel()) }
        // "1 of 1" appears only after the saved nap has loaded, so the text checks below wait for
        // it.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("1 of 1")).fetchSemanticsNodes().isNotEmpty() }
        listOf("20.0 min", "5.0 min", "60.0 BPM", "40.0 ms").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun screenShowsEmptyStateWithoutNaps() {
        rule.setContent { TrendScreen(viewModel()) }
        // With no rows inserted, the empty state is checked at once, without waiting for a load.
        rule.onNodeWithText("No naps of 10 minutes or more yet.").assertExists()
    }
}
