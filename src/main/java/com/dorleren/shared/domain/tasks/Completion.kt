package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** One done-instance of a task for the occurrence whose window starts at [windowStart]. */
public data class Completion(
    val taskId: String,
    val windowStart: LocalDate,
    val doneBy: String,
    val doneAt: String,
    val minutesSnapshot: Int,
)
