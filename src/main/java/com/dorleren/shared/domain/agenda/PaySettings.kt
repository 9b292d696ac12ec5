package com.dorleren.shared.domain.agenda

import kotlinx.datetime.LocalDate

/**
 * Both fields are nullable; payDatesInMonth returns nothing unless both are set.
 */
data class PaySettings(val payFrequency: PayFrequency?, val nextPayDate: LocalDate?)
