/*
 * Supplies shared overlay and dialog pieces: a loading scrim, a delete confirmation built on
 * AlertDialog, and a container that picks a sheet or a dialog from the window width class. None of
 * them keeps visibility state; the caller's parameters and callbacks decide when they show and how
 * they close.
 */
package com.dorleren.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dorleren.ui.platform.WidthClass
import com.dorleren.ui.platform.rememberWidthClass

/** While shown, a scrim with a centred spinner covers the content and swallows its touches. */
@Composable
fun LoadingOverlay(visible: Boolean = false, isLoading: Boolean = visible) {
    // isLoading defaults to visible, so either name works, and the overlay shows when at least one
    // is true; for example, LoadingOverlay(isLoading = true) alone shows it.
    if (!visible && !isLoading) return
    // The clickable with no indication takes taps so the content under the scrim cannot be used,
    // without drawing a ripple. Its interaction source is remembered across recompositions.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.2f))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}

/** Confirmation before a deletion; the body text may be given as [message] or [text]. */
@Composable
fun ConfirmDeleteDialog(
    title: String,
    message: String = "",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "Supprimer",
    text: String = message,
) {
    // text defaults to message, so when both are given, text wins; with neither, the body is
    // empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}

/** A bottom sheet on compact widths, a centred dialog on wider ones; the content scrolls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdaptiveSheet(onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // One body lambda serves both containers, so padding, spacing and scrolling are the same in
    // the sheet and the dialog.
    val body: @Composable () -> Unit = {
        Column(
            Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
    // The width class is read on each composition, so a width change that moves it across COMPACT
    // swaps the container.
    if (rememberWidthClass() == WidthClass.COMPACT) ModalBottomSheet(onDismissRequest) { body() }
    else Dialog(onDismissRequest) { Surface(shape = MaterialTheme.shapes.large) { body() } }
}
