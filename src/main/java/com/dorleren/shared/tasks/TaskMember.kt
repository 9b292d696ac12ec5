package com.dorleren.shared.tasks

/**
 * A tasks-membership roster row: a household-tasks member by uid plus the name to
 * stamp.
 */
data class TaskMember(
    val userId: String,
    val displayName: String,
)
