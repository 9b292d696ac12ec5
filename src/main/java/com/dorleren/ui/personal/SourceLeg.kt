package com.dorleren.ui.personal

/** One funding leg: [amount] taken from [categoryId] in [month]. */
data class SourceLeg(val categoryId: String, val month: String, val amount: Double)
