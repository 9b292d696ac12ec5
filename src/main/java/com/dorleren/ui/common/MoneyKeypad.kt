/*
 * Provides Compose money-entry controls that pick their input style by platform. MoneyField is the
 * entry point: on touch-primary devices it shows a tap-only AmountField and opens
 * MoneyKeypadDialog, and elsewhere it uses DesktopMoneyField, a text input filtered by a regex.
 * Callers pass amounts in and out as decimal strings, which are parsed to Double only for display
 * and for the trailing slot. The keypad builds its value through MoneyInput, keeps the sign in
 * separate state, and reports a signed Double from cents divided by 100.
 */
package com.dorleren.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorleren.shared.domain.util.MoneyInput
import com.dorleren.ui.platform.isTouchPrimary

import kotlin.math.abs

/**
 * Formats the magnitude through MoneyInput and puts the sign in front, so MoneyInput only ever
 * sees a non-negative amount; for example, -12.5 becomes "-" plus the formatted 12.5.
 */
private fun signedFormat(amount: Double): String =
    (if (amount < 0) "-" else "") + MoneyInput.fromAmount(abs(amount)).formatted()

/** A read-only, tap-to-open amount field that shows [amount] formatted as currency. */
@Composable
fun AmountField(
    label: String,
    amount: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Parsed to Double by the caller, so unparsable text has already been turned into 0.0 before
    // it reaches this point.
    val shown = signedFormat(amount)
    Box(modifier) {
        // Disabled so the field itself never takes focus or opens a keyboard; the taps are handled
        // by the overlay below.
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Declared after the text field, so it sits on top and covers the field exactly, turning
        // any tap anywhere on it into onClick.
        Box(Modifier.matchParentSize().clickable(onClick = onClick))
    }
}

/**
 * A money text field that adapts to the platform: a decimal text input where
 * touch is not the primary input, and the in-app [MoneyKeypadDialog] on touch.
 * Values are passed as decimal strings.
 */
