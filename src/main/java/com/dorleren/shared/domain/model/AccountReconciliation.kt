package com.dorleren.shared.domain.model

/**
 * Trace d'une réconciliation de compte. [gainLoss] (calculé, non stocké) =
 * [adjustment] - [contribution] : la partie de l'ajustement qui n'est pas une contribution.
 */
data class AccountReconciliation(
    val id: String,
    val userId: String,
    val accountId: String,
    val previousBalance: Double,
    val realBalance: Double,
    val adjustment: Double,
    val reconciledAt: Long,
    val contribution: Double = 0.0,
) {
    // Dérivé, non stocké : ajustement hors contribution.
    val gainLoss: Double
        get() = adjustment - contribution
}
