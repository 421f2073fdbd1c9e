/*
 * Runs NapScreen on a NapTestRig's view model and checks, after each user step, what the screen
 * shows and what the view model, media player, vibrator, window and saved NapLog hold. setUp
 * composes the screen before any nap starts, and each test then starts one or more naps through
 * the rig. Two clocks move by hand: pass() runs the nap's time on the main looper and then one
 * frame, frame() moves only the Compose clock by 50 ms, and tap() splits a touch into down and up
 * with a frame after each.
 */
package com.example.thrunap.nap

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.example.thrunap.ui.nap.NapScreen
import com.example.thrunap.ui.nap.NapState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.thrunap.ui.nap"])
class NapScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var rig: NapTestRig
    /**
     * Counts calls of the screen's finish callback; the tests expect 1 once their nap has ended.
     */
    private var finished = 0

    @Before fun setUp() {
        rig = NapTestRig()
        // Turned off before setContent, so from then on only frame() and explicit advances move
        // the Compose clock.
        rule.mainClock.autoAdvance = false
        rule.setContent { NapScreen(rig.vm, 10) { finished++ } }
    }

    /**
     * Stops the strap, clears the view model store and resets the database singleton, so the next
     * test starts empty.
     */
    @After fun tearDown() = rig.close()

    // The screen's loops and animations never end, so its clock moves by hand: a frame after each step
    private fun pass(seconds: Long) { rig.pass(seconds); frame() }
    private fun frame() { rule.mainClock.advanceTimeBy(50); rule.waitForIdle() }
    private fun text(t: String) = rule.onNodeWithText(t)
    // Step by step, so the paused screen clock still lets each gesture handler see every event
    private fun tap(node: SemanticsNodeInteraction, at: Offset) {
        node.performTouchInput { down(at) }; frame()
        node.performTouchInput { up() }; frame()
    }

    @Test
    fun settlingScreenDrivesBreathingAndItsExitDialogSavesANapCutShort() {
        var savedSpeed = 0f
        rig.vm.setBreathingSpeedListener { savedSpeed = it }
        rig.start(listOf(70))
        pass(3)
        text("SETTLING DOWN").assertExists()
        text("70 BPM").assertExists()
        // While settling, the guided-breathing switch is the screen's only toggleable node.
        rule.onNode(isToggleable()).performClick()
        frame()
        assertTrue(rig.vm.guidedBreathingEnabled.value)
        // the slider runs inverted: 10 on it is 12 s a breath
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        // The new speed reaches both the view model's state and the listener set above.
        assertEquals(12f, rig.vm.breathingSpeed.value)
        assertEquals(12f, savedSpeed)
        // End napping asks first; confirming ends the nap, and one more second lets the save land.
        text("End napping").performClick()
        frame()
        text("Are you awake?").assertExists()
        text("End").performClick()
        frame()
        pass(1)
        assertEquals(1, finished)
        val log = rig.savedLog()
        // No sleep was detected and no feedback was given, so both stay null, while the beats of
        // the first seconds were kept.
        assertNull(log.detectedSleepTime)
        assertNull(log.userAccuracy)
        assertTrue(log.heartRateSamples.isNotEmpty())
    }

    @Test
    fun alarmScreenStopsTheSoundAndTheFeedbackIsSavedWithOrWithoutAnswers() {
        rig.start(listOf(70))
        pass(3)
        // a touch before the alarm must not keep the title's handler from the ALARM state
        text("SETTLING DOWN").performTouchInput { click(Offset(1f, centerY)) }
        frame()
        // Rings the alarm at once; pass(0) runs what that call posted.
        rig.vm.triggerAlarmTest()
        pass(0)
        text("WAKE UP!").assertExists()
        text("ALARM DURATION").assertExists()
        text("00:00").assertExists()
        assertEquals(State.STARTED, shadowOf(rig.players.last()).state)
        // a double tap on the title's left half runs the test vibration (Robolectric draws text narrow)
        repeat(2) { text("WAKE UP!").performTouchInput { click(Offset(1f, centerY)) }; frame() }
        // Repeat -1 marks a one-shot vibration.
        assertEquals(-1, rig.vibrator.repeat)
        text("STOP ALARM").performClick()
        frame()
        // Stopping ends the player and opens the feedback dialog, whose save stays disabled until
        // the questions are answered.
        assertEquals(State.END, shadowOf(rig.players.last()).state)
        text("Post-Nap Feedback").assertExists()
        text("SAVE & FINISH").assertIsNotEnabled()
        val yes = rule.onAllNodesWithText("Yes")
        // by action: the dialog is taller than Robolectric's screen
        for (i in 0..3) { yes[i].performSemanticsAction(SemanticsActions.OnClick); frame() }
        // After all four got Yes, the third is switched back to No, which gives true, false, true,
        // true in the log.
        rule.onAllNodesWithText("No")[2].performSemanticsAction(SemanticsActions.OnClick) // no intense activity
        frame()
        text("SAVE & FINISH").assertIsEnabled().performClick()
        pass(1)
        assertEquals(1, finished)
        rig.savedLog().let {
            // "Manual Test" is the trigger that triggerAlarmTest() stores.
            assertEquals("Manual Test", it.wakeUpTrigger)
            assertEquals(listOf(true, false, true, true), listOf(it.userAccuracy, it.intenseActivity, it.easyWakeUp, it.isEnvironmentPeaceful))
            assertEquals(3, it.userFeeling)
            assertTrue(it.alarmDurationMillis != null)
        }

        // A second nap on the same view model; skipping feedback finishes it, and savedLog(2)
        // waits for its own log, saved without answers.
        rig.start(listOf(70))
        pass(3)
        rig.vm.triggerAlarmTest()
        pass(0)
        text("STOP ALARM").performClick()
        frame()
        text("SKIP").performClick()
        pass(1)
        assertEquals(NapState.FINISHED, rig.vm.napState.value)
        rig.savedLog(2).let { assertNull(it.userAccuracy); assertNull(it.userFeeling) }
    }

    @Test
    fun rrDialogsSwitchToBpmModeOrAreIgnored() {
        rig.start(listOf(70), withRr = false)
        // Without RR intervals the dialog is up after 11 s; choosing BPM mode turns HRV analysis
        // off and closes it.
        pass(11)
        text("RR Data not found").assertExists()
        text("USE BPM MODE (30 s)").performClick()
        frame()
        assertFalse(rig.vm.useHrvAnalysis.value)
        text("RR Data not found").assertDoesNotExist()

        // A BPM-mode nap on a strap sending RR offers HRV; Ignore keeps BPM mode, and the offer
        // does not return in the next 5 s.
        rig.start(listOf(70), useHrv = false)
        pass(3)
        text("Advanced Data detected").assertExists()
        text("Ignore").performClick()
        frame()
        pass(5)
        text("Advanced Data detected").assertDoesNotExist()
        assertFalse(rig.vm.useHrvAnalysis.value)
    }

    @Test
    fun screenDimsAfter30sAndATouchLightsItAgain() {
        rig.start(listOf(70))
        pass(1)
        val window = rule.activity.window
        // Keep-screen-on is set once the nap runs.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Only the Compose clock moves here; 30.5 s of it dims the window to 0.075.
        rule.mainClock.advanceTimeBy(30_500)
        assertEquals(0.075f, window.attributes.screenBrightness)
        // A tap restores -1, the window's default brightness.
        tap(text("SETTLING DOWN"), Offset(5f, 5f))
        assertEquals(-1f, window.attributes.screenBrightness)
    }
}
