/*
 * Holds the settings screen's fixed pieces of UI as composable lambdas stored in object
 * properties, so each lambda is built once when its object initialises and is then passed by
 * reference wherever the screen needs that slot. The pieces are plain text, an icon, dialog and
 * button labels and a custom slider thumb, and none of them reads or changes shared state. Colours
 * come from MaterialTheme when a lambda runs, so they follow the active theme. A preview lambda
 * calls SettingsScreen with sample UserSettings, a BleManager built from the current context and
 * empty callbacks.
 */
package com.example.thrunap.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.thrunap.ble.BleManager
import com.example.thrunap.data.preferences.UserSettings

/**
 * The nested object only groups the settings screen's lambdas under one name and holds no state of
 * its own.
 */
public object ComposableSingletons {
    public object SettingsScreenParts {
        internal val topBarTitle: @Composable () -> Unit = {
            Text(
                "Settings",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * The string is the icon's content description for accessibility, and the auto-mirrored
         * arrow flips to point the other way in right-to-left layouts.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back",
            )
        }

        /**
         * The RowScope receiver lets this lambda fill a slot that expects row content, as Material
         * 3 button content does.
         */
        internal val closeAnalyzerLabel: @Composable RowScope.() -> Unit = {
            Text("OK")
        }

        // Slider thumb: a primary dot inside a thin surface-coloured ring
        @OptIn(ExperimentalMaterial3Api::class)
        internal val sliderThumb: @Composable (SliderState) -> Unit = {
            Box(
                Modifier
                    .size(24.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface,
                        shape = CircleShape,
                    ).padding(0.1.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = CircleShape,
                    )
            )
        }

        /**
         * At 18sp, the dialog title is kept just below the 20sp top bar title.
         */
        internal val resetTipsDialogTitle: @Composable () -> Unit = {
            Text(
                "Reset Tips",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        internal val resetTipsDialogText: @Composable () -> Unit = {
            Text(
                "Are you sure you want to reset all scientific tips? This will re-enable all the informational popups you have previously hidden.",
            )
        }

        /**
         * The error colour marks this button as the destructive choice, since confirming clears
         * the user's hidden-tip choices.
         */
        internal val resetTipsConfirmLabel: @Composable RowScope.() -> Unit = {
            Text(
                "YES, RESET",
                color = MaterialTheme.colorScheme.error,
            )
        }

        internal val resetTipsCancelLabel: @Composable RowScope.() -> Unit = {
            Text("CANCEL")
        }

        // Settings screen with sample settings and no-op callbacks
        internal val settingsScreenPreview: @Composable () -> Unit = {
            SettingsScreen(
                UserSettings(10, 22),
                BleManager(LocalContext.current),
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                { _, _ -> },
                { _, _, _, _, _, _, _ -> },
                {},
                {},
                {},
                {},
            )
        }
    }
}
