package com.dorleren.shared.domain.tasks

/** Type de fenêtre d'une tâche. */
enum class WindowKind {
    DAY, // une journée
    WEEK, // une semaine
    PERIOD, // une période
}
