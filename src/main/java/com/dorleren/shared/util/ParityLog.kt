/*
 * Prints tagged debug, warning and error lines to standard output, all silenced while enabled is
 * false.
 */
package com.dorleren.shared.util

/**
 * A tag + level logger printing to standard output.
 */
object ParityLog {
    /**
     * Global switch checked at the start of each call.
     */
    var enabled: Boolean = true
    private const val EMOJI = "🧮"

    fun d(tag: String, message: String) {
        if (!enabled) return
        println("$EMOJI [$tag] $message")
    }

    fun w(tag: String, message: String) {
        if (!enabled) return
        println("$EMOJI ⚠️ [$tag] $message")
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        if (!enabled) return
        println("$EMOJI ❌ [$tag] $message")
        // With an error, adds its class name, message and stack trace.
        error?.let {
            println("$EMOJI ❌ [$tag] ${it::class.simpleName}: ${it.message}")
            it.printStackTrace()
        }
    }
}
