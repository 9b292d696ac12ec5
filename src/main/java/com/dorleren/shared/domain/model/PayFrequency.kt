package com.dorleren.shared.domain.model

/** Pay frequency — paychecks per month drives the per-paycheck plan amount. */
enum class PayFrequency(val paychecksPerMonth: Int) {
    WEEKLY(4),
    BIWEEKLY(2),
    MONTHLY(1);

    /**
     * Example: 400.0 monthly gives 100.0 per WEEKLY paycheck, 200.0 BIWEEKLY.
     */
    fun perPaycheck(monthly: Double): Double = monthly / paychecksPerMonth
}
