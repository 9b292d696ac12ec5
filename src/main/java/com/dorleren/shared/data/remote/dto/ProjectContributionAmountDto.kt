/*
 * Decodes a JSON object holding one numeric amount field into a Double.
 */
package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ProjectContributionAmountDto(val amount: Double)
