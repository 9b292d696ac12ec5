/*
 * Categories of origin an agenda entry can have, such as bills, tasks or pay.
 */
package com.dorleren.shared.domain.agenda

enum class SourceAgenda { BILL, INSTALLMENT, TRANSFER, GOAL, PROJECT, DEADLINE, EVENT, PAY, TASK }
