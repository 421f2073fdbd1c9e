package com.example.thrunap

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.example.thrunap.data.preferences.SettingsRepository
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.stubs.HeartRateStrap
import com.example.thrunap.ui.nap.NapViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var strap: HeartRateStrap

    /** Before the activity starts: fresh database and settings, the strap on, and (but for the
     *  permission test) every permission granted. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            resetDatabaseSingleton()
            resetSettingsDataStore()
            forgetFileProviderRoots()
            strap = HeartRateStrap(listOf(64, 63, 65)).apply { enableAdapter(); advertise() }
            if (!description.methodName.startsWith("coldStart")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
            }
            // "Don't show again" for the time-of-day tips, so Start does not depend on the hour.
            runBlocking {
                SettingsRepository(RuntimeEnvironment.getApplication()).apply {
                    updateShowOptimalNapTip(false)
                    updateShowLateNapTip(false)
                }
            }
        }
    }).around(compose)

    private val repository get() = SettingsRepository(compose.activity)

    /** Waits for the settings that the app writes in the background. */
    private fun settingsBecome(check: (UserSettings) -> Boolean) =
        compose.waitUntil(5_000) { check(runBlocking { repository.settingsFlow.first() }) }

    private val napLogs get() = runBlocking { compose.activity.database.napDao().getAllNapLogs().first() }

    private fun passSplash() {
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
    }

    /** What's New and, for the 10-minute default, the scientific tip greet a first start. */
    private fun dismissWhatsNew() {
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Got it").performClick()
        compose.waitForIdle()
    }

    private fun openSettings() {
        compose.onAllNodes(hasClickAction()).filter(SemanticsMatcher("settings button") { it.boundsInRoot.bottom < 60f })
            .onFirst().performClick()
        compose.waitForIdle()
    }

    private fun pressBack() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun coldStartPassesSplashAndPermissionGateToHomeWithTheStrap() {
        compose.onNodeWithText("ThruNap").assertIsDisplayed()
        passSplash()
        compose.onNodeWithText("Waiting for permissions...").assertIsDisplayed()

        val activity = shadowOf(compose.activity)
        val refused = activity.lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions,
                IntArray(refused.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        compose.waitForIdle()
        compose.onNodeWithText("Waiting for permissions...").assertIsDisplayed()

        compose.onNodeWithText("Grant Permissions").performClick()
        val granted = activity.lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(granted.requestCode, granted.requestedPermissions,
                IntArray(granted.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        compose.waitForIdle()
        dismissWhatsNew()
        compose.onNodeWithText("Setup your nap").assertIsDisplayed()
        compose.onNodeWithText("Other devices").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("HR Strap").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun whatsNewIsShownForANewVersionAndTheVersionIsSaved() {
        passSplash()
        compose.onNodeWithText("Welcome to ThruNap v2.0").assertIsDisplayed()
        dismissWhatsNew()
        compose.onNodeWithText("Welcome to ThruNap v2.0").assertDoesNotExist()
        settingsBecome { it.lastShownWhatsNewVersion == 2 }
    }

    @Test
    fun homeSettingsAreSavedAndReadBack() {
        passSplash()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Don't show again").performClick()
        compose.onAllNodes(isToggleable())[1].performClick() // Smart Wakeup
        compose.onNodeWithText("Okay, don't show again").performClick()
        settingsBecome { it.isInertiaProtectionEnabled && !it.showScientificTip && !it.showInertiaTip }
    }

    @Test
    fun tabsMoveByTheBarAndBySwipe() {
        passSplash()
        dismissWhatsNew()
        compose.onNodeWithText("기록").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("No nap logs found").assertIsDisplayed()
        compose.onNodeWithText("추세").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("No naps of 10 minutes or more yet.").assertIsDisplayed()
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeRight() }
        compose.waitForIdle()
        compose.onNodeWithText("No nap logs found").assertIsDisplayed()
    }

    @Test
    fun settingsOpensSavesAChangeAndGoesBackHome() {
        passSplash()
        dismissWhatsNew()
        openSettings()
        compose.onNodeWithText("HRV analysis").assertIsDisplayed()
        runBlocking { repository.updateShowSolTip(false) }
        compose.onNodeWithText("Reset Tips").performClick()
        compose.onNodeWithText("YES, RESET").performClick()
        compose.waitForIdle()
        settingsBecome { it.showSolTip }
        compose.onNodeWithText("Send feedback").performScrollTo().performClick()
        val email = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("message/rfc822", email.type)
        pressBack()
        compose.onNodeWithText("Setup your nap").assertIsDisplayed()
    }

    @Test
    fun aSensorTestedInSettingsIsSavedSharedAndUsedWithItsNotice() {
        passSplash()
        dismissWhatsNew()
        openSettings()
        compose.onNodeWithText("Sensor analyzer").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("HR Strap").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("HR Strap").performClick()
        compose.waitUntil(5_000) { strap.beat(21) == 21 }
        compose.waitForIdle()
        compose.waitUntil(5_000) { runBlocking { compose.activity.database.napDao().getAllTestedSensors() }.isNotEmpty() }
        val saved = runBlocking { compose.activity.database.napDao().getAllTestedSensors() }.single()
        assertEquals(listOf(strap.address, "HR Strap", true), listOf(saved.address, saved.name, saved.isRrCompatible))

        compose.onNodeWithText("SELECT SENSOR").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Setup your nap").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Advanced Analysis Enabled", substring = true).assertExists()
        val settings = runBlocking { repository.settingsFlow.first() }
        assertEquals(strap.address, settings.lastDeviceAddress)
        assertTrue(settings.useHrvAnalysis)

        openSettings()
        compose.onNodeWithText("Sensor analyzer").performScrollTo().performClick()
        compose.onNodeWithText("Send Sensor Database").performClick()
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(File(compose.activity.cacheDir, uri.lastPathSegment!!).readText().contains("Address: ${strap.address}"))
    }

    @Test
    fun developerModeIsTurnedOnInSettingsAndOffInItsTab() {
        passSplash()
        dismissWhatsNew()
        openSettings()
        repeat(10) {
            Thread.sleep(200) // the tap counter reads the wall clock and skips taps under 150 ms apart
            compose.onNodeWithText("Version").performScrollTo().performClick()
            compose.waitForIdle()
        }
        settingsBecome { it.isDeveloperMode }

        pressBack()
        compose.onNodeWithText("개발자").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Deactivate developer mode").performClick()
        compose.onNodeWithText("CONFIRM").performClick()
        // The test's coroutine interceptor resumes the app's coroutine on DataStore's thread once the
        // setting is written; let it scroll the pager before the next frame is laid out.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText("개발자").assertDoesNotExist()
        compose.onNodeWithText("Setup your nap").assertIsDisplayed()
        settingsBecome { !it.isDeveloperMode }
    }

    @Test
    @Config(instrumentedPackages = ["com.example.thrunap.ui.nap"]) // the nap's clock follows Robolectric's
    fun aWholeNapFromHomeStartEndsAsASavedLogInHistory() {
        passSplash()
        dismissWhatsNew()
        compose.onNodeWithText("Start Nap").performClick()
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        compose.waitForIdle()
        compose.onNodeWithText("STOP ALARM").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("SKIP").performClick()
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Setup your nap").fetchSemanticsNodes().isNotEmpty() && napLogs.isNotEmpty()
        }
        compose.onNodeWithText("기록").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("No nap logs found").assertDoesNotExist()
        val log = napLogs.single()
        assertTrue(log.durationMillis >= 10 * 60_000)
    }

    @Test
    @Config(instrumentedPackages = ["com.example.thrunap.ui.nap"])
    fun theAlarmTestWhileAsleepRingsTheAlarmAndIsSavedAsAManualTest() {
        passSplash()
        dismissWhatsNew()
        compose.onNodeWithText("Start Nap").performClick()
        compose.waitForIdle()
        // Smart Wakeup is off by default, so the nap runs at once
        compose.onNodeWithText("POWER NAP").assertExists()
        compose.onNodeWithText("Alarm test").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("WAKE UP!").assertExists()
        compose.onNodeWithText("STOP ALARM").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("SKIP").performClick()
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); napLogs.isNotEmpty() }
        assertEquals("Manual Test", napLogs.single().wakeUpTrigger)
    }

    @Test
    fun afterARotationTheBluetoothLinesOfHomeStillReachTheNapsDebugLog() {
        passSplash()
        dismissWhatsNew()
        val napViewModel = ViewModelProvider(compose.activity)[NapViewModel::class.java]
        fun scans() = napViewModel.debugLogs.value.count { "SCAN: Started" in it }
        compose.waitUntil(5_000) { scans() == 1 }
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("Setup your nap").assertIsDisplayed()
        compose.waitUntil(5_000) { scans() == 2 }
    }

    @Test
    fun aGeneratedMockNapShowsInHistory() {
        passSplash()
        dismissWhatsNew()
        // What the developer tab's item runs, called on the main thread: under the test's coroutine
        // interceptor the item's coroutine would resume on Room's thread, where no toast can be made.
        compose.runOnUiThread { runBlocking { compose.activity.generateMockNap() } }
        compose.onNodeWithText("기록").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("No nap logs found").assertDoesNotExist()
        val log = napLogs.single()
        assertEquals(40 * 60, log.heartRateSamples.size)
    }

    @Test
    fun backTwiceOnHomeClosesTheApp() {
        passSplash()
        dismissWhatsNew()
        pressBack()
        assertFalse(compose.activity.isFinishing)
        pressBack()
        assertTrue(compose.activity.isFinishing)
    }
}
