/*
 * Shows the controls of the post-nap feedback dialog and handles taps and breathing changes on the
 * nap screen. The feedback answers live in state holders that the caller owns and passes in. The
 * dialog's answer controls and onFeelingSelected write into them, and FeelingIcon and
 * FinishNapButton read them back through the accessors at the end of the file. Both dialog buttons
 * call viewModel.finishNap and then hide the dialog. Each screen handler first clears the dimmed
 * flag and then does its own work.
 */
package com.example.thrunap.ui.nap

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws one heart of the feeling scale. A heart is filled and pink when its level is at or below
 * the chosen feeling, and grey and outlined otherwise. With feeling 3, hearts for levels 1 to 3
 * are filled and level 4 is an outline. With feeling 0, a heart whose level is 1 or more is an
 * outline.
 */
@Composable
fun FeelingIcon(level: Int, userFeeling: MutableIntState) {
    val isSelected = level <= userFeelingValue(userFeeling)
    Icon(
        imageVector = if (isSelected) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = if (isSelected) Color(0xFFE91E63) else Color.Gray
    )
}


/**
 * Passes the four yes/no answers and the feeling level to finishNap, then hides the dialog. The
 * feeling is not part of the enabled check, so it is sent with whatever value it holds, including
 * its starting value if the user never picked one.
 */
@Composable
fun FinishNapButton(viewModel: NapViewModel, userAccuracy: MutableState<Boolean?>, intenseActivity: MutableState<Boolean?>, easyWakeUp: MutableState<Boolean?>, isEnvironmentPeaceful: MutableState<Boolean?>, userFeeling: MutableIntState, showFeedbackDialog: MutableState<Boolean>) {
    Button(
        onClick = {
            viewModel.finishNap(
                userAccuracyValue(userAccuracy),
                intenseActivityValue(intenseActivity),
                easyWakeUpValue(easyWakeUp),
                environmentPeacefulValue(isEnvironmentPeaceful),
                userFeelingValue(userFeeling)
            )
            setFeedbackDialogShown(showFeedbackDialog, false)
        },
        // Only enabled once every feedback question has been answered
        enabled = userAccuracyValue(userAccuracy) != null &&
                  intenseActivityValue(intenseActivity) != null &&
                  easyWakeUpValue(easyWakeUp) != null &&
                  environmentPeacefulValue(isEnvironmentPeaceful) != null,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary
        )
    ) {
        ComposableSingletonsNapScreen.saveAndFinishLabel(this)
    }
}

/**
 * Ends the nap through finishNap with no arguments, so no answers already given in the dialog are
 * passed on. It then hides the dialog in the same way as the finish button.
 */
@Composable
fun SkipFeedbackButton(viewModel: NapViewModel, showFeedbackDialog: MutableState<Boolean>) {
    TextButton(onClick = {
        viewModel.finishNap()
        setFeedbackDialogShown(showFeedbackDialog, false)
    }) {
        ComposableSingletonsNapScreen.skipLabel(this)
    }
}

/**
 * Stores the level as given, with no range check. Choosing the level already stored leaves the
 * value unchanged.
 */
fun onFeelingSelected(level: Int, userFeeling: MutableIntState) {
    setUserFeeling(userFeeling, level)
}

fun onNapScreenTapped(viewModel: NapViewModel, isDimmed: MutableState<Boolean>, napState: State<NapState>, showFeedbackDialog: MutableState<Boolean>, showExitDialog: MutableState<Boolean>) {
    // The dimmed flag is cleared before either dialog is requested, so every tap also undims the
    // screen.
    setDimmed(isDimmed, false)
    // A tap during the alarm opens the feedback dialog so that the nap ends only through one of
    // its two buttons. In any other state the tap asks first, through the exit dialog.
    if (currentNapState(napState) == NapState.ALARM) {
        setFeedbackDialogShown(showFeedbackDialog, true)
    } else {
        showExitDialog.value = true
    }
}

fun onGuidedBreathingToggled(viewModel: NapViewModel, isDimmed: MutableState<Boolean>, enabled: Boolean) {
    // Any change to the breathing controls counts as activity and undims the screen before the
    // view model is told.
    setDimmed(isDimmed, false)
    viewModel.toggleGuidedBreathing(enabled)
}

fun onBreathingSpeedChanged(viewModel: NapViewModel, isDimmed: MutableState<Boolean>, speed: Float) {
    setDimmed(isDimmed, false)
    viewModel.updateBreathingSpeed(speed)
}

// State accessors shared by the feedback dialog's composables.
internal fun getEnvironmentPeaceful(state: MutableState<Boolean?>) = state.value
internal fun setEnvironmentPeaceful(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
internal fun getUserAccuracy(state: MutableState<Boolean?>) = state.value
internal fun setUserAccuracy(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
internal fun getIntenseActivity(state: MutableState<Boolean?>) = state.value
internal fun setIntenseActivity(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
internal fun getEasyWakeUp(state: MutableState<Boolean?>) = state.value
internal fun setEasyWakeUp(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
/**
 * These readers return the same value as the get functions above. A null result means the question
 * is still unanswered, which is what the finish button's enabled check tests.
 */
internal fun userAccuracyValue(state: MutableState<Boolean?>) = state.value
internal fun intenseActivityValue(state: MutableState<Boolean?>) = state.value
internal fun easyWakeUpValue(state: MutableState<Boolean?>) = state.value
internal fun environmentPeacefulValue(state: MutableState<Boolean?>) = state.value
internal fun userFeelingValue(state: MutableIntState) = state.intValue
/**
 * Sets the same Int holder that FeelingIcon compares against, so each heart redraws from the new
 * level.
 */
internal fun setUserFeeling(state: MutableIntState, level: Int) { state.intValue = level }
internal fun setFeedbackDialogShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
internal fun setDimmed(state: MutableState<Boolean>, dimmed: Boolean) { state.value = dimmed }
internal fun currentNapState(state: State<NapState>) = state.value
