package com.dorleren.shared.domain.model

// Montant alloué à une catégorie personnelle pour un mois donné.
data class Allocation(
    val id: String,
    val userId: String,
    val personalCategoryId: String,
    val month: String,
    val amount: Double,
)
