/*
 * Holds a newer release's display name, download link and optional notes.
 */
package com.dorleren.android

data class UpdateInfo(val versionName: String, val apkUrl: String, val notes: String?)
