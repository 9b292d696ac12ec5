package com.dorleren.shared.home

/**
 * One payment due today. The amount is preformatted text or the variable-amount placeholder.
 */
data class HomePayment(
    val id: String,
    val label: String,
    /** Format d'AFFICHAGE, jamais arithmétique. */
    val amountLabel: String,
    val scopeCommon: Boolean,
)
