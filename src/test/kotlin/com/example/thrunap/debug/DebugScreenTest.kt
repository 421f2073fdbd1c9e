/*
 * Compose UI tests of DebugScreen, shown with fixed debug-log lines, two nap logs and fixed
 * settings. They check what each hub item shares, reports or calls back. Shares start a chooser
 * activity, which Robolectric records instead of launching. sharedUri unwraps the SEND intent
 * inside that chooser, and the tests read the shared stream back through the content resolver. Two
 * tests hold the screen's inputs in Compose state and change them after the screen is shown: one
 * checks that the report includes later log lines, the other that the reset signal closes the
 * console.
 */
package com.example.thrunap.debug

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.data.local.NapLog
import com.example.thrunap.forgetFileProviderRoots
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.ui.main.DebugScreen
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A phone's height, so the whole hub is on screen.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {
    /**
     * The rule hosts the composable in a test activity and finds nodes by their text.
     */
    @get:Rule
    val rule = createComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Only the two durations are set; the other settings keep their defaults.
     */
    private val settings = UserSettings(defaultNapDurationMinutes = 20, safetyLimitMinutes = 60)

    /**
     * Clearing the cached roots lets the URI the screen shares resolve inside this test's cache
     * folder.
     */
    @Before
    fun setUp() = forgetFileProviderRoots()

    /**
     * Each nap lasts 20 minutes (1_200_000 ms) with sleep detected after 10. The timeline goes
     * into sessionLog so a test can tell which nap a shared text came from.
     */
    private fun nap(id: Long, start: Long, timeline: String) =
        NapLog(id = id, startTime = start, endTime = start + 1_200_000, durationMillis = 1_200_000,
            detectedSleepTime = start + 600_000, averageHeartRate = 58.0, hrvScore = null,
            heartRateSamples = listOf(64, 58, 52), rrIntervalSamples = listOf(900, 1010), sessionLog = timeline)

    // Newest first, as HistoryViewModel.allNapLogs hands them over.
    private val naps = listOf(nap(2, 1_700_000_000_000, "[14:00] Sleep detected"), nap(1, 1_600_000_000_000, "[09:00] Old nap"))

    /**
     * Callers override only the argument under test; reset 0 means no reset signal has been sent
     * yet.
     */
    private fun show(logs: List<String> = listOf("[14:00:01] Session started"), napLogs: List<NapLog> = naps,
                     reset: Long = 0L, onMock: () -> Unit = {}, onDeactivate: () -> Unit = {}) =
        rule.setContent { DebugScreen(logs, napLogs, settings, reset, onMock, onDeactivate) }

    /** The shared stream of the chooser the screen started. */
    private fun sharedUri(): Uri {
        // nextStartedActivity hands back the recorded intent and removes it. It is null when
        // nothing was started, which sendLatestNapLogWithoutNapsOnlySaysSo checks.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test
    fun sendLatestNapLogSharesAFileHoldingTheNewestNapAndTheDebugLog() {
        show()
        rule.onNodeWithText("Send latest nap log").performClick()
        val text = app.contentResolver.openInputStream(sharedUri())!!.use { it.reader().readText() }
        // Only the newest nap, naps[0] with id 2, is in the file. Its samples are written
        // comma-separated.
        assertTrue(text.contains("ID: 2 |") && text.contains("[14:00] Sleep detected") && text.contains("HR Samples: 64,58,52"))
        // The old nap's timeline is left out, but the debug log lines are included.
        assertTrue(!text.contains("Old nap") && text.contains("[14:00:01] Session started"))
    }

    @Test
    fun sendLatestNapLogWithoutNapsOnlySaysSo() {
        show(napLogs = emptyList())
        rule.onNodeWithText("Send latest nap log").performClick()
        assertEquals("No nap logs found to report.", ShadowToast.getTextOfLatestToast())
        // With no naps only a toast appears and no share is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun reportConsoleSharesAZipOfReportAndLogsIncludingLinesLoggedAfterItOpened() {
        // The logs are held in Compose state so that changing them recomposes the open screen.
        var logs by mutableStateOf(listOf("[14:00:01] Session started"))
        rule.setContent { DebugScreen(logs, naps, settings, 0L, {}, {}) }
        rule.onNodeWithText("Report Console").performClick()
        // The console must be showing before the new line is added, so that the line is logged
        // after it opened.
        rule.waitForIdle()
        logs = logs + "[14:20:00] Alarm triggered"
        rule.onNodeWithText("SEND REPORT").performClick()
        // Reads every entry's name and full text from the zip.
        val entries = ZipInputStream(app.contentResolver.openInputStream(sharedUri())).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name to zip.reader().readText() }.toList()
        }
        assertEquals(1, entries.size)
        // The single entry is a text file whose name ends in eight digits.
        assertTrue(entries[0].first.matches(Regex("ThruNap_log_\\d{8}\\.txt")))
        val report = entries[0].second
        // Unlike the single-nap share, the report summarises both sessions and includes the old
        // nap's timeline.
        assertTrue(report.contains("--- SESSIONS SUMMARY (2) ---") && report.contains("[09:00] Old nap"))
        // The line added after the console opened still reaches the report, so the console uses
        // the current logs when it sends.
        assertTrue(report.contains("Nap on ") && report.contains("[14:20:00] Alarm triggered"))
    }

    @Test
    fun generateMockNapItemCallsOnGenerateMock() {
        var calls = 0
        show(onMock = { calls++ })
        rule.onNodeWithText("Generate mock nap").performClick()
        assertEquals(1, calls)
    }

    @Test
    fun deactivateDeveloperModeCallsBackOnlyOnceConfirmed() {
        var calls = 0
        show(onDeactivate = { calls++ })
        // The first click only opens a confirmation, so the callback has not run yet.
        rule.onNodeWithText("Deactivate developer mode").performClick()
        rule.waitForIdle()
        assertEquals(0, calls)
        rule.onNodeWithText("CONFIRM").performClick()
        assertEquals(1, calls)
        // Confirming runs the callback once and closes the dialog.
        rule.onNodeWithText("CONFIRM").assertDoesNotExist()
    }

    @Test
    fun aNewResetSignalReturnsTheConsoleToTheHub() {
        // The reset value is Compose state, so a new value reaches the screen while the console is
        // open.
        var reset by mutableLongStateOf(0L)
        rule.setContent { DebugScreen(emptyList(), naps, settings, reset, {}, {}) }
        rule.onNodeWithText("Report Console").performClick()
        rule.onNodeWithText("SEND REPORT").assertExists()
        reset = 1_700_000_000_000
        // The screen is back at the hub, whose title is shown and whose console button is gone.
        rule.onNodeWithText("Debug Console").assertExists()
        rule.onNodeWithText("SEND REPORT").assertDoesNotExist()
    }
}
