/*
 * Builds a TestedSensor record from the given details and inserts it through the nap DAO.
 */
package com.example.thrunap

import com.example.thrunap.data.local.TestedSensor

suspend fun MainActivity.saveTestedSensor(
    addr: String,
    name: String,
    isRr: Boolean,
    man: String?,
    mod: String?,
    fw: String?,
    bat: Int?
) {
    // The test time is taken here, in epoch milliseconds, rather than supplied by the caller.
    val sensor = TestedSensor(
        address = addr,
        name = name,
        isRrCompatible = isRr,
        lastTestedTimestamp = System.currentTimeMillis(),
        manufacturer = man,
        model = mod,
        firmware = fw,
        batteryLevel = bat
    )
    database.napDao().insertTestedSensor(sensor)
}
