package com.dorleren.shared.domain.agenda

/** Fréquence de paie. */
enum class PayFrequency { WEEKLY, BIWEEKLY, SEMI_MONTHLY, MONTHLY }
