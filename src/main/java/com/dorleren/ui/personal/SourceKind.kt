/*
 * Lists the three kinds of source a RebalanceReduction can reduce.
 */
package com.dorleren.ui.personal

enum class SourceKind { CATEGORY, PROJECT, COMMON_BUDGET }
