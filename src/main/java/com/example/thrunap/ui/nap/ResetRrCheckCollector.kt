package com.example.thrunap.ui.nap

import com.example.thrunap.ble.HeartRateData

import kotlinx.coroutines.flow.FlowCollector

/** Forwards heart rate data to the view model */
internal class ResetRrCheckCollector(
    private val model: NapViewModel
) : FlowCollector<HeartRateData> {
    /**
     * Each reading goes to the view model as it arrives, without buffering.
     */
    override suspend fun emit(value: HeartRateData) {
        model.processHeartRateData(value)
    }
}
