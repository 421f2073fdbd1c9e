package com.example.thrunap.nap

import android.media.AudioAttributes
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
    private val rig = NapTestRig()
    private val vm = rig.vm

    @After fun tearDown() = rig.close()

    @Test
    fun hrvNapCalibratesDetectsSleepRingsTheAlarmAndSavesTheLog() {
        rig.start(listOf(70))
        rig.pass(3)
        assertEquals(true, vm.isRrDataAvailable.value)
        rig.runUntil(40) { vm.isCalibrated.value }
        // 70 BPM flat: spread under 1.2 raises MEDIUM's 0.95 to 0.97, 67.9 -> 67
        assertEquals(67, vm.targetBpm.value)
        rig.pass(30)
        assertEquals(NapState.SETTLING, vm.napState.value)
        // Lower heart rate with more RR variability
        rig.strap.heartRates = listOf(58, 62)
        rig.runUntil(60) { vm.napState.value == NapState.SLEEPING }
        assertEquals(10 * 60_000L, vm.timeLeft.value)
        // The onset vibration: one waveform whose amplitude rises to the middle, then falls
        assertEquals(-1, rig.vibrator.repeat)
        val amps = rig.amplitudes()
        val peak = amps.indexOf(amps.max())
        assertTrue(amps.take(peak + 1).zipWithNext().all { (a, b) -> a <= b } && amps.drop(peak).zipWithNext().all { (a, b) -> a >= b })
        assertTrue(amps.first() < 0.2f && amps.last() < 0.2f && peak in 5..14)
        rig.pass(10 * 60 - 1)
        assertEquals(NapState.SLEEPING, vm.napState.value)
        rig.pass(2)
        assertEquals(NapState.ALARM, vm.napState.value)
        val player = rig.players.last()
        assertEquals(State.STARTED, shadowOf(player).state)
        assertTrue(player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        assertTrue(rig.vibrator.isVibrating)
        assertEquals(0, rig.vibrator.repeat)
        rig.pass(12)
        vm.stopAlarmSound()
        assertEquals(State.END, shadowOf(player).state)
        assertFalse(rig.vibrator.isVibrating)
        rig.pass(5)
        vm.finishNap(true, false, true, true, 4)
        val log = rig.savedLog()
        assertEquals(NapState.FINISHED, vm.napState.value)
        assertTrue(log.heartRateSamples.size > 600)
        assertTrue(log.rrIntervalSamples.size > 600)
        assertEquals(rig.states.first { it.second == NapState.SLEEPING }.first, log.detectedSleepTime)
        assertEquals("Timer End", log.wakeUpTrigger)
        assertEquals(listOf(true, false, true, true), listOf(log.userAccuracy, log.intenseActivity, log.easyWakeUp, log.isEnvironmentPeaceful))
        assertEquals(4, log.userFeeling)
        assertEquals(12_000.0, log.alarmDurationMillis!!.toDouble(), 1000.0)
        assertEquals(70.0, log.baselineBpm!!, 0.01)
    }
}
