package com.example.thrunap.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.ble.BleManager
import com.example.thrunap.data.preferences.AppTheme
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.stubs.HeartRateStrap
import com.example.thrunap.ui.main.MainViewModel
import com.example.thrunap.ui.settings.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Every callback records here in the order it fires, so a wrong value, an extra call or a
     * swapped order fails the assertion. JUnit creates a new test instance per test, so the list
     * starts empty each time.
     */
    private val calls = mutableListOf<Any?>()

    /**
     * Sets the content once per test and returns the BleManager so a strap test can make it reread
     * the adapter state. The first five callbacks append their argument unchanged; the others
     * append a fixed tag or a list of their arguments.
     */
    private fun show(settings: UserSettings = UserSettings(10, 22), onVersionTap: () -> Unit = { calls += "version" }): BleManager {
        val ble = BleManager(ApplicationProvider.getApplicationContext())
        rule.setContent {
            SettingsScreen(settings, ble, { calls += it }, { calls += it }, { calls += it }, { calls += it }, { calls += it },
                { calls += "reset" }, { calls += "feedback" }, { a, hrv -> calls.add(listOf(a, hrv)) },
                { a, n, rr, m, mo, f, b -> calls.add(listOf(a, n, rr, m, mo, f, b)) },
                { calls += "forget" }, onVersionTap, { calls += "whatsNew" }, { calls += "back" })
        }
        return ble
    }

    /**
     * Scrolls the node into view before clicking it, because settings lower in the list lie
     * outside the fixed 411x891 dp screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun eachSettingGoesToItsCallbackWithItsValue() {
        show()
        click("DARK")
        // Sliders are found by their SetProgress action and indexed in tree order, so index 0 is
        // the first slider on screen.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        click("HIGH")
        // The expected list holds 120 as an Int for this slider but 8f as a Float for the first,
        // so the screen passes this slider's value on as a whole number.
        sliders[1].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        // The expected false means the only toggleable node started on with UserSettings(10, 22),
        // and this click turns it off.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(listOf(AppTheme.DARK, 8f, Sensitivity.HIGH, 120, false), calls)
    }

    @Test
    fun resetTipsOnlyAfterConfirming() {
        show()
        click("Reset Tips")
        // The cancelled first attempt must record nothing; only the confirmed second one adds
        // "reset".
        rule.onNodeWithText("CANCEL").performClick()
        click("Reset Tips")
        rule.onNodeWithText("YES, RESET").performClick()
        assertEquals(listOf("reset"), calls)
    }

    @Test
    fun sendFeedback() {
        show()
        click("Send feedback")
        assertEquals(listOf("feedback"), calls)
    }

    @Test
    fun forgetTheLastDevice() {
        show(UserSettings(10, 22, lastDeviceAddress = "AA:BB"))
        click("Forget last device")
        assertEquals(listOf("forget"), calls)
    }

    @Test
    fun tenVersionTapsTurnDeveloperModeOnWithItsMessages() {
        val vm = MainViewModel()
        show(onVersionTap = { vm.handleDebugActivationTap({ calls += it }, { calls += it }) })
        // The expected list has six entries for ten taps: taps 1 to 4 stay silent, taps 5 to 9
        // report 5 down to 1 steps, and tap 10 sends the activation message and then true.
        repeat(10) {
            click("Version")
            Thread.sleep(200) // MainViewModel ignores taps under 150 ms apart
        }
        assertEquals((5 downTo 1).map { "You are now $it steps away from Debug mode" } + listOf("Debug mode activated", true), calls)
    }

    @Test
    fun whatsNew() {
        show()
        click("What's New")
        assertEquals(listOf("whatsNew"), calls)
    }

    @Test
    fun back() {
        show()
        // The back control is found by its content description, not by text.
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("back"), calls)
    }

    /**
     * Runs the shared sensor-analyzer flow and asserts that scanning, connecting and receiving
     * beats call none of the screen's callbacks. Each caller then picks the verdict action itself.
     */
    private fun testStrap(strap: HeartRateStrap, bluetoothOnLater: Boolean = false) {
        if (!bluetoothOnLater) strap.enableAdapter()
        val ble = show()
        click("Sensor analyzer")
        if (bluetoothOnLater) {
            rule.onNodeWithText("Please enable Bluetooth to scan for sensors.").assertExists()
            strap.enableAdapter()
            // Without this call BleManager keeps the adapter state it read at start-up, and the
            // prompt would stay on screen.
            ble.updateBluetoothState()
        }
        strap.advertise()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(strap.name!!)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(strap.name!!).performClick()
        // beat returns 0 until the app is connected and has enabled notifications, so this wait
        // covers the connection and sends 20 packets once it is ready.
        rule.waitUntil(5_000) { strap.beat(20) == 20 }
        rule.waitForIdle()
        assertEquals(emptyList<Any>(), calls)
        strap.beat(1)
        rule.waitForIdle()
    }

    @Test
    fun strapWithRrIsTestedAndUsed() {
        val strap = HeartRateStrap(listOf(60))
        testStrap(strap)
        rule.onNodeWithText("✅ RR DATA DETECTED").assertExists()
        rule.onNodeWithText("SELECT SENSOR").performClick()
        // The device-info list echoes the strap's defaults (name, manufacturer, model, firmware,
        // battery 87) with true for RR detected, followed by the address and true.
        assertEquals(listOf(listOf(strap.address, "HR Strap", true, "Stand-in Labs", "HRS-1", "1.0.3", 87), listOf(strap.address, true)), calls)
    }

    @Test
    fun strapWithoutRrGetsNoRrVerdictOnceBluetoothIsOn() {
        val strap = HeartRateStrap(listOf(60), withRr = false)
        testStrap(strap, bluetoothOnLater = true)
        rule.onNodeWithText("❌ NO RR DATA FOUND").assertExists()
        rule.onNodeWithText("USE ANYWAY").performClick()
        // Same as the RR case, but both RR flags are false.
        assertEquals(listOf(listOf(strap.address, "HR Strap", false, "Stand-in Labs", "HRS-1", "1.0.3", 87), listOf(strap.address, false)), calls)
    }
}
