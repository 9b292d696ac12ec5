package com.dorleren.shared.data.remote.dto

import kotlinx.serialization.Serializable

// Ligne de compte : colonnes id et name, sans user_id.
@Serializable
data class BankAccountRowDto(val id: String, val name: String)
