/*
 * Holds the shared pieces the settings sub-pages are built from. SettingsSubpage supplies the
 * scrolling page with its back button and title. SettingsCard groups controls under a title and an
 * optional note. The field, toggle, note, statement, link row and gap are the leaves placed inside
 * a card's content. Every piece is stateless: values come in as parameters and changes go out
 * through callbacks.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.ui.components.BooleanRow

/** A Settings sub-page: back, its title, then its cards in one scrolling column. */
@Composable
fun SettingsSubpage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding, so the 20dp margin scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(14.dp))
        // Runs in this Column's ColumnScope, so callers can use weight and align.
        content()
        // Leaves room under the last card at the end of the scroll.
        Spacer(Modifier.height(16.dp))
    }
}

/** One card of a settings page: its title, an optional explanation, then its controls. */
@Composable
fun SettingsCard(title: String, body: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // With no body, the title sits 8dp above the controls. With a body, a 4dp gap and the
            // note come first.
            body?.let {
                Spacer(Modifier.height(4.dp))
                SettingsNote(it)
            }
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * A single-line text field at full width, with its value owned by the caller. The field shows
 * exactly the value passed in, so onValueChange must store the new text or typing shows nothing.
 * The keyboard parameter picks only the soft keyboard type and does not filter input.
 */
@Composable
fun SettingsField(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun SettingsToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, note: String? = null) {
    // Renames the parameters for BooleanRow: label becomes the title and note becomes the summary.
    BooleanRow(title = label, summary = note, checked = checked, onCheckedChange = onCheckedChange)
}

/** Small print under a control. */
@Composable
fun SettingsNote(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A plain statement of how things stand. */
@Composable
fun SettingsStatement(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}

/** A row that opens another page. */
@Composable
fun SettingsLinkRow(label: String, onClick: () -> Unit) {
    // Clickable comes before padding, so the 10dp vertical padding is part of the tap area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 pushes the chevron to the end of the row.
        Text(label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
        // The chevron is decorative: the label carries the meaning.
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The space between two cards. */
@Composable
fun CardGap() {
    // 12dp between cards, against 14dp under the page title.
    Spacer(Modifier.height(12.dp))
}
