/*
 * Checks MoneyInput, a keypad-style amount in cents where each digit enters from the right and
 * each press returns the resulting value, along with the helpers that read and shift "yyyy-MM"
 * month keys. One test changes the JVM default time zone, because monthKey reads dates in that
 * zone. The zone is put back after every test.
 */
package com.dorleren.shared.domain.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.time.YearMonth
import java.util.TimeZone

class MoneyInputAndMonthsTest {
    /**
     * Captured when the test instance is built, before any test body changes the zone.
     */
    private val savedZone: TimeZone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(savedZone)

    private fun typed(vararg digits: Int) = digits.fold(MoneyInput()) { m, d -> m.press(d) }

    @Test
    fun digitsFillTwoImpliedDecimals() {
        assertEquals("0.00 \$", MoneyInput().formatted())
        assertEquals("0.05 \$", typed(5).formatted())
        assertEquals(1234L, typed(1, 2, 3, 4).cents)
        assertEquals("12.34 \$", typed(1, 2, 3, 4).formatted())
        // The leading zero adds nothing, so the six later digits make 100000 cents.
        assertEquals("1000.00 \$", typed(0, 1, 0, 0, 0, 0, 0).formatted())
        assertEquals("-12.05 \$", MoneyInput(-1205).formatted())
    }

    @Test
    fun backspaceClearAndDigitCap() {
        assertEquals(123L, typed(1, 2, 3, 4).backspace().cents)
        assertEquals(0L, typed(7).backspace().backspace().cents)
        assertEquals(0L, typed(9, 9).clear().cents)
        val full = typed(9, 9, 9, 9, 9, 9, 9, 9, 9)
        // Nine digits is the cap, and a tenth press returns the very same instance.
        assertEquals(999_999_999L, full.cents)
        assertSame(full, full.press(9))
    }

    @Test(expected = IllegalArgumentException::class)
    fun aNonDigitIsRejected() {
        MoneyInput().press(10)
    }

    @Test
    fun fromAmountRoundsToTheNearestCent() {
        assertEquals(725L, MoneyInput.fromAmount(7.25).cents)
        assertEquals(1999L, MoneyInput.fromAmount(19.99).cents) // 1998.9999… must not truncate
        // 0.1 + 0.2 is slightly above 0.3 in binary floating point, and rounding still gives 30
        // cents.
        assertEquals(30L, MoneyInput.fromAmount(0.1 + 0.2).cents)
    }

    @Test
    fun monthKeyIsZeroPaddedAndReadInTheLocalZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val march5 = 1_709_640_000_000L // 2024-03-05T12:00:00Z
        assertEquals("2024-03", monthKey(march5))
        assertEquals("2024-03", march5.monthKey())
        val jan31Late = 1_706_743_800_000L // 2024-01-31T23:30:00Z
        assertEquals("2024-01", monthKey(jan31Late))
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        // Paris is one hour ahead of UTC in winter, so 23:30 UTC on 31 January is already 1
        // February there.
        assertEquals("2024-02", monthKey(jan31Late))
    }

    @Test
    fun addMonthsCrossesYearsBothWays() {
        assertEquals("2025-01", addMonths("2024-12", 1))
        assertEquals("2023-12", addMonths("2024-01", -1))
        // Going 13 months back from January 2024 crosses two year boundaries and lands on December
        // 2022.
        assertEquals("2022-12", addMonths("2024-01", -13))
        assertEquals("2024-05", addMonths("2024-05", 0))
        assertEquals("2024-10", "2024-09".addMonths(1))
        // Months compare as strings elsewhere, so the padded result must order after the input.
        assertEquals(true, addMonths("2024-09", 1) > "2024-09")
    }

    @Test(expected = NumberFormatException::class)
    fun addMonthsRejectsAMalformedMonth() {
        addMonths("2024/03", 1)
    }

    @Test
    fun currentHelpersDescribeToday() {
        val now = YearMonth.now()
        assertEquals(now.toString(), currentMonth())
        assertEquals(now.lengthOfMonth(), currentDaysInMonth())
        assertEquals(java.time.LocalDate.now().dayOfMonth, currentDayOfMonth())
    }
}
