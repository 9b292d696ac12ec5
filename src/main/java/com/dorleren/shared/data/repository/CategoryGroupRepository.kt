/*
 * Declares managing category groups: listing and creating are scoped by household id, while
 * renaming and deleting address a group by its own id.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.CategoryGroup

interface CategoryGroupRepository {
    suspend fun getAll(householdId: String): Result<List<CategoryGroup>>

    suspend fun create(householdId: String, name: String): Result<CategoryGroup>

    suspend fun update(id: String, name: String): Result<CategoryGroup>

    suspend fun delete(id: String): Result<Unit>
}
