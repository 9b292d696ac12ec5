package com.dorleren.shared.home

import com.dorleren.shared.domain.trackers.DueItem
import com.dorleren.shared.tasks.TaskLine

/** Le cockpit du jour : trackers dus, tâches qui se terminent aujourd'hui et paiements du jour. */
data class HomeBoard(
    val trackers: List<DueItem>,
    val tasks: List<TaskLine>,
    val payments: List<HomePayment>,
)
