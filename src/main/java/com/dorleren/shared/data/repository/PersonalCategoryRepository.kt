package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.PersonalCategory

/** The user's personal categories. */
interface PersonalCategoryRepository {
    suspend fun getAll(): Result<List<PersonalCategory>>
    /** [groupId] assigns the new category to a personal group; `null`
     * leaves it ungrouped. */
    suspend fun create(name: String, groupId: String? = null): Result<PersonalCategory>
    /**
     * groupId defaults to null, so omitting it passes null rather than the category's current
     * group.
     */
    suspend fun update(id: String, name: String, groupId: String? = null): Result<PersonalCategory>
    suspend fun delete(id: String): Result<Unit>
}
