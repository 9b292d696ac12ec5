package com.dorleren.ui.personal

import androidx.compose.runtime.Composer

class AllocationsScreenLambda31(
    val label: String,
    val amount: Double,
    val limit: Double?,
    val onChange: (String) -> Unit,
    val onDismiss: () -> Unit,
    val total: Double?,
    val rate: Double,
    val low: Double,
    val high: Double,
    val items: List<Object?>,
    val content: (Composer, Int) -> Unit,
    val enabled: Boolean,
    val first: Double?,
    val second: Double?,
    val others: List<Object?>,
    val block: (Object?, Object?, Object?) -> Unit,
    val index: Int,
    val count: Int,
    val flags: Int
) : Function2<Composer?, Int?, kotlin.Unit?> {
    /**
     * The casts to non-null Composer and Int throw if either argument is null; every captured
     * value is forwarded unchanged along with both arguments.
     */
    override fun invoke(p1: Composer?, p2: Int?): kotlin.Unit? = recomposeAllocationsContent(label, amount, limit, onChange, onDismiss, total, rate, low, high, items, content, enabled, first, second, others, block, index, count, flags, p1 as Composer, p2 as Int)
}
