package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.Serializable

/** Row shape for personal categories. */
@Serializable
internal data class PersonalCategoryRowDto(
    val id: String,
    val name: String,
)
