package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label of the fill-up card's toggle button: "Cancel" while the card is
 * expanded, "New" otherwise.
 */
@Composable
internal fun RowScope.AddFillCardLabel(expanded: MutableState<Boolean>) {
    // The label names what a tap will do, so it flips with the expanded state.
    Text(if (expanded.value) "Cancel" else "New")
}
