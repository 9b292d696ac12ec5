package com.dorleren.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorleren.ui.LifecycleObserverDisposable
import kotlinx.coroutines.flow.StateFlow

@Composable
fun <T> StateFlow<T>.collectAsStateValue(): State<T> = collectAsState()

@JvmName("collectAsStateValueOf")
@Composable
fun <T> collectAsStateValue(flow: StateFlow<T>): State<T> = flow.collectAsState()

/** A requester that asks for focus each time the caller enters composition. */
@Composable
fun rememberAutofocusRequester(): FocusRequester {
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // A field inside a dialog or sheet is attached a frame or two later than its caller.
        repeat(5) { if (runCatching { requester.requestFocus() }.isSuccess) return@LaunchedEffect; withFrameNanos { } }
    }
    return requester
}

/** Calls [onResume] on every ON_RESUME of the current lifecycle owner. */
@Composable
fun ReloadOnResume(onResume: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    val current by rememberUpdatedState(onResume)
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) current() }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
}
