package com.dorleren.ui.personal

/** A reduction of [amount] on the source [id] of the given [kind] for [month]. */
data class RebalanceReduction(val kind: SourceKind, val id: String, val month: String, val amount: Double)
