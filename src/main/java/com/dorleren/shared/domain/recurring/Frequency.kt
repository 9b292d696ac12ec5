/*
 * Lists the recurrence cadences that due-date checks and date expansion branch on.
 */
package com.dorleren.shared.domain.recurring

enum class Frequency { WEEKLY, BIWEEKLY, SEMI_MONTHLY, MONTHLY, EVERY_N_MONTHS }
