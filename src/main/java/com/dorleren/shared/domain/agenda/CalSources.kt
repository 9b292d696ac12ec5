package com.dorleren.shared.domain.agenda

/** Données brutes des différentes sources. */
data class CalSources(
    val persoGoals: List<CalGoalSource>,
    val persoInstallments: List<CalInstallment>,
    val commonCats: List<CalCommonCat>,
    val projects: List<CalProjectSource>,
    val deadlines: List<CalDeadline>,
    val transfers: List<CalTransferSource>,
)
