package com.dorleren.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** "yyyy-MM-dd" of an epoch-millis date, read in UTC like the date picker's selection. */
fun formatIsoDate(epochMillis: Long): String =
    Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.UTC).date.toString()

/**
 * A read-only picker over (id, label) options. A null or unknown [selected] shows an empty field.
 * Callers name the selection, the callback and the trailing "add new" entry in several ways; each
 * alias defaults to the previous one, so any one of them may be given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownField(
    label: String,
    options: List<Pair<String, String>>,
    selected: String? = null,
    onSelect: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    onAddNew: (() -> Unit)? = null,
    addNewLabel: String = "",
    selectedValue: String? = selected,
    selectedId: String? = selectedValue,
    onChange: (String) -> Unit = onSelect,
    onValueChange: (String) -> Unit = onChange,
    onPick: (String) -> Unit = onValueChange,
    onCreate: (() -> Unit)? = onAddNew,
    createLabel: String = addNewLabel,
    onCreateOption: (() -> Unit)? = onCreate,
    createOptionLabel: String = createLabel,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = options.firstOrNull { it.first == selectedId }?.second ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (id, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { expanded = false; onPick(id) })
            }
            if (onCreateOption != null) {
                DropdownMenuItem(text = { Text(createOptionLabel) }, onClick = { expanded = false; onCreateOption() })
            }
        }
    }
}

/** A read-only date field (epoch millis) that opens a date picker on tap. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(value: Long, onChange: (Long) -> Unit, modifier: Modifier = Modifier, label: String = "Date") {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedTextField(
            value = formatIsoDate(value),
            onValueChange = {},
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
        )
        // A disabled field takes no clicks, so this overlay catches the tap, as in AmountField.
        Box(Modifier.matchParentSize().clickable { open = true })
    }
    if (open) {
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = value)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { pickerState.selectedDateMillis?.let(onChange); open = false }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Annuler") } },
        ) { DatePicker(state = pickerState) }
    }
}
