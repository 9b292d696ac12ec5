/*
 * Holds a label and a vector icon together as one immutable value.
 */
package com.dorleren.android

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Onglet(val label: String, val icon: ImageVector)
