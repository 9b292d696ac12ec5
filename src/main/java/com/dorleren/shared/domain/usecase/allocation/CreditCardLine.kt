/*
 * Pairs a credit card's id and name with its amount to pay.
 */
package com.dorleren.shared.domain.usecase.allocation

data class CreditCardLine(
    val id: String,
    val name: String,
    val toPay: Double
)
