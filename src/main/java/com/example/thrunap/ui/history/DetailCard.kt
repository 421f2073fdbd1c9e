/*
 * Wraps a shared card body in a Material 3 Card that spans the parent's width, so detail screens
 * can reuse one card layout. DetailCard adds nothing of its own beyond the Card and forwards every
 * argument unchanged to DetailCardContent. Its default values decide what the body receives: three
 * text colors come from the current MaterialTheme's onSurfaceVariant, read during composition,
 * while the secondary and footer value colors default to Color.Unspecified.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Draws a full-width card with a title, a main value, optional secondary values, a footer and
// optional trailing and extra footer content. The card body is drawn by DetailCardContent.
@Composable
fun DetailCard(
    title: String,
    icon: ImageVector,
    iconColor: Color,
    mainValue: String,
    mainLabel: String,
    secondaryValue: String? = null,
    secondaryLabel: String? = null,
    secondaryColor: Color = Color.Unspecified,
    detailLabel: String? = null,
    detailValue: String? = null,
    detailColor: Color = Color.Unspecified,
    extraLabel: String? = null,
    extraValue: String? = null,
    extraColor: Color = Color.Unspecified,
    detailLabelColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    extraLabelColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    mainLabelColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    topSpacing: androidx.compose.ui.unit.Dp = 12.dp,
    bottomSpacing: androidx.compose.ui.unit.Dp = 8.dp,
    trailingContent: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Only the width modifier is set, so the Card's shape, colors and elevation stay at their
    // Material 3 defaults.
    Card(modifier = Modifier.fillMaxWidth()) {
        // Arguments are matched by name. A new
        // DetailCard parameter must also be forwarded here, or the body never receives it.
        DetailCardContent(
            topSpacing = topSpacing,
            content = content,
            bottomSpacing = bottomSpacing,
            extraFooterContent = footer,
            icon = icon,
            accentColor = iconColor,
            title = title,
            secondaryValue = secondaryValue,
            secondaryLabel = secondaryLabel,
            mainValue = mainValue,
            mainLabel = mainLabel,
            mainLabelColor = mainLabelColor,
            trailingContent = trailingContent,
            secondaryValueColor = secondaryColor,
            footerStart = detailLabel,
            footerEnd = extraLabel,
            footerStartColor = detailLabelColor,
            footerStartValue = detailValue,
            footerStartValueColor = detailColor,
            footerEndColor = extraLabelColor,
            footerEndValue = extraValue,
            footerEndValueColor = extraColor
        )
    }
}
