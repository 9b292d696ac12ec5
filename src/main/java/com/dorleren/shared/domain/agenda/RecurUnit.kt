/*
 * Unit that eventOccurrencesInMonth steps by when expanding a repeating event.
 */
package com.dorleren.shared.domain.agenda

enum class RecurUnit { DAY, WEEK, MONTH, YEAR }
