package com.dorleren.shared.domain.tasks

import kotlinx.datetime.LocalDate

/** Title and body of a notification for a date. */
public data class NotificationContent(
    val date: LocalDate,
    val title: String,
    val body: String,
)
