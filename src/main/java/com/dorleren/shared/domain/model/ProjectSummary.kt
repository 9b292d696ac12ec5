/*
 * Bundles a project with its category splits and an accumulated total.
 */
package com.dorleren.shared.domain.model

data class ProjectSummary(
    val project: Project,
    val splits: List<CategorySplit>,
    val accumulated: Double,
)
