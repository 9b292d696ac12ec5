/*
 * Small pieces shared by the personal screens: two status colours, icon aliases and a
 * swipe-to-delete row.
 */
package com.dorleren.ui.personal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorleren.ui.common.SwipeToDeleteBox

/**
 * Envelope rows use RED when the available amount is below zero and GREEN for zero and above.
 */
internal val RED = Color(0xFFB00020)
internal val GREEN = Color(0xFF2E7D32)

internal object AppIcons {
    // Getters, so each read returns the Material icon instead of storing a copy here.
    val Sync: ImageVector get() = Icons.Filled.Refresh
    val Goals: ImageVector get() = Icons.Filled.Star
}

/**
 * Forwards to the common SwipeToDeleteBox and passes the content by name.
 */
@Composable
internal fun SwipeToDeleteRow(onDelete: () -> Unit, content: @Composable () -> Unit) =
    SwipeToDeleteBox(onDelete, content = content)
