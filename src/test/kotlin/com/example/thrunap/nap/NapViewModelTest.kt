/*
 * Two test classes run the nap view model through NapTestRig with the real strap connection, alarm
 * and database. NapViewModelTest follows one HRV nap from calibration to saved log, and
 * NapRulesTest checks the view model's rules one at a time. Time moves only through rig.pass and
 * rig.runUntil, so time assertions compare looper uptime with the state changes the rig recorded.
 * Several tests run more naps on the same view model; savedLog(n) then waits until n logs exist
 * and returns the newest.
 */
package com.example.thrunap.nap

import android.media.AudioAttributes
import android.os.SystemClock
import com.example.thrunap.data.preferences.Sensitivity
import com.example.thrunap.ui.nap.NapState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.thrunap.ui.nap"])
class NapViewModelTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh rig and
     * database, closed in tearDown.
     */
    private val rig = NapTestRig()
    private val vm = rig.vm

    @After fun tearDown() = rig.close()

    @Test
    fun hrvNapCalibratesDetectsSleepRingsTheAlarmAndSavesTheLog() {
        rig.start(listOf(70))
        rig.pass(3)
        // Three seconds of beats from a strap with RR are enough for RR to be seen.
        assertEquals(true, vm.isRrDataAvailable.value)
        rig.runUntil(40) { vm.isCalibrated.value }
        // 70 BPM flat: spread under 1.2 raises MEDIUM's 0.95 to 0.97, 67.9 -> 67
        assertEquals(67, vm.targetBpm.value)
        // 70 stays above the 67 target, so half a minute later the nap is still settling.
        rig.pass(30)
        assertEquals(NapState.SETTLING, vm.napState.value)
        // Lower heart rate with more RR variability
        rig.strap.heartRates = listOf(58, 62)
        rig.runUntil(60) { vm.napState.value == NapState.SLEEPING }
        // Sleep onset starts the full 10-minute timer.
        assertEquals(10 * 60_000L, vm.timeLeft.value)
        // The onset vibration: one waveform whose amplitude rises to the middle, then falls
        assertEquals(-1, rig.vibrator.repeat)
        val amps = rig.amplitudes()
        val peak = amps.indexOf(amps.max())
        // The amplitudes rise without dropping to the peak, fall without rising after it, start
        // and end under 0.2, and peak at index 5 to 14.
        assertTrue(amps.take(peak + 1).zipWithNext().all { (a, b) -> a <= b } && amps.drop(peak).zipWithNext().all { (a, b) -> a >= b })
        assertTrue(amps.first() < 0.2f && amps.last() < 0.2f && peak in 5..14)
        // One second short of the timer the nap is still asleep; two seconds later the alarm
        // rings.
        rig.pass(10 * 60 - 1)
        assertEquals(NapState.SLEEPING, vm.napState.value)
        rig.pass(2)
        assertEquals(NapState.ALARM, vm.napState.value)
        val player = rig.players.last()
        assertEquals(State.STARTED, shadowOf(player).state)
        assertTrue(player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        assertTrue(rig.vibrator.isVibrating)
        // The alarm vibration repeats from index 0 until stopped.
        assertEquals(0, rig.vibrator.repeat)
        // These 12 s of ringing are what alarmDurationMillis records, within 1 s.
        rig.pass(12)
        vm.stopAlarmSound()
        assertEquals(State.END, shadowOf(player).state)
        assertFalse(rig.vibrator.isVibrating)
        rig.pass(5)
        // The answers land as userAccuracy, intenseActivity, easyWakeUp, isEnvironmentPeaceful,
        // then the feeling.
        vm.finishNap(true, false, true, true, 4)
        val log = rig.savedLog()
        assertEquals(NapState.FINISHED, vm.napState.value)
        // Over 600 samples: one beat a second across the ten-minute sleep alone.
        assertTrue(log.heartRateSamples.size > 600)
        assertTrue(log.rrIntervalSamples.size > 600)
        // The onset time in the log equals the looper uptime the rig recorded on entering
        // SLEEPING.
        assertEquals(rig.states.first { it.second == NapState.SLEEPING }.first, log.detectedSleepTime)
        assertEquals("Timer End", log.wakeUpTrigger)
        assertEquals(listOf(true, false, true, true), listOf(log.userAccuracy, log.intenseActivity, log.easyWakeUp, log.isEnvironmentPeaceful))
        assertEquals(4, log.userFeeling)
        assertEquals(12_000.0, log.alarmDurationMillis!!.toDouble(), 1000.0)
        assertEquals(70.0, log.baselineBpm!!, 0.01)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.thrunap.ui.nap"])
class NapRulesTest {
    private val rig = NapTestRig()
    private val vm = rig.vm

    @After fun tearDown() = rig.close()

    @Test
    fun safetyLimitWakesAUserWhoNeverFallsAsleep() {
        rig.calibrated(safety = 2)
        rig.runUntil(120) { vm.napState.value == NapState.ALARM }
        // The alarm comes 120 s after start, within a second, so the 2-minute limit counts from
        // the start, not from the end of calibration.
        assertEquals(120_000.0, (rig.entered(NapState.ALARM) - rig.startedAt).toDouble(), 1000.0)
        assertTrue(rig.vibrator.isVibrating)
        // Without answers, the log keeps userAccuracy null.
        vm.finishNap()
        val log = rig.savedLog()
        assertNull(log.detectedSleepTime)
        assertEquals("Safety Limit", log.wakeUpTrigger)
        assertNull(log.userAccuracy)
    }

    @Test
    fun thresholdFollowsSensitivityAndBaselineSpread() {
        // (sensitivity, readings with mean 70 and spread 0 / 2 / 5) -> target
        for ((sens, rates, target) in listOf(
            Triple(Sensitivity.LOW, listOf(70), 66),        // 0.93 + 0.02 calm
            Triple(Sensitivity.HIGH, listOf(68, 72), 67),   // 0.97 as is
            Triple(Sensitivity.MEDIUM, listOf(65, 75), 65)  // 0.95 - 0.02 noisy
        )) {
            // Each pass recalibrates on the same rig; targets are 70 times the factor with the
            // fraction dropped: 66.5 to 66, 67.9 to 67, 65.1 to 65.
            rig.calibrated(sensitivity = sens, rates = rates)
            assertEquals("$sens $rates", target, vm.targetBpm.value)
        }
    }

    @Test
    fun sleepIsConfirmedAfter20sBelowTargetAndTheWaitRestartsWhenTheRateRises() {
        rig.calibrated()
        rig.strap.heartRates = listOf(50)
        val t0 = SystemClock.uptimeMillis()
        rig.runUntil(40) { vm.napState.value == NapState.SLEEPING }
        // the mean of the recent readings falls below 67 within 2 readings, then 20 s of confirmation
        assertTrue(rig.entered(NapState.SLEEPING) - t0 in 20_000..23_000)

        rig.calibrated()
        rig.strap.heartRates = listOf(50)
        val t1 = SystemClock.uptimeMillis()
        // 12 s low, then 10 s at 90 resets the wait, so onset comes no sooner than 12 + 10 s, plus
        // about 2 readings and 20 s of confirmation: 44 s after t1.
        rig.pass(12)
        rig.strap.heartRates = listOf(90)
        rig.pass(10)
        assertEquals(NapState.SETTLING, vm.napState.value)
        rig.strap.heartRates = listOf(50)
        rig.runUntil(40) { vm.napState.value == NapState.SLEEPING }
        assertTrue(vm.debugLogs.value.any { "RESET: BPM rose" in it })
        assertTrue(rig.entered(NapState.SLEEPING) - t1 >= 44_000)
    }

    @Test
    fun baselineIsRecalibratedAfter3MinutesWithoutSleep() {
        rig.calibrated()
        assertEquals(67, vm.targetBpm.value)
        // 80 stays above the 67 target; about 3 minutes after calibration the baseline is rebuilt
        // from 80, giving 77 (80 x 0.97 = 77.6).
        rig.strap.heartRates = listOf(80)
        rig.pass(175)
        assertTrue(vm.isCalibrated.value)
        rig.runUntil(10) { !vm.isCalibrated.value }
        rig.runUntil(15) { vm.isCalibrated.value }
        assertEquals(77, vm.targetBpm.value)
        // the readings from before the new baseline stay in the log
        vm.finishNap()
        // About 200 s of beats stay in the log, not just those since the new baseline.
        assertTrue(rig.savedLog().heartRateSamples.size > 190)
    }

    @Test
    fun lateOnsetShortensTheNapToTheSafetyLimitButNotBelow8Minutes() {
        // Onset lands about 285 s after start. Safety 14 leaves about 555 s, under the 600 s
        // duration, so that becomes the time left. Safety 12 would leave about 435 s, so it is
        // raised to 480 s.
        for ((safety, expected) in listOf(14 to null, 12 to 8 * 60_000L)) {
            rig.calibrated(safety = safety)
            rig.pass(250)
            rig.strap.heartRates = listOf(50)
            rig.runUntil(40) { vm.napState.value == NapState.SLEEPING }
            val settled = rig.entered(NapState.SLEEPING) - rig.startedAt
            assertEquals((expected ?: (safety * 60_000L - settled)).toDouble(), vm.timeLeft.value.toDouble(), 1000.0)
            vm.finishNap()
            // Both naps record the duration as adapted; the second is the rig's second log.
            assertTrue(rig.savedLog(if (safety == 14) 1 else 2).wasDurationAdapted)
        }
    }

    @Test
    fun rrWatchdogOffersRetryThenSwitchesAStrapWithoutRrToStandardMode() {
        rig.start(listOf(70), withRr = false, calibration = 10)
        rig.pass(9)
        // The dialog appears between 9 and 11 s, and calibration is held back meanwhile.
        assertFalse(vm.showRrErrorDialog.value)
        rig.pass(2)
        assertTrue(vm.showRrErrorDialog.value)
        assertFalse(vm.isCalibrated.value)
        // Retrying hides it, and it comes back within 12 s. Left unanswered about 30 s, it
        // switches to BPM mode with one toast, and calibration follows.
        vm.retryRrDetection()
        rig.pass(1)
        assertFalse(vm.showRrErrorDialog.value)
        rig.runUntil(12) { vm.showRrErrorDialog.value }
        rig.pass(29)
        assertTrue(vm.useHrvAnalysis.value)
        rig.pass(2)
        assertFalse(vm.useHrvAnalysis.value)
        assertFalse(vm.showRrErrorDialog.value)
        assertEquals(listOf("No RR data: switched to standard BPM mode"), rig.toasts)
        rig.runUntil(12) { vm.isCalibrated.value }
    }

    @Test
    fun rrFoundInBpmModeIsOfferedOnceAndTakenWhenUnanswered() {
        rig.start(listOf(70), useHrv = false)
        rig.pass(3)
        assertTrue(vm.showRrFoundDialog.value)
        // Ignoring the offer keeps BPM mode through the next 40 s.
        vm.ignoreRrFound()
        rig.pass(40)
        assertFalse(vm.showRrFoundDialog.value)
        assertFalse(vm.useHrvAnalysis.value)

        rig.start(listOf(70), useHrv = false)
        rig.pass(3)
        assertTrue(vm.showRrFoundDialog.value)
        // Unanswered, the offer is taken after 31 s; the toast list holds only this switch, so
        // ignoring produced none.
        rig.pass(31)
        assertTrue(vm.useHrvAnalysis.value)
        assertEquals(true, vm.isRrDataAvailable.value)
        assertEquals(listOf("RR data found: switched to advanced HRV mode"), rig.toasts)
    }

    @Test
    fun smartWakeUpOnTheDeepSleepCapOrANaturalRiseAndNotAgainAtThePlannedEnd() {
        // 60 BPM is under 92% of the 70 baseline: 10 minutes of it end a 20-minute nap
        rig.calibrated(duration = 20, inertia = true)
        // 60 is under 92% of 70, which is 64.4.
        rig.strap.heartRates = listOf(60)
        rig.runUntil(40) { vm.napState.value == NapState.SLEEPING }
        rig.runUntil(610) { vm.napState.value == NapState.ALARM }
        // The deep-sleep cap rings 600 s after onset, within 2 s.
        assertEquals(600_000.0, (rig.entered(NapState.ALARM) - rig.entered(NapState.SLEEPING)).toDouble(), 2000.0)
        vm.stopAlarmSound()
        // Eleven more minutes pass the planned 20-minute end, and no second alarm vibrates.
        rig.pass(11 * 60)
        assertFalse(rig.vibrator.isVibrating)
        vm.finishNap()
        rig.savedLog().let {
            assertEquals("Smart Wakeup", it.wakeUpTrigger)
            assertEquals("Deep Sleep Cap (10m)", it.smartWakeupReason)
        }

        // 66 BPM sleeps without counting as deep; a rise over 5% of the sleep mean after 75% of
        // the nap (and 60 readings) wakes before the timer
        rig.calibrated(duration = 10, inertia = true)
        // 66 is under the 67 target but above 64.4, so it counts as sleep but not deep sleep.
        rig.strap.heartRates = listOf(66)
        rig.runUntil(60) { vm.napState.value == NapState.SLEEPING }
        // Nine minutes asleep pass 75% of the 10-minute nap and 60 readings; 75 then exceeds 66 x
        // 1.05 = 69.3, so the alarm comes within 3 s.
        rig.pass(9 * 60)
        assertEquals(NapState.SLEEPING, vm.napState.value)
        rig.strap.heartRates = listOf(75)
        rig.runUntil(3) { vm.napState.value == NapState.ALARM }
        vm.finishNap()
        assertEquals("Natural HR Rise", rig.savedLog(2).smartWakeupReason)

        // a nap cut short keeps nothing of the last one's wake-up
        rig.calibrated()
        // Ended right after calibration, the third log carries no trigger, reason, alarm duration
        // or adaptation from the second nap.
        vm.finishNap()
        rig.savedLog(3).let {
            assertNull(it.wakeUpTrigger)
            assertNull(it.smartWakeupReason)
            assertNull(it.alarmDurationMillis)
            assertFalse(it.wasDurationAdapted)
        }
    }
}
