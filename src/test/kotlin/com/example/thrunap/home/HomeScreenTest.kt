/*
 * Drives HomeScreen under Robolectric with callbacks that only record what they receive, then
 * checks the screen by those records and by the text and pixels it shows. show() composes the
 * screen once per test with the flags given and, when Bluetooth is on, waits until the strap's row
 * appears. atHour() moves the default time zone so the Start gate sees the wanted hour, and
 * restoreZone() puts the zone back after each test. The session map holds the once-per-session tip
 * flags: the screen reads them and its dismiss callbacks set them, so a tip dismissed earlier in a
 * test stays hidden later in it.
 */
package com.example.thrunap.home

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import com.example.thrunap.ble.BleManager
import com.example.thrunap.stubs.HeartRateStrap
import com.example.thrunap.ui.home.HomeScreen
import com.example.thrunap.ui.home.validateNapTime
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// A phone's height, so the whole screen is laid out; xxhdpi makes the signal bars several pixels wide.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Created on first use; its RSSI decides how many signal bars the strap's row lights.
     */
    private val strap by lazy { HeartRateStrap(rssi = -63) }
    /**
     * Read when the test instance is built, before any atHour() call, so restoreZone() can put
     * back the zone the run started with.
     */
    private val zone: TimeZone = TimeZone.getDefault()
    /**
     * Each callback appends "name value", so a test checks both which callbacks ran and in what
     * order.
     */
    private val events = mutableListOf<String>()
    /**
     * Each start appends duration, safety limit, device and smart-nap flag in that order, so index
     * 3 is the smart flag.
     */
    private val started = mutableListOf<List<Any?>>()
    // The session flags, kept and set as MainActivity keeps them in MainViewModel.
    private val session = mutableStateMapOf<String, Boolean>()
    /**
     * Matches every slider; index 0 is the duration slider, as the "duration 25" event below
     * confirms.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun show(bluetooth: Boolean = false, lastUsed: String? = null, duration: Int = 20, scientific: Boolean = false,
                     sol: Boolean = false, optimal: Boolean = false, late: Boolean = false, inertiaTip: Boolean = false) {
        // Set before BleManager is built and the screen composed, so the screen opens either on
        // the Enable Bluetooth button or on the device list.
        if (bluetooth) strap.enableAdapter() else strap.setBluetoothEnabled(false)
        val ble = BleManager(ApplicationProvider.getApplicationContext<Context>())
        rule.setContent {
            // The inertia switch's state lives here, so a toggle recomposes the screen; its setter
            // also records the new value.
            var inertia by remember { mutableStateOf(false) }
            // Arguments are positional: four tip-enabled flags, four session flags read from the
            // map, their four setters, then the four tip preference callbacks.
            HomeScreen(ble, lastUsed, scientific, sol, optimal, late,
                session["sci"] == true, session["sol"] == true, session["opt"] == true, session["late"] == true,
                { session["sci"] = true }, { session["sol"] = true }, { session["opt"] = true }, { session["late"] = true },
                { events += "sci $it" }, { events += "sol $it" }, { events += "opt $it" }, { events += "late $it" },
                { events += "enable" },
                { d, s, device, smart -> started += listOf(d, s, device, smart) },
                {}, duration, 1f, { events += "duration $it" }, null, {},
                inertiaTip, { events += "inertiaTip $it" }, inertia, { inertia = it; events += "inertia $it" })
        }
        if (bluetooth) {
            // The screen starts its scan 1.5 s after Bluetooth is on.
            rule.mainClock.advanceTimeBy(2000)
            // Advertises only after the clock has passed the scan's start, so the scan is running
            // when the strap appears.
            strap.advertise()
            rule.waitUntil(5000) { rule.onAllNodesWithText("HR Strap").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Makes the local hour [hour] by moving the default time zone, which the Start gate's Calendar reads. */
    private fun atHour(hour: Int) {
        // Target hour minus UTC hour, wrapped into 0..23 and folded into -11..12 so it is a valid
        // GMT offset. At 22:xx UTC, hour 10 gives 12, so GMT+12:00. At 03:xx UTC, hour 20 gives
        // 17, folded to -7, so GMT-07:00, which is 20:xx the day before. Only the hour moves;
        // minutes stay as in UTC.
        var offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24
        if (offset > 12) offset -= 24
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
    }

    /**
     * Opens the entry dialog by clicking the value's label, types into the one editable field and
     * confirms; the field lookup fails if more than one node accepts text.
     */
    private fun enter(field: String, text: String, confirm: String) {
        rule.onNodeWithText(field).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText(confirm).performClick()
    }

    @Test
    fun bluetoothOffShowsTheEnableButton() {
        show()
        // With the adapter off, the button's click reaches only the enable callback, so it is the
        // sole event.
        rule.onNodeWithText("Enable Bluetooth").performClick()
        assertEquals(listOf("enable"), events)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun strapIsListedWithItsSignalAndTheLastUsedOneIsSelected() {
        // Giving the strap's address as the last used one makes its row the selected one.
        show(bluetooth = true, lastUsed = strap.address)
        rule.onNodeWithText("Recently seen").assertExists()
        // The row ends in the 12 x 16 dp bars; -63 dBm lights 3 of 4, in primary because selected.
        val row = rule.onNodeWithText("HR Strap").fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        val dp = rule.density.density
        // Samples bar i at its centre: the bars fill the last 12 dp of the row at 3 dp each. At
        // density 3, bar 2 is at row.right - 36 + 22.5 px, 7 dp below the row's centre line.
        fun bar(i: Int) = bitmap.getPixel((row.right - 12 * dp + (i + 0.5f) * 3 * dp).toInt(), (row.center.y + 7 * dp).toInt())
        // The third bar is in the fixed selected colour, the first matches it and the fourth
        // differs, so exactly three bars are lit.
        assertEquals(0xFF6750A4.toInt(), bar(2))
        assertEquals(bar(0), bar(2))
        assertNotEquals(bar(2), bar(3))
    }

    @Test
    fun durationSliderAndTypedEntry() {
        show()
        // One slider move records one duration event, and the safety label follows it: 32 at 20
        // minutes, 37 at 25.
        rule.onAllNodes(slider)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(25f) }
        rule.onNodeWithText("Safety Limit: 37 min").assertExists()
        assertEquals(listOf("duration 25"), events)
        // Non-numeric input is refused by toast. Because the 25 was only recorded and never passed
        // back, the label then reads the 20 that show() passes in.
        enter("Duration: 25 minutes", "ab", "Set Duration")
        assertEquals("Duration must be a number.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Duration: 20 minutes").assertExists()
    }

    @Test
    fun safetyLimitIsTypedAndKeptAtOrAboveTheDuration() {
        show()
        // 10 is below the 20-minute duration, so it is refused; 50 is accepted and shown.
        enter("Safety Limit: 32 min", "10", "Set Safety Limit")
        assertEquals("Safety Limit cannot be less than Duration.", ShadowToast.getTextOfLatestToast())
        enter("Safety Limit: 32 min", "50", "Set Safety Limit")
        rule.onNodeWithText("Safety Limit: 50 min").assertExists()
    }

    @Test
    fun smartNapAndSmartWakeupSwitches() {
        atHour(10)
        show(inertiaTip = true)
        // Switch 1 is smart wake-up; turning it on records "inertia true" and, with inertiaTip
        // set, opens its tip, whose dismiss records the preference as false.
        rule.onAllNodes(isToggleable())[1].performClick()
        assertEquals(listOf("inertia true"), events)
        rule.onNodeWithText("Okay, don't show again").performClick()
        assertEquals("inertiaTip false", events.last())
        // Switch 0 turns smart nap off, which hides the safety label and makes Start Nap pass
        // false as its smart flag.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Safety Limit: 32 min").assertDoesNotExist()
        rule.onNodeWithText("Start Nap").performClick()
        assertEquals(false, started.single()[3])
    }

    @Test
    fun scientificTipShowsOncePerSession() {
        // At 10 minutes the scientific tip shows at once; dismissing it sets the session flag, so
        // sliding away and back to 10 no longer brings it up.
        show(duration = 10, scientific = true)
        rule.onNodeWithText("Got it").performClick()
        assertEquals(true, session["sci"])
        val duration = rule.onAllNodes(slider)[0]
        duration.performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        duration.performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        rule.onNodeWithText("10 Minutes: Nap or Rest?").assertDoesNotExist()
    }

    @Test
    fun safetyTipDontShowAgainThenOpensTheEntry() {
        show(sol = true)
        rule.onNodeWithText("Safety Limit: 32 min").performClick()
        // "Don't Show Again" turns the safety tip off and then opens the limit entry.
        rule.onNodeWithText("Okay, Don't Show Again").performClick()
        assertEquals(listOf("sol false"), events)
        rule.onNodeWithText("Enter Safety Limit").assertExists()
    }

    @Test
    fun startInTheOptimalHoursShowsTheOptimalTipFirst() {
        // At 13:00 the optimal-hours tip holds the start even with the late tip enabled;
        // dismissing it records "opt false" and starts the nap once.
        atHour(13)
        show(optimal = true, late = true)
        rule.onNodeWithText("Start Nap").performClick()
        assertTrue(started.isEmpty())
        rule.onNodeWithText("Got it, don't show again").performClick()
        assertEquals(listOf("opt false"), events)
        assertEquals(1, started.size)
    }

    @Test
    fun startInTheMorningStartsDirectly() {
        // At 10:00 neither time tip applies, so one click starts.
        atHour(10)
        show(optimal = true, late = true)
        rule.onNodeWithText("Start Nap").performClick()
        assertEquals(1, started.size)
    }

    @Test
    fun startLateShowsTheLateTipOncePerSession() {
        atHour(20)
        show(optimal = true, late = true)
        // At 20:00 the late tip holds the first start; "Got it" sets only the session flag and
        // starts, so the second click starts without it.
        rule.onNodeWithText("Start Nap").performClick()
        rule.onNodeWithText("Late afternoon nap?").assertExists()
        rule.onNodeWithText("Got it").performClick()
        assertEquals(true, session["late"])
        rule.onNodeWithText("Start Nap").performClick()
        assertEquals(2, started.size)
    }

    @Test
    fun startHandsDurationSafetyChosenDeviceAndSmartNap() {
        atHour(10)
        show(bluetooth = true)
        rule.onNodeWithText("HR Strap").performClick()
        rule.onNodeWithText("Start Nap").performClick()
        // The defaults hand over 20 minutes, a 32-minute limit, the chosen strap and smart nap on.
        assertEquals(listOf(listOf(20, 32, strap.device, true)), started)
    }

    @Test
    fun validateNapTimeBranches() {
        // Null is invalid with a message; over the maximum stays valid but warns with the field
        // and limit; in range is valid with no warning.
        val none = validateNapTime(null, 120, "Duration")
        assertFalse(none.isValid)
        assertEquals("Duration must be a number.", none.warningMessage)
        val over = validateNapTime(200, 120, "Safety Limit")
        assertTrue(over.isValid)
        assertEquals("Safety Limit is limited to 120 minutes.", over.warningMessage)
        val ok = validateNapTime(30, 120, "Duration")
        assertTrue(ok.isValid)
        assertNull(ok.warningMessage)
    }
}
