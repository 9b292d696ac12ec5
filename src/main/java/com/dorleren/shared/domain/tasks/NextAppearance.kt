package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** An occurrence of a task and the [week] it appears in. */
public data class NextAppearance(
    val occurrence: Occurrence,
    val week: LocalDate,
)
