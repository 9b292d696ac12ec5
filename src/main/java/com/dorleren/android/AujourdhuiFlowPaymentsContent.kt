/*
 * Draws one HomePaymentRow per payment on the board, in list order, each sharing the same
 * onGoToArgent callback.
 */
package com.dorleren.android

import androidx.compose.runtime.Composable

import com.dorleren.shared.home.HomeBoard

class AujourdhuiFlowPaymentsContent(
    private val board: HomeBoard,
    private val onGoToArgent: () -> Unit,
) {
    @Composable fun Content() {
                for (p in board.payments) HomePaymentRow(p, onGoToArgent)
    }
}
