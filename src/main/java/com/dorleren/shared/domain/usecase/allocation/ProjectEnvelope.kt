/*
 * Plain value holder: one project's id, name and target, plus two amounts.
 */
package com.dorleren.shared.domain.usecase.allocation

data class ProjectEnvelope(
    val id: String,
    val name: String,
    val target: Double,
    val myMonthAmount: Double,
    val myTotal: Double,
)
