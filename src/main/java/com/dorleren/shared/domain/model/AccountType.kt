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
