package com.dorleren.shared.domain.util

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * An amount typed on a keypad one digit at a time, with two implied decimals: 1, 2, 3, 4 gives
 * 12.34. Immutable; every key returns a new value.
 */
data class MoneyInput(val cents: Long = 0) {

    /** Appends [digit] (0..9). Once the amount has 9 digits, further digits are ignored. */
    fun press(digit: Int): MoneyInput {
        require(digit in 0..9) { "Chiffre invalide : $digit" }
        return if (cents >= MAX_CENTS / 10) this else MoneyInput(cents * 10 + digit)
    }

    /** Drops the last digit typed: 12.34 becomes 1.23. */
    fun backspace(): MoneyInput = MoneyInput(cents / 10)

    fun clear(): MoneyInput = MoneyInput()

    /** "12.34 $". Callers pass the magnitude and add a sign themselves. */
    fun formatted(): String =
        (if (cents < 0) "-" else "") + "${abs(cents) / 100}.${(abs(cents) % 100).toString().padStart(2, '0')} \$"

    companion object {
        private const val MAX_CENTS = 1_000_000_000L

        /** From a currency amount, not cents: 7.25 gives 725 cents. */
        fun fromAmount(amount: Double): MoneyInput = MoneyInput((amount * 100).roundToLong())
    }
}
