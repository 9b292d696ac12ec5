/*
 * Fills its parent with a pull-to-refresh box around the content. The gesture only calls
 * onRefresh, so the caller must raise refreshing and lower it again itself; otherwise the
 * indicator never shows or never stops.
 */
package com.dorleren.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Tirer pour rafraîchir : l'indicateur suit [refreshing], le geste appelle [onRefresh]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(refreshing: Boolean, onRefresh: () -> Unit, content: @Composable () -> Unit) {
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
        content()
    }
}
