/*
 * Robolectric Compose tests of the history list and the nap detail screen, run on a real database
 * and a HistoryViewModel built on its DAO. The helpers at, nap and bestNap are also used by
 * NapRatingTest. Each test saves naps through the DAO, shows a screen and waits for text, because
 * the screens fill in only after the data loads. Deletes and edits are then confirmed by reading
 * the DAO again. Star ratings have no text, so starPixels uses native graphics to draw the root
 * view into a bitmap and counts theme-primary pixels beside a date label.
 */
package com.example.thrunap.history

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.data.local.AppDatabase
import com.example.thrunap.data.local.NapDao
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.forgetFileProviderRoots
import com.example.thrunap.resetDatabaseSingleton
import com.example.thrunap.ui.history.HistoryScreen
import com.example.thrunap.ui.history.HistoryViewModel
import com.example.thrunap.ui.history.NapDetailScreen
import com.example.thrunap.ui.main.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Today (or [daysAgo] days back) at h:m in the default time zone. */
fun at(h: Int, m: Int, daysAgo: Int = 0): Long = Calendar.getInstance().apply {
    // The day is moved first, then the time is set and seconds and milliseconds are zeroed, so
    // at(13, 35, 1) is yesterday at 13:35:00.000. Calendar.add carries across month and year ends.
    add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * End and duration come from minutes, and onset is an offset from the start; a null onsetMin
 * leaves no detected sleep. nap(at(13, 30)) ends at 13:55 with sleep detected at 13:40. The fixed
 * average heart rate and HRV appear on screen as "65 BPM" and "42.0 ms".
 */
fun nap(start: Long, minutes: Int = 25, onsetMin: Int? = 10, hr: List<Int> = emptyList(), rr: List<Int> = emptyList(),
        hrvChange: Double? = null, baseline: Double? = null) =
    NapLog(startTime = start, endTime = start + minutes * 60_000L, durationMillis = minutes * 60_000L,
        detectedSleepTime = onsetMin?.let { start + it * 60_000L }, averageHeartRate = 65.0, hrvScore = 42.0,
        hrvChange = hrvChange, heartRateSamples = hr, rrIntervalSamples = rr, baselineBpm = baseline)

/** Rating 5: ends 13:55, onset after 10 of 25 min, HRV +12, heart rate 70 awake and 60 asleep. */
fun bestNap(start: Long = at(13, 30)) =
    nap(start, hr = List(1500) { if (it < 600) 70 else 60 }, rr = List(40) { 800 + it * 5 }, hrvChange = 12.0, baseline = 70.0)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class HistoryScreensTest {
    // The compose rule hosts each test's content in a test activity.
    @get:Rule
    val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var dao: NapDao
    private lateinit var vm: HistoryViewModel
    // view and primary are filled in by show, so starPixels works only after a screen is shown.
    private lateinit var view: View
    private var primary = 0

    @Before
    fun setUp() {
        // The singleton is forgotten before getDatabase so this test gets a new, empty database.
        // The view model is then built through its Factory on that DAO.
        resetDatabaseSingleton()
        forgetFileProviderRoots()
        dao = AppDatabase.getDatabase(app).napDao()
        vm = HistoryViewModel.Factory(dao).create(HistoryViewModel::class.java)
    }

    @After
    fun tearDown() = resetDatabaseSingleton()

    // Naps are inserted in the order given and get their ids from the database. stored reads them
    // back newest first.
    private fun save(vararg logs: NapLog) = runBlocking { logs.forEach { dao.insertNapLog(it) } }
    private fun stored() = runBlocking { dao.getAllNapLogs().first() }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        view = LocalView.current
        MaterialTheme { primary = MaterialTheme.colorScheme.primary.toArgb(); content() }
    }

    // Waits up to 5 s for exactly count matching nodes. "Avg HR" appears once per list item, so
    // its count is the number of naps shown.
    private fun waitFor(text: String, count: Int = 1) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count
    }

    /** Pixels in the star tint (theme primary) in the 92 dp right of [text]: the spacer and five stars. */
    private fun starPixels(text: String): Int {
        // Bounds are in dp and are turned into pixels with the display density.
        val b = compose.onNodeWithText(text, useUnmergedTree = true).getBoundsInRoot()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread so the bitmap matches the current composition.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val d = view.resources.displayMetrics.density
        // Scans every pixel column from the label's right edge to 92 dp beyond it, over the
        // label's height, and counts exact matches with the primary colour. At density 2 and a
        // right edge of 100 dp, x runs from 200 to 383.
        return ((b.right.value * d).toInt() until ((b.right.value + 92) * d).toInt()).sumOf { x ->
            ((b.top.value * d).toInt() until (b.bottom.value * d).toInt()).count { y -> bitmap.getPixel(x, y) == primary }
        }
    }

    // Uses the same default locale and time zone as at(), so it matches the date the list shows.
    private fun listDate(t: Long) = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()).format(Date(t))

    private fun showHistory() = show { HistoryScreen(vm, MainViewModel()) {} }

    @Test
    fun listShowsFiveThenAllWithStarsAndStats() {
        // Newest first: the best nap, a two-point nap (14:00 end, HRV +12) and five without onset at 18:00.
        save(bestNap(at(13, 30)), nap(at(13, 35, 1), onsetMin = null, hrvChange = 12.0),
            *Array(5) { nap(at(17, 35, 2 + it), onsetMin = null) })
        // Seven naps are saved, but the list first shows five.
        showHistory()
        waitFor("Avg HR", 5)
        compose.onNode(hasText(listDate(at(13, 30))) and hasText("25 min") and hasText("Onset") and
            hasText("10m") and hasText("65 BPM") and hasText("42.0 ms")).assertExists()
        val full = starPixels(listDate(at(13, 30)))
        val two = starPixels(listDate(at(13, 35, 1)))
        // The 2-star nap needs more than a quarter of the 5-star pixels, which rules out a stray
        // pixel or two.
        assertTrue("5 stars $full, 2 stars $two", full > two && two > full / 4)
        // This nap ends at 18:00 (17:35 plus 25 minutes) with no onset, so it scores nothing and
        // draws no primary pixels.
        assertEquals(0, starPixels(listDate(at(17, 35, 2))))
        compose.onNodeWithText("SHOW ALL LOGS").performClick()
        waitFor("Avg HR", 7)
        compose.onAllNodesWithText("SHOW ALL LOGS").assertCountEquals(0)
    }

    @Test
    fun deletesOneLog() {
        save(nap(at(13, 0)), nap(at(12, 0)))
        showHistory()
        waitFor("Avg HR", 2)
        // The first Delete icon belongs to the newest nap (13:00). It only opens a dialog, which
        // DELETE confirms.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("DELETE").performClick()
        waitFor("Avg HR", 1)
        assertEquals(listOf(at(12, 0)), stored().map { it.startTime })
    }

    @Test
    fun selectsSeveralAndDeletesThem() {
        save(nap(at(13, 0)), nap(at(12, 0)), nap(at(11, 0)))
        showHistory()
        waitFor("Avg HR", 3)
        // Edit mode adds a toggle to each row. Rows 0 and 2 are the 13:00 and 11:00 naps, and the
        // button label counts the selection.
        compose.onNodeWithContentDescription("Edit logs").performClick()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[2].performClick()
        compose.onNodeWithText("DELETE SELECTION (2)").performClick()
        compose.onNodeWithText("DELETE").performClick()
        waitFor("Avg HR", 1)
        assertEquals(listOf(at(12, 0)), stored().map { it.startTime })
    }

    @Test
    fun opensDetailWithDateStarsCardsAndGraphs() {
        save(bestNap(), nap(at(9, 0), onsetMin = null))
        show {
            // Clicking a list item stores its id, which swaps the list for that nap's detail.
            var id by remember { mutableStateOf<Long?>(null) }
            id?.let { NapDetailScreen(it, vm) {} } ?: HistoryScreen(vm, MainViewModel()) { id = it }
        }
        waitFor("Avg HR", 2)
        // The combined matcher finds the merged list item that holds both the date and the onset
        // label, and clicks it.
        compose.onNode(hasText(listDate(at(13, 30))) and hasText("Onset")).performClick()
        waitFor("HR|RR")
        // "897 ms" is the mean RR of 800, 805, … 995, which is 897.5. "60 | Max: 70" are the
        // lowest and highest of bestNap's heart-rate samples.
        listOf("Today, 13:30", "Sleep", "Total Duration", "Timer", "Nap Phases", "100%", "REM: 0% | Light: 0%",
            "HR|RR", "65 BPM", "897 ms", "60 | Max: 70", "HRV", "42.0 ms", "Feedback")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // bestNap has 1500 heart-rate and 40 RR samples, so none of the empty-data messages may
        // appear.
        listOf("Detailed phases require biometric data", "No data available", "Insufficient RR data for HRV trend")
            .forEach { compose.onAllNodesWithText(it).assertCountEquals(0) }
        assertTrue(starPixels("Today, 13:30") > 0)
    }

    // The id is assigned by the database, so it is read back before the detail screen is shown.
    private fun showDetail(log: NapLog, onBack: () -> Unit = {}) {
        save(log)
        val id = stored().single().id
        show { NapDetailScreen(id, vm, onBack) }
        waitFor("HR|RR")
    }

    @Test
    fun detailPhasePercentagesFollowTheHeartRateSeries() {
        // Onset after 60 s drops 60 samples; of the 10 left, 3 are under 64.4 (deep) and 2 over 68.6 (REM).
        showDetail(nap(at(13, 0), minutes = 10, onsetMin = 1, baseline = 70.0,
            hr = List(60) { 70 } + listOf(60, 60, 60, 75, 75, 66, 66, 66, 66, 66)))
        // Three of the ten samples left are deep, which gives 30%.
        compose.onNodeWithText("30%").assertExists()
        // Two REM and five light samples give 20% and 50%.
        compose.onNodeWithText("REM: 20% | Light: 50%").assertExists()
        compose.onNodeWithText("3 min").assertExists()
    }

    @Test
    fun sharesTheReportThroughTheFileProvider() {
        showDetail(bestNap())
        compose.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The share URI uses the file provider authority, which is the package name plus
        // ".fileprovider".
        assertEquals("content://${app.packageName}.fileprovider", "${uri.scheme}://${uri.authority}")
        // file_paths.xml names the cache folder "cache".
        assertEquals("/cache/${uri.lastPathSegment}", uri.path)
        // The shared file is opened directly in the cache folder under its last path segment.
        val report = File(app.cacheDir, uri.lastPathSegment!!).readText()
        // The report starts with its header and lists the baseline and both sample series in
        // stored order.
        assertTrue(report, report.startsWith("--- ThruNap Raw Data Report ---") &&
            "Baseline: 70 BPM" in report && "HR Samples: 70,70," in report && "RR Samples: 800,805," in report)
    }

    @Test
    fun deletesFromTheDetailAndGoesBack() {
        var back = false
        showDetail(bestNap()) { back = true }
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("DELETE").performClick()
        // onBack runs as soon as DELETE is pressed. The row's removal is then awaited in the
        // database.
        assertTrue(back)
        compose.waitUntil(5_000) { stored().isEmpty() }
    }

    @Test
    fun editsTheFeedbackAndShowsIt() {
        showDetail(bestNap())
        compose.onNodeWithText("No feedback provided. Tap to add.").assertExists()
        compose.onNodeWithContentDescription("Edit feedback").performClick()
        // Questions: peaceful, accurate, intense activity, easy wake-up; then the feeling stars.
        compose.onAllNodesWithText("Yes")[0].performClick()
        // "No" is matched exactly, so index 1 is the second question's No, not the empty-feedback
        // text.
        compose.onAllNodesWithText("No")[1].performClick()
        compose.onAllNodesWithText("Yes")[2].performClick()
        compose.onAllNodesWithText("Yes")[3].performClick()
        compose.onNodeWithContentDescription("Feeling 4").performClick()
        compose.onNodeWithText("Save").performClick()
        // "4/5" shows that the dialog closed with feeling 4 saved.
        waitFor("4/5")
        // The feedback card is one tap target, so its texts merge into one node.
        compose.onAllNodesWithText("YES", useUnmergedTree = true).assertCountEquals(3)
        compose.onAllNodesWithText("NO", useUnmergedTree = true).assertCountEquals(1)
        compose.onAllNodesWithText("No feedback provided. Tap to add.").assertCountEquals(0)
        // The database write is awaited before the stored answers are compared in question order.
        compose.waitUntil(5_000) { stored().single().userFeeling == 4 }
        val log = stored().single()
        assertEquals(listOf(true, false, true, true),
            listOf(log.isEnvironmentPeaceful, log.userAccuracy, log.intenseActivity, log.easyWakeUp))
    }
}
