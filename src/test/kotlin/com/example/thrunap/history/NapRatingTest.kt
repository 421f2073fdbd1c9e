package com.example.thrunap.history

import com.example.thrunap.data.local.NapLog
import com.example.thrunap.ui.history.calculateNapRating
import org.junit.Assert.assertEquals
import org.junit.Test

class NapRatingTest {
    /** A nap ending at h:m that lasts [minutes], asleep after [onsetMin]; 17:00 and later scores no time point. */
    private fun ending(h: Int, m: Int, minutes: Int = 45, onsetMin: Int? = null) =
        nap(at(h, m) - minutes * 60_000L, minutes, onsetMin)

    private fun check(expected: Float, vararg logs: NapLog) =
        logs.forEach { assertEquals(it.toString(), expected, calculateNapRating(it), 0.001f) }

    @Test
    fun timeOfDayOnsetAndDurationBands() {
        check(1f, ending(15, 0))
        check(0.5f, ending(16, 30))
        check(0f, ending(16, 31), ending(18, 0, onsetMin = 1))
        // Onset 10 of 25 min: 10 min onset and 15 min asleep, both full points; bounds 8/15 and 10/20 are full.
        check(2f, ending(18, 0, 25, 10), ending(18, 0, 28, 8), ending(18, 0, 30, 15), ending(18, 0, 20, 10))
        check(1.5f, ending(18, 0, 25, 5))
        check(1f, ending(18, 0, 50, 20))
    }

    @Test
    fun hrvAndHeartRateDrop() {
        check(1f, nap(at(17, 0), onsetMin = null, hrvChange = 10.0))
        check(0.5f, nap(at(17, 0), onsetMin = null, hrvChange = 0.1))
        check(0f, nap(at(17, 0), onsetMin = null, hrvChange = 0.0), nap(at(17, 0), onsetMin = null, hrvChange = -3.0))
        // Onset after 1 of 45 min scores no onset or duration point; samples from index 60 are asleep.
        fun drop(asleep: Int, size: Int = 200) = nap(at(17, 0), 45, 1, hr = List(size) { if (it < 60) 70 else asleep })
        check(1f, drop(55))
        check(0.5f, drop(63))
        check(0f, drop(68), drop(0).copy(heartRateSamples = List(200) { 0 }), drop(55, size = 60))
    }

    @Test
    fun feedbackAndAlarmAdjustAndTheTotalIsClamped() {
        val base = ending(18, 0)
        check(0.75f, base.copy(userFeeling = 5, easyWakeUp = true, alarmDurationMillis = 60_000))
        check(0.25f, base.copy(alarmDurationMillis = 14_999))
        check(0f, base.copy(userFeeling = 1), base.copy(easyWakeUp = false), base.copy(alarmDurationMillis = 60_001))
        check(0.75f, ending(15, 0).copy(userFeeling = 5, easyWakeUp = false, alarmDurationMillis = 61_000))
        check(5f, bestNap().copy(userFeeling = 5, easyWakeUp = true, alarmDurationMillis = 1_000))
    }
}
