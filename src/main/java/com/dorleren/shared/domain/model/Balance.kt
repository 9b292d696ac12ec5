package com.dorleren.shared.domain.model

// Montants dus par [userId], par utilisateur.
data class Balance(
    val userId: String,
    val owes: Map<String, Double>,
)
