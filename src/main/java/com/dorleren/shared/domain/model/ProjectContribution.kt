/*
 * Holds one amount a user put toward a project, with its date.
 */
package com.dorleren.shared.domain.model

data class ProjectContribution(
    val id: String,
    val projectId: String,
    val userId: String,
    val amount: Double,
    val date: Long,
)
