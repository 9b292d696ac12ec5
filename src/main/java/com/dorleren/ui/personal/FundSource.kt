package com.dorleren.ui.personal

/** Une source captable, par défaut une catégorie. */
data class FundSource(
    val categoryId: String,
    val month: String,
    val label: String,
    val available: Double,
    val kind: SourceKind = SourceKind.CATEGORY,
)
