package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.tasks.CadenceUnit
import com.dorleren.shared.domain.tasks.HouseholdTask
import com.dorleren.shared.domain.tasks.WindowKind
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * pinnedWeekday and ownerId default to null, so JSON that omits those keys still decodes; every
 * other field must be present.
 */
@Serializable
data class HouseholdTaskDto(
    val id: String,
    @SerialName("household_id") val householdId: String,
    val name: String,
    @SerialName("duration_minutes") val durationMinutes: Int,
    @SerialName("cadence_unit") val cadenceUnit: String,
    @SerialName("cadence_every") val cadenceEvery: Int,
    @SerialName("window_kind") val windowKind: String,
    @SerialName("pinned_weekday") val pinnedWeekday: Int? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    @SerialName("anchor_date") val anchorDate: String,
    @SerialName("is_active") val isActive: Boolean,
) {
    /**
     * Unknown codes fall back to WEEK in both mappings, so "day" gives DAY but "daily" gives WEEK.
     * anchorDate must be ISO yyyy-mm-dd text, or LocalDate.parse throws and the whole mapping
     * fails.
     */
    fun toDomain() =
        HouseholdTask(
            id = id,
            householdId = householdId,
            name = name,
            durationMinutes = durationMinutes,
            cadenceUnit = when (cadenceUnit) {
                "month" -> CadenceUnit.MONTH
                "year" -> CadenceUnit.YEAR
                else -> CadenceUnit.WEEK
            },
            cadenceEvery = cadenceEvery,
            windowKind = when (windowKind) {
                "day" -> WindowKind.DAY
                "period" -> WindowKind.PERIOD
                else -> WindowKind.WEEK
            },
            pinnedWeekday = pinnedWeekday,
            ownerId = ownerId,
            anchorDate = LocalDate.parse(anchorDate),
            isActive = isActive,
        )
}
