/*
 * Returns a callback that hands a piece of text to another app through the system chooser.
 */
package com.dorleren.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Opens the system share sheet with the given invite text. */
@Composable
fun rememberShareInvite(): (String) -> Unit {
    val context = LocalContext.current
    // Remembered per context, so recompositions get the same lambda until LocalContext changes.
    return remember(context) {
        { text ->
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            // The chooser, here without a title, always lets the user pick an app.
            context.startActivity(Intent.createChooser(send, null))
        }
    }
}
