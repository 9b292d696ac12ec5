/*
 * Text button that hides the add chooser and shows the installment form. It writes only to the two
 * visibility flags it is given, which the caller holds and reads.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AddInstallmentButton(
    private val showAddChooser: MutableState<Boolean>,
    private val showAddInstallment: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember {
            {
                showAddChooser.value = false
                showAddInstallment.value = true
            }
        }
        TextButton(onClick = onClick) {
            Text("Paiement échelonné")
        }
    }
}
