/*
 * Undoes nap-screen window settings once its effect is disposed.
 */
package com.example.thrunap.ui.nap

import android.content.Context
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Disposable cleanup */
internal class NapScreenDisposeEffect(
    private val window: Window?,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // A null window skips clearing the keep-screen-on flag, but setBrightness with -1f still
        // runs.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setBrightness(context, -1f)
    }
}
