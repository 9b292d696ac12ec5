/*
 * Turns values into display text: numbers with two fixed decimals, French labels for account
 * types, and French month names for year-month strings.
 */
package com.dorleren.ui.common

import com.dorleren.shared.domain.model.AccountType
import java.util.Locale

private val MOIS_FR = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** Two decimals with a dot, so the text parses back with toDoubleOrNull(): 12.5 gives "12.50". */
fun format2(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

/**
 * JvmName keeps the extension's JVM signature apart from the top-level format2, which takes the
 * same Double.
 */
@JvmName("format2Of")
fun Double.format2(): String = format2(this)

/**
 * The when has no else, so a new AccountType does not compile until it gets a label.
 */
fun accountTypeLabel(type: AccountType): String = when (type) {
    AccountType.CHEQUE -> "Chèque"
    AccountType.EPARGNE -> "Épargne"
    AccountType.PLACEMENT -> "Placement"
    AccountType.CARTE_CREDIT -> "Carte de crédit"
}

/** "2025-01" gives "janvier 2025". */
fun frenchMonthLabel(month: String): String {
    // Expects "yyyy-MM". Input with no dash fails the destructuring; a non-numeric month, or one
    // outside 1..12, throws from toInt or from the list lookup.
    val (year, monthNumber) = month.split("-")
    return "${MOIS_FR[monthNumber.toInt() - 1]} $year"
}
