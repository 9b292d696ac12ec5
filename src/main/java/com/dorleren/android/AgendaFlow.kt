/*
 * Shows a read-only list of upcoming agenda days fetched from CalendarController, switching
 * between a spinner, an error text, an empty message and the day list. A LaunchedEffect runs
 * reload once, which fills days or error and always clears loading. Pull-to-refresh clears
 * CompanionCache, then runs the same reload while refreshing drives the indicator. Each day is
 * labeled by frDate relative to the device's current date, and each line becomes an AgendaRow with
 * a scope dot, an emoji icon, a title, and an optional time and amount.
 */
package com.dorleren.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorleren.shared.CompanionCache
import com.dorleren.shared.calendar.CalendarController
import com.dorleren.shared.domain.agenda.CalScope
import com.dorleren.shared.domain.agenda.IconeAgenda
import com.dorleren.shared.domain.agenda.JourAgenda
import com.dorleren.shared.domain.agenda.LigneAgenda
import com.dorleren.shared.domain.util.MoneyInput

import java.time.DayOfWeek

import kotlin.math.roundToLong

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/**
 * Agenda (prochains jours), read-only, data from `CalendarController`. Groups the
 * days with a colored scope dot + typed icon (IconeAgenda) + time/amount, with
 * pull-to-refresh through `Refreshable`.
 */
@Composable
fun AgendaFlow() {
    // Kept in remember so recompositions reuse one controller instead of building a new one each
    // time.
    val controller = remember { CalendarController() }
    var days by remember { mutableStateOf<List<JourAgenda>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // On failure days keeps its previous value, so the error text is shown only while days is
    // still null, meaning the first load failed. After a failed refresh the old list stays on
    // screen. The finally block clears loading on both paths, so the spinner never stays up after
    // the first attempt.
    suspend fun reload() {
        try {
            days = controller.agenda(6)
            error = null
        } catch (t: Throwable) {
            error = "Impossible de charger l'agenda."
        } finally {
            loading = false
        }
    }

    // The Unit key runs the load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    when {
        // Branch order matters: loading wins first, and a null days afterwards can only mean the
        // first load failed. That is why the later days!! calls cannot meet null.
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        days == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error ?: "—", color = MaterialTheme.colorScheme.error)
        }
        days!!.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Rien à l'horizon 🎉", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> Refreshable(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The flag is set before the cache is cleared and reset after reload returns.
                    // Because reload catches every Throwable, the reset is reached even when
                    // loading fails.
                    refreshing = true
                    CompanionCache.invalidateAll()
                    reload()
                    refreshing = false
                }
            },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                for (day in days!!) {
                    Text(
                        frDate(day.date).uppercase(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    // A day with no lignes still shows its header and spacers.
                    for (ligne in day.lignes) AgendaRow(ligne)
                    Spacer(Modifier.height(18.dp))
                }
            }
        }
    }
}

@Composable
fun AgendaRow(l: LigneAgenda) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the dot, icon and title all the width left over, which pushes the time
        // and amount to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Colored dot by scope.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(scopeColor(l.scope)),
            )
            Text(icone(l.icone))
            Text(l.titre)
        }
        // The amount is converted to a whole count of hundredths before formatting. Rounding
        // instead of truncating keeps a value like 19.99, whose product can land just below 1999
        // in floating point, at 1999.
        val amount = l.montant?.let { MoneyInput((it * 100).roundToLong()).formatted() }
        // Time and amount are each optional, and a null value leaves its Text out entirely.
        l.heure?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        amount?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
        }
    }
}

/** Dot color by scope. Null = transparent dot. Not a view, so it takes no Compose theme
 *  access (the value is the same in light and dark). */
private fun scopeColor(scope: CalScope?): Color = when (scope) {
    CalScope.PERSO -> Color(0xFF2563EB)
    CalScope.COMMUN -> Color(0xFF0D9488)
    // The transparent dot keeps its 8dp size, so titles stay aligned with rows that do have a
    // scope.
    null -> Color.Transparent
}

/** Icon by item type — enum exhaustiveness (compile-guaranteed). */
private fun icone(type: IconeAgenda): String = when (type) {
    IconeAgenda.MONEY -> "💲"
    IconeAgenda.TRANSFER -> "↔️"
    IconeAgenda.PAY -> "💵"
    IconeAgenda.PROJECT -> "📁"
    IconeAgenda.EVENT -> "📅"
    IconeAgenda.TASK -> "✅"
}

/**
 * Keyed by java.time.DayOfWeek, which is the type LocalDate.dayOfWeek returns on the JVM, so every
 * weekday finds its name.
 */
private val JOURS_FR = mapOf(
    DayOfWeek.MONDAY to "Lundi",
    DayOfWeek.TUESDAY to "Mardi",
    DayOfWeek.WEDNESDAY to "Mercredi",
    DayOfWeek.THURSDAY to "Jeudi",
    DayOfWeek.FRIDAY to "Vendredi",
    DayOfWeek.SATURDAY to "Samedi",
    DayOfWeek.SUNDAY to "Dimanche",
)
/**
 * Indexed by monthNumber - 1 because monthNumber runs 1 to 12. For example, March (3) reads index
 * 2, "mars".
 */
private val MOIS_FR = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** French date label (Aujourd'hui / Demain / <weekday> <d> <month>). */
fun frDate(d: LocalDate): String {
    // Today is read again on each call in the device time zone, so labels follow the current date.
    // If today is 10 March, then 10 March gives "Aujourd'hui", 11 March gives "Demain", and any
    // other date, past ones included, gives the weekday form such as "<weekday> 12 mars".
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    return when (d) {
        today -> "Aujourd'hui"
        today.plus(1, DateTimeUnit.DAY) -> "Demain"
        else -> "${JOURS_FR[d.dayOfWeek]} ${d.dayOfMonth} ${MOIS_FR[d.monthNumber - 1]}"
    }
}
