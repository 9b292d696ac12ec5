package com.dorleren.shared.domain.tasks

/** Unit of a task's repeat interval. */
public enum class CadenceUnit { WEEK, MONTH, YEAR }
