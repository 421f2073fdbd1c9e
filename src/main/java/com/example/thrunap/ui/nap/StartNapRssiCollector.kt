package com.example.thrunap.ui.nap

import kotlinx.coroutines.flow.FlowCollector

internal class StartNapRssiCollector(
    private val model: NapViewModel
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Null readings are skipped; the last known value stays shown.
        value?.let { normalized ->
            model._currentRssi.value = normalized
            // Samples stop accumulating once the nap has finished, though the live value still
            // updates.
            if (model._napState.value != NapState.FINISHED) {
                model.rssiSamples.add(normalized)
            }
        }
    }
}
