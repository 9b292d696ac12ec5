/*
 * How an event repeats; CUSTOM takes its unit and interval from the event.
 */
package com.dorleren.shared.domain.agenda

enum class RecurrenceType { NONE, WEEKLY, MONTHLY, YEARLY, CUSTOM }
