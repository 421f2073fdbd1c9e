/*
 * Lays out the body of a history detail card as one padded column: a header row with the icon and
 * title on the left and a right-aligned stack of main and secondary values, then the caller's
 * content between two adjustable spacers, then a footer row with start and end texts, then
 * optional extra footer content. Each optional slot is a nullable parameter, and a null removes
 * its block together with the spacing that belongs to it. Value colors default to accentColor
 * unless given. As a ColumnScope extension it can only be called inside a Column, though it stacks
 * its own sections in a new inner Column.
 */
package com.example.thrunap.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenu de la carte de détail : en-tête, contenu spécifique et footer
@Composable
fun ColumnScope.DetailCardContent(
    icon: ImageVector,
    title: String,
    mainLabel: String,
    mainValue: String,
    mainLabelColor: Color,
    footerStart: String?,
    footerEnd: String?,
    footerStartColor: Color,
    footerEndColor: Color,
    accentColor: Color,
    footerStartValue: String? = null,
    footerEndValue: String? = null,
    extraFooterContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    secondaryLabel: String? = null,
    secondaryValue: String? = null,
    secondaryValueColor: Color = accentColor,
    footerStartValueColor: Color = accentColor,
    footerEndValueColor: Color = accentColor,
    topSpacing: Dp = 8.dp,
    bottomSpacing: Dp = 8.dp,
    content: @Composable () -> Unit
) {
    // The 16dp padding applies to all four sides of the whole card body, so every section below
    // shares the same inset.
    Column(modifier = Modifier.padding(16.dp)) {
        // Ligne 1: Icône + Titre à gauche | Valeur principale à droite
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Icône + Titre à gauche
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null, so the icon is decorative for accessibility and the
                // title Text next to it carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = accentColor
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Valeurs alignées à droite
            Column(
                horizontalAlignment = Alignment.End
            ) {
                // This Row holds the main label and value plus any trailingContent, which is drawn
                // whether or not the main value is shown.
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty mainValue hides mainLabel as well; for example, mainValue "" with
                    // trailingContent set shows only the trailing content, with no leading gap.
                    if (mainValue.isNotEmpty()) {
                        // alignByBaseline on both texts lines up the 12sp label and the 16sp value
                        // on their text baseline instead of the Row's vertical centering.
                        Text(
                            text = mainLabel,
                            fontSize = 12.sp,
                            color = mainLabelColor,
                            modifier = Modifier.alignByBaseline()
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = mainValue,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = accentColor,
                            modifier = Modifier.alignByBaseline()
                        )
                        // The 8dp gap is added only when trailing content follows, so no empty
                        // space is left at the right edge.
                        if (trailingContent != null) {
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                    }
                    trailingContent?.invoke()
                }

                // Both secondaryLabel and secondaryValue must be non-null; if only one is given,
                // the whole secondary line is skipped.
                if (secondaryLabel != null && secondaryValue != null) {
                    // The Top alignment here does not affect the two texts, because their
                    // alignByBaseline modifiers take precedence.
                    Row(
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = secondaryLabel,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.alignByBaseline()
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = secondaryValue,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = secondaryValueColor,
                            modifier = Modifier.alignByBaseline()
                        )
                    }
                }
            }
        }

        // Espacement avant le contenu spécifique
        Spacer(modifier = Modifier.height(topSpacing))

        // Contenu spécifique
        content()

        // Espacement avant les textes de footer
        Spacer(modifier = Modifier.height(bottomSpacing))

        // Textes de footer
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Footer start
            footerStart?.let {
                // weight(1f) makes the start footer take the width left after the end footer is
                // measured, so a long start text wraps instead of pushing the end text out of the
                // row.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = it,
                            fontSize = 12.sp,
                            color = footerStartColor,
                            fontWeight = FontWeight.Bold
                        )
                        // footerStartValue appears only when footerStart is non-null, and it is
                        // placed directly after the label with no gap, unlike the end footer.
                        footerStartValue?.let {
                            Text(
                                text = it,
                                fontSize = 12.sp,
                                color = footerStartValueColor,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Footer end
            footerEnd?.let {
                // The 8dp spacer appears only when an end footer exists; with no start footer,
                // SpaceBetween spreads the spacer and this Row across the width, so the end text
                // still sits at the right.
                Spacer(modifier = Modifier.width(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = it,
                        fontSize = 12.sp,
                        color = footerEndColor,
                        fontWeight = FontWeight.Bold
                    )
                    // footerEndValue is ignored unless footerEnd is set, and it sits 4dp after the
                    // end label.
                    footerEndValue?.let {
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = it,
                            fontSize = 12.sp,
                            color = footerEndValueColor,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Extra footer content is drawn 4dp below the footer row even when both footer texts are
        // null, in which case the row is empty and only the spacing above it remains.
        extraFooterContent?.let {
            Spacer(modifier = Modifier.height(4.dp))
            it()
        }
    }
}
