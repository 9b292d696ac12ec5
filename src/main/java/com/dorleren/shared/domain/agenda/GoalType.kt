package com.dorleren.shared.domain.agenda

/** Type d'objectif de catégorie personnelle. */
enum class GoalType { TARGET_BY_DATE, MONTHLY }
