/*
 * Immutable value pairing a key and label with a unit and an every count.
 */
package com.dorleren.android

data class Cadence(
    val key: String,
    val label: String,
    val unit: String,
    val every: Int,
)
