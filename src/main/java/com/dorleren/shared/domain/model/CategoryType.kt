/*
 * Fixed set of three kinds, used as the type of each Category.
 */
package com.dorleren.shared.domain.model

enum class CategoryType {
    COMMON,
    COMMON_PROJECT,
    PERSONAL_PROJECT
}
