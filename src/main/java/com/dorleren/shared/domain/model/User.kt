/*
 * Holds a user's identity and pay frequency, which defaults to MONTHLY.
 */
package com.dorleren.shared.domain.model

data class User(
    val id: String, val email: String, val displayName: String,
    val payFrequency: PayFrequency = PayFrequency.MONTHLY,
)
