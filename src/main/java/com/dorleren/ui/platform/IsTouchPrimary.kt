package com.dorleren.ui.platform

/**
 * Touch is the primary input on Android; always true here.
 */
fun isTouchPrimary(): Boolean = true
