/*
 * Three clearance states; declaration order fixes each ordinal and comparison result.
 */
package com.dorleren.shared.domain.model

enum class ClearanceStatus {
    UNCLEARED, CLEARED, RECONCILED
}
