/*
 * Holds a category's monthly amount and due day; CalSources lists these under persoInstallments.
 */
package com.dorleren.shared.domain.agenda

data class CalInstallment(val categoryId: String, val name: String, val dueDay: Int, val monthlyAmount: Double)
