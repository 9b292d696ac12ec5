@file:JvmName("CreateProjectUseCaseKt")

package com.dorleren.shared.domain.usecase.project

// Splits must be non-empty and sum to 1.0 within a small tolerance.
fun validate(name: String, targetAmount: Double, splits: List<Pair<String, Double>>): Throwable? =
    when {
        name.isBlank() -> IllegalArgumentException("Name required")
        targetAmount <= 0 -> IllegalArgumentException("Target amount must be positive")
        // Within 0.001 of 1.0 passes, so 0.333+0.333+0.334 passes while 0.5+0.4 = 0.9 fails. Empty
        // splits always fail.
        splits.isEmpty() || kotlin.math.abs(splits.sumOf { it.second } - 1.0) > 0.001 ->
            IllegalArgumentException("Splits must sum to 1.0, got ${splits.sumOf { it.second }}")
        else -> null
    }
