/*
 * Provides row wrappers for lists: a swipe container that reports a swipe as a delete request
 * without dismissing the row, and a ListItem row with optional slots and an optional click.
 */
package com.dorleren.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

/**
 * A swipe either way calls [onDelete] and the row snaps back: callers only open a confirmation.
 */
@Composable
fun SwipeToDeleteBox(onDelete: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // rememberUpdatedState lets the swipe state, which is created once, call the latest onDelete
    // after recompositions.
    val delete by rememberUpdatedState(onDelete)
    // Returning false rejects every change, so the row settles back. delete runs for a swipe
    // toward either end and never for Settled.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it != SwipeToDismissBoxValue.Settled) delete()
        false
    })
    SwipeToDismissBox(
        state = state,
        backgroundContent = { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer)) },
        modifier = modifier,
    ) { content() }
}

/** A list row; clickable when [onClick] is given. */
@Composable
fun ParityListRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    subtitle: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The headline slot is always passed, so a missing title gives an empty headline. clickable is
    // added only when onClick is given, so other rows show no ripple.
    ListItem(
        headlineContent = { title?.invoke() },
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        leadingContent = leading,
        supportingContent = subtitle,
        trailingContent = trailing,
    )
}
