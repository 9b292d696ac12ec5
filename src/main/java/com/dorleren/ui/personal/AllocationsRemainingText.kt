package com.dorleren.ui.personal

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.dorleren.ui.common.format2

/**
 * Ligne "Reste à attribuer" : le montant restant tient compte de l'écart entre la valeur saisie
 * et la valeur initiale ; affiché en couleur d'erreur s'il devient négatif.
 */
@Composable
internal fun AllocationsRemainingText(
    value: Double,
    edit: PrevuEdit,
    uiState: State<AllocationsUiState>,
) {
    val toAssignVal = uiState.value.toAssign
    val extra = edit.initial
    // Only the change from the initial value counts: toAssign 100, initial 30, value 50 gives 80.
    val remainingDisplay = toAssignVal - (value - extra)
    // Error color only below -0.005, so tiny negative residues stay neutral.
    Text(
        "Reste à attribuer : ${format2(remainingDisplay)} $",
        style = MaterialTheme.typography.bodyMedium,
        color = if (remainingDisplay < -0.005) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
