@file:JvmName("AccountTypeKt")

package com.dorleren.shared.domain.model

/**
 * Vrai pour les comptes hors budget : placements et cartes de crédit.
 */
val AccountType.isOffBudget: Boolean
    get() = this == AccountType.PLACEMENT || this == AccountType.CARTE_CREDIT