@Composable
fun MoneyField(
    label: String,
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    allowNegative: Boolean = false,
    title: String = label,
    trailing: @Composable ((Double) -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Default,
    onDone: () -> Unit = {},
) {
    // Both branches receive the same string, so a caller can switch platforms without changing how
    // it stores the value.
    if (isTouchPrimary()) {
        // Whether the keypad is showing; remembered here so the dialog leaves composition and
        // drops its own state each time it closes.
        var open by remember { mutableStateOf(false) }
        // Empty or unparsable text, such as "" or "-", is shown as 0.0.
        AmountField(label, text.toDoubleOrNull() ?: 0.0, { open = true }, modifier)
        if (open) {
            // On confirm, the Double goes back to the caller through toString, for example -3.5
            // becomes "-3.5", and the dialog closes.
            MoneyKeypadDialog(
                initialAmount = text.toDoubleOrNull() ?: 0.0,
                title = title,
                onConfirm = {
                    onTextChange(it.toString())
                    open = false
                },
                onDismiss = { open = false },
                trailing = trailing,
                allowNegative = allowNegative,
            )
        }
    } else {
        DesktopMoneyField(label, text, onTextChange, modifier, allowNegative, trailing, imeAction, onDone)
    }
}

/**
 * Allows at most two decimals after an optional point and, when negatives are allowed, one leading
 * minus; "12.3", "", "-" and "." all match, while "12.345" and "1-2" do not.
 */
private fun moneyPattern(allowNegative: Boolean): Regex =
    if (allowNegative) Regex("^-?\\d*\\.?\\d{0,2}$") else Regex("^\\d*\\.?\\d{0,2}$")

@Composable
private fun DesktopMoneyField(
    label: String,
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier,
    allowNegative: Boolean,
    trailing: @Composable ((Double) -> Unit)?,
    imeAction: ImeAction,
    onDone: () -> Unit,
) {
    // The field keeps its own TextFieldValue so the caret stays where the user left it.
    var field by remember { mutableStateOf(TextFieldValue(text)) }
    // Keyed on allowNegative, so the regex is rebuilt only when that flag changes.
    val pattern = remember(allowNegative) { moneyPattern(allowNegative) }
    // Adopt external changes to the text, with the caret placed at the end.
    LaunchedEffect(text) {
        // The inequality check skips the echo of this field's own edits, which would otherwise
        // move the caret to the end after every keystroke.
        if (text != field.text) field = TextFieldValue(text, TextRange(text.length))
    }
    Column(modifier) {
        // Every edit that fails the pattern is dropped: field is left unchanged, so the text shown
        // stays as it was.
        OutlinedTextField(
            value = field,
            onValueChange = { next ->
                val normalized = next.copy(text = next.text.replace(',', '.'))
                if (normalized.text.matches(pattern)) {
                    // Caret and selection come from next, so they follow the accepted edit and
                    // only the text is normalized.
                    field = normalized
                    // The caller gets the dot-normalized text, so "4,5" typed here arrives as
                    // "4.5".
                    onTextChange(normalized.text)
                }
            },
            label = { Text(label) },
            suffix = { Text("€") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
        )
        // Receives 0.0 for partial input such as "" or "-" that the pattern accepts but that does
        // not parse.
        trailing?.invoke(field.text.toDoubleOrNull() ?: 0.0)
    }
}

/**
 * A digit-at-a-time money keypad shown as a full-screen dialog. Digits are
 * typed one at a time into an amount with two decimal places.
 */
@Composable
fun MoneyKeypadDialog(
    initialAmount: Double,
    title: String,
    onConfirm: (Double) -> Unit,
    onDismiss: () -> Unit,
    trailing: @Composable ((Double) -> Unit)? = null,
    allowNegative: Boolean = false,
) {
    // The state is not keyed on initialAmount, so a new initial value is ignored while the dialog
    // stays in composition; MoneyInput holds only the magnitude.
    var input by remember { mutableStateOf(MoneyInput.fromAmount(abs(initialAmount))) }
    // The sign is kept apart from the digits.
    var negative by remember { mutableStateOf(initialAmount < 0) }
    // The field arrives pre-filled; the first digit replaces that value
    // instead of extending it.
    var pristine by remember { mutableStateOf(true) }

    // Used by both the on-screen keys and the hardware digit keys, so both paths share the
    // pristine rule.
    fun typeDigit(digit: Int) {
        // With a pre-filled 12.00, the first digit starts from a fresh MoneyInput() instead of
        // extending 12.00; every later digit presses onto the current input.
        input = (if (pristine) MoneyInput() else input).press(digit)
        pristine = false
    }

    // Full-width dialog instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Fills the whole window, since the platform default width is turned off above.
        Surface(Modifier.fillMaxSize()) {
            val focus = remember { FocusRequester() }
            // Requested once when the dialog opens, so hardware keys reach onKeyEvent without a
            // tap first.
            LaunchedEffect(Unit) { focus.requestFocus() }

            // Also clears pristine, so a backspace on the pre-filled value edits it and the next
            // digit no longer replaces it.
            fun erase() {
                input = input.backspace()
                pristine = false
            }

            // The whole dialog captures keys, not just the pad.
            Column(
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent true
                        // Each event that is not a key-down is consumed; a key-down on a key not
                        // listed returns false, so other handlers can still see it.
                        when (event.key) {
                            Key.Zero, Key.NumPad0 -> typeDigit(0)
                            Key.One, Key.NumPad1 -> typeDigit(1)
                            Key.Two, Key.NumPad2 -> typeDigit(2)
                            Key.Three, Key.NumPad3 -> typeDigit(3)
                            Key.Four, Key.NumPad4 -> typeDigit(4)
                            Key.Five, Key.NumPad5 -> typeDigit(5)
                            Key.Six, Key.NumPad6 -> typeDigit(6)
                            Key.Seven, Key.NumPad7 -> typeDigit(7)
                            Key.Eight, Key.NumPad8 -> typeDigit(8)
                            Key.Nine, Key.NumPad9 -> typeDigit(9)
                            Key.Backspace, Key.Delete -> erase()
                            // Confirms the signed amount: with negative set and 1250 cents, this
                            // gives -12.5.
                            Key.Enter, Key.NumPadEnter -> onConfirm((if (negative) -1.0 else 1.0) * input.cents / 100.0)
                            Key.Escape -> onDismiss()
                            else -> return@onKeyEvent false
                        }
                        // Reached only by the keys listed above, which marks them as handled.
                        true
                    }
                    .focusRequester(focus)
                    .focusable(),
                Arrangement.SpaceBetween,
            ) {
                // Header block; with SpaceBetween on the outer Column it stays at the top while
                // the pad sits at the bottom.
                Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        // The sign is added here, outside MoneyInput, the same way signedFormat
                        // does it.
                        Text(
                            (if (negative) "-" else "") + input.formatted(),
                            style = MaterialTheme.typography.displayMedium,
                            // Only amounts above zero use the primary color.
                            color = if (!negative && input.cents > 0) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                        )
                        // Given the same signed value that confirm would report, so the slot can
                        // follow each keystroke live.
                        if (trailing != null) trailing((if (negative) -1.0 else 1.0) * input.cents / 100.0)
                    }
                }

                // Centers the fixed-width pad horizontally on wide screens.
                Box(
                    Modifier.padding(horizontal = 28.dp, vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        Modifier.width(590.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Each entry is a nested Pair, ((a, b), third), split into the three
                        // labels of one row.
                        listOf("1" to "2" to "3", "4" to "5" to "6", "7" to "8" to "9")
                            .forEach { (pair, third) ->
                                val (a, b) = pair
                                // weight(1f) gives every cell of a row the same width.
                                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                    // Each label is a single digit, so toInt yields the digit
                                    // value directly.
                                    KeypadKey(a, Modifier.weight(1f).height(92.dp)) { typeDigit(a.toInt()) }
                                    KeypadKey(b, Modifier.weight(1f).height(92.dp)) { typeDigit(b.toInt()) }
                                    KeypadKey(third, Modifier.weight(1f).height(92.dp)) { typeDigit(third.toInt()) }
                                }
                            }
                        // Bottom row: a sign or erase key, then 0, then confirm, each given the
                        // same weight as the digit keys above.
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // The ± key is only shown where a sign is allowed;
                            // otherwise ⌫ takes the bottom-left cell.
                            if (allowNegative) {
                                // Only flips the sign flag, and the digits stay as they are; a
                                // magnitude of zero can therefore be shown and confirmed with a
                                // minus.
                                FilledTonalButton(
                                    onClick = { negative = !negative },
                                    modifier = Modifier.weight(1f).height(92.dp),
                                ) {
                                    // The key's color shows which sign it holds.
                                    val onColor = when {
                                        // Negative wins over the amount check, so a negative zero
                                        // still shows the error color.
                                        negative -> MaterialTheme.colorScheme.error
                                        input.cents > 0 -> MaterialTheme.colorScheme.primary
                                        else -> MaterialTheme.colorScheme.onSurface
                                    }
                                    Text(
                                        "±",
                                        style = MaterialTheme.typography.headlineSmall,
                                        color = onColor,
                                    )
                                }
                            } else {
                                // Runs the same erase as the hardware Backspace and Delete keys.
                                FilledTonalButton(
                                    onClick = { erase() },
                                    modifier = Modifier.weight(1f).height(92.dp),
                                ) { Text("⌫", style = MaterialTheme.typography.headlineSmall) }
                            }
                            // Goes through typeDigit, so on a pristine field it also replaces the
                            // initial value.
                            KeypadKey("0", Modifier.weight(1f).height(92.dp)) { typeDigit(0) }
                            // ✓ confirms the amount with its sign.
                            ConfirmKey("✓", Modifier.weight(1f).height(92.dp)) {
                                // Same signed conversion as the Enter key, so touch and keyboard
                                // confirm the same value.
                                onConfirm((if (negative) -1.0 else 1.0) * input.cents / 100.0)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A tonal button with a large label, used for every digit key.
 */
@Composable
private fun KeypadKey(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FilledTonalButton(onClick = onClick, modifier = modifier) {
        Text(label, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * A filled button instead of tonal, so the confirm key stands out from the digit keys.
 */
@Composable
private fun ConfirmKey(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
    ) { Text(label, style = MaterialTheme.typography.headlineSmall) }
}
