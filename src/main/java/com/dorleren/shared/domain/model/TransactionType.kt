/*
 * Limits every transaction to exactly two kinds: expense or income.
 */
package com.dorleren.shared.domain.model

enum class TransactionType { EXPENSE, INCOME }
