/*
 * Renders HomeScreenContent inside MaterialTheme for the IDE preview. It passes one sample device
 * and fixed positional arguments: no-op lambdas for every callback, one true flag followed by
 * false ones, and the device's own address passed again as a later argument.
 */
package com.example.thrunap.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, backgroundColor = 0xFFF0F0F0)
@Composable
fun HomeScreenPreview() {
    MaterialTheme {
        HomeScreenContent(
            listOf(BleDevice("Preview Device", "00:11:22:33:44:55")),
            true, false, false, false, false, false, false, false, false, false,
            {}, {}, {}, {},
            {}, {}, {}, {},
            "00:11:22:33:44:55",
            {},
            { _, _, _, _ -> },
            {},
            30,
            {},
            null,
            {},
            false,
            {},
            false,
            {},
            false
        )
    }
}
