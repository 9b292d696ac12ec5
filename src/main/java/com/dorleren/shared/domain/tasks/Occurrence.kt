package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** A concrete occurrence of a task, from [start] to [end]. */
public data class Occurrence(
    val start: LocalDate,
    val end: LocalDate
)
