/*
 * Holds allocated, spent and remaining amounts for the common budget; nothing here computes them.
 */
package com.dorleren.shared.domain.usecase.allocation

data class CommonEnvelope(
    val allocated: Double,
    val spent: Double,
    val remaining: Double
)
