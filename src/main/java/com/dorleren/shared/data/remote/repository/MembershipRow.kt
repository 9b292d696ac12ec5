package com.dorleren.shared.data.remote.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Row holding the household id of a membership. */
@Serializable
internal data class MembershipRow(
    @SerialName("household_id") val householdId: String,
)
