/*
 * Declares listing, creating, renaming and deleting personal category groups; unlike common
 * groups, no method here takes a household id.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.PersonalCategoryGroup

interface PersonalCategoryGroupRepository {
    suspend fun getAll(): Result<List<PersonalCategoryGroup>>

    suspend fun create(name: String): Result<PersonalCategoryGroup>

    suspend fun update(id: String, name: String): Result<PersonalCategoryGroup>

    suspend fun delete(id: String): Result<Unit>
}
