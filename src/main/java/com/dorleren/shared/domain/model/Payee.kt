package com.dorleren.shared.domain.model

/**
 * Canonical payee. [lastCategoryId] is the category last used for this payee, if any.
 */
data class Payee(
    val id: String,
    val name: String,
    val lastCategoryId: String? = null
)
