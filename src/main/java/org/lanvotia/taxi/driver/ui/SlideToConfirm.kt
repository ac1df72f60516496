/*
 * A horizontal slide-to-confirm control that draws a rounded track, a tinted strip growing behind
 * a circular thumb, a label that fades as the thumb advances, and the thumb itself. During a drag
 * the thumb follows a plain float state clamped to the track's travel. When the drag stops, a
 * release at 80% or more of that travel triggers haptic feedback and onConfirm. The position is
 * then handed to an Animatable that slides the thumb back to zero.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardDoubleArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun SlideToConfirm(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onConfirm: () -> Unit
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val thumbSize = 64.dp
    val padding = 5.dp
    // At 64dp track height and 5dp padding the thumb is 54dp, so it sits inset by the padding on
    // every side.
    val thumbDiameter = thumbSize - padding * 2f
    val thumbDiameterPx = with(density) { thumbDiameter.toPx() }
    val paddingPx = with(density) { padding.toPx() }
    // Stays 0 until the first layout pass reports the track size through onSizeChanged.
    var trackWidth by remember { mutableFloatStateOf(0f) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    val thumbOffset = remember { Animatable(0f) }
    // Travel is the track width minus the thumb and both paddings; at density 2 a 400px track
    // gives 400 - 108 - 20 = 272px. The floor of 1 keeps the progress division finite before the
    // track is measured.
    val maxOffset = (trackWidth - thumbDiameterPx - paddingPx * 2f).coerceAtLeast(1f)
    // Only one source drives the position at a time: the raw drag value while dragging, otherwise
    // the return animation.
    val offset = if (dragging) dragOffset else thumbOffset.value
    // Fraction of travel covered, e.g. 136px of 272px gives 0.5.
    val progress = (offset / maxOffset).coerceIn(0f, 1f)
    val trackColor = if (enabled) {
        color.copy(alpha = 0.16f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // systemGestureExclusion keeps system edge gestures from taking horizontal drags that start on
    // the track.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(thumbSize)
            .clip(RoundedCornerShape(20.dp))
            .background(trackColor)
            .systemGestureExclusion()
            .onSizeChanged { trackWidth = it.width.toFloat() },
        contentAlignment = Alignment.CenterStart
    ) {
        // The width adds the thumb and both paddings to the offset, so the strip always reaches
        // the thumb's right edge.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(with(density) { (offset + thumbDiameterPx + paddingPx * 2f).toDp() })
                .background(color.copy(alpha = 0.28f))
        )
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = thumbSize, end = 16.dp),
            color = if (enabled) {
                // Alpha falls linearly from 1 at the start to 0.3 at full travel, so the label
                // dims behind the thumb.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 1f - progress * 0.7f)
            } else {
                MaterialTheme.colorScheme.outline
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The offset is applied before the padding, so the padding inset moves together with the
        // thumb.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.roundToInt(), 0) }
                .padding(padding)
                .size(thumbDiameter)
                .clip(CircleShape)
                .background(if (enabled) color else MaterialTheme.colorScheme.outlineVariant)
                .draggable(
                    enabled = enabled,
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        dragOffset = (dragOffset + delta).coerceIn(0f, maxOffset)
                    },
                    onDragStarted = {
                        dragging = true
                    },
                    onDragStopped = {
                        // Confirm once the thumb has travelled at least 80% of the track
                        if (dragOffset >= maxOffset * 0.80f) {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // onConfirm runs before the reset below, so the thumb returns to the
                            // start whether or not the slide confirmed.
                            onConfirm()
                        }
                        // Hand the current position to the animation, then slide the thumb back
                        thumbOffset.snapTo(dragOffset)
                        dragging = false
                        dragOffset = 0f
                        scope.launch { thumbOffset.animateTo(0f) }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services treat the arrow as decoration
            // and read only the label.
            Icon(
                imageVector = Icons.Outlined.KeyboardDoubleArrowRight,
                contentDescription = null,
                tint = Color.White
            )
        }
    }
}
