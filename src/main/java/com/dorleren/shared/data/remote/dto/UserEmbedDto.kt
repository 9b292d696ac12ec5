/*
 * Decodes only a user's display name from the display_name key.
 */
package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserEmbedDto(
    @SerialName("display_name") val displayName: String,
)
