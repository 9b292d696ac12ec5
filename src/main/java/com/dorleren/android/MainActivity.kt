/*
 * This single activity turns on edge-to-edge drawing with a transparent, dark-style status bar
 * before calling super.onCreate. It then sets the Compose content to ParityApp.
 */
package com.dorleren.android

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        setContent { ParityApp() }
    }
}
