/*
 * Maps a Throwable to a short French user message, matching keywords unless it is an argument or
 * state error.
 */
package com.dorleren.shared.util

import java.util.Locale

private const val GENERIC_ERROR = "Une erreur est survenue. Réessaie."

fun errorMessage(t: Throwable): String =
    when (t) {
        is IllegalArgumentException, is IllegalStateException ->
            t.message?.takeIf { it.isNotBlank() } ?: GENERIC_ERROR
        else -> {
            // Root-locale lowercasing keeps keyword matching locale-independent; a null message
            // matches nothing.
            val msg = t.message?.lowercase(Locale.ROOT) ?: ""
            when {
                // Session keywords win over network ones when both appear.
                msg.contains("jwt") || msg.contains("expired") ||
                    msg.contains("401") || msg.contains("unauthorized") -> "Session expirée. Reconnecte-toi."
                msg.contains("unable to resolve host") || msg.contains("failed to connect") ||
                    msg.contains("timeout") || msg.contains("timed out") ||
                    msg.contains("network") || msg.contains("connection") -> "Problème de connexion. Réessaie."
                else -> GENERIC_ERROR
            }
        }
    }

/**
 * Without this JVM name, both functions would compile to the same static signature.
 */
@JvmName("errorMessageOf")
fun Throwable.errorMessage(): String = errorMessage(this)
