package com.dorleren.ui.platform

/**
 * Android implementation of the expect value; always true here.
 */
actual val isTouchPrimary: Boolean = true
