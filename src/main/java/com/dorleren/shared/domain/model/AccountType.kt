package com.dorleren.shared.domain.model

/**
 * Nature d'un [BankAccount].
 */
enum class AccountType {
    CHEQUE,
    EPARGNE,
    /**
     * Both this and CARTE_CREDIT count as off-budget via isOffBudget.
     */
    PLACEMENT,
    CARTE_CREDIT,
}

/**
 * Vrai pour les comptes hors budget : placements et cartes de crédit.
 */
val AccountType.isOffBudget: Boolean
    get() = this == AccountType.PLACEMENT || this == AccountType.CARTE_CREDIT
