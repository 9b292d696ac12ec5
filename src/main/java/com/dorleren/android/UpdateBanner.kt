/*
 * Checks a remote JSON manifest for a newer build and shows a banner offering it. fetchUpdate
 * reads the manifest on the IO dispatcher, compares its versionCode with the caller's, and builds
 * an UpdateInfo. The caller passes that to UpdateBanner, which shows the version and notes, opens
 * apkUrl on tap, and leaves dismissal to onDismiss.
 */
package com.dorleren.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fallback address, used only when the system property is unset.
 */
private const val VERSION_URL = "https://updates.example/version.json"

/** The manifest's address: the system property `parity.update.url` overrides it at run time. */
private val versionUrl: String get() = System.getProperty("parity.update.url") ?: VERSION_URL

// Returns null when the remote version is not newer or the check fails.
suspend fun fetchUpdate(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
    // getInt and getString throw on missing or mistyped keys; any network, parse or key error is
    // caught here and getOrNull turns it into null.
    runCatching {
        val body = URL(versionUrl).readText()
        val j = JSONObject(body)
        val remote = j.getInt("versionCode")
        // Equal codes count as not newer: with current 12, remote 12 gives null and remote 13
        // continues.
        if (remote <= currentVersionCode) return@runCatching null
        // apkUrl is required. A missing or JSON-null versionName becomes an empty string, and
        // notes that are missing, null or blank become null.
        UpdateInfo(
            versionName = if (j.isNull("versionName")) "" else j.optString("versionName", ""),
            apkUrl = j.getString("apkUrl"),
            notes = if (j.isNull("notes")) null else j.optString("notes").takeIf { it.isNotBlank() },
        )
    }.getOrNull()
}

@Composable
fun UpdateBanner(info: UpdateInfo, onDismiss: () -> Unit) {
    // Captured during composition so the click lambda below can start an activity.
    val ctx = LocalContext.current
    Surface(
        color = MaterialTheme.colorScheme.primaryContainer,
        tonalElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width left over, keeping both buttons at the right
            // edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A versionName of "2.1" gives " (v2.1)"; a blank one adds nothing.
                val versionSuffix = info.versionName.takeIf { it.isNotBlank() }?.let { " (v$it)" } ?: ""
                Text(
                    text = "Nouvelle version dispo$versionSuffix",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Medium,
                )
                info.notes?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            TextButton(onClick = {
                runCatching {
                    // If no app can handle the URI, the error is swallowed and the tap does
                    // nothing.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
                }
            }) { Text("Télécharger") }
            // The banner does not hide itself; the caller must stop showing it.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Ignorer")
            }
        }
    }
}
