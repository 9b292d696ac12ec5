package com.dorleren.shared.domain.agenda

import com.dorleren.shared.domain.tasks.Completion
import com.dorleren.shared.domain.tasks.HouseholdTask
import com.dorleren.shared.domain.tasks.NotificationContent
import com.dorleren.shared.domain.tasks.WindowKind
import com.dorleren.shared.domain.tasks.addDays
import com.dorleren.shared.domain.tasks.isDone
import com.dorleren.shared.domain.tasks.occurrencesInRange
import kotlinx.datetime.LocalDate

/**
 * Both scopes are requested and scope filtering is left to the UI.
 */
private val TOUS = CalFilters(perso = true, commun = true)

/**
 * Mois civils (an, index 0–11) couverts par [debut..fin] — ex. un rang de 2 semaines
 * à cheval sur fin/début de mois renvoie 2 paires (les événements de janvier ET février).
 */
private fun moisCouverts(debut: LocalDate, fin: LocalDate): List<Pair<Int, Int>> {
    val res = mutableListOf<Pair<Int, Int>>()
    var Y = debut.year
    // Zero-based month index, as passed to the month-based sources below.
    var M = debut.monthNumber - 1
    val fy = fin.year
    val fm = fin.monthNumber - 1
    // Advances month by month, wrapping 11 to 0 and bumping the year. For example, Dec 20 to Jan 3
    // gives (Y, 11) and (Y+1, 0).
    while (Y < fy || (Y == fy && M <= fm)) {
        res.add(Y to M)
        M++
        if (M > 11) { M = 0; Y++ }
    }
    return res
}

/**
 * Agenda fusionné pour les **semaines** à venir depuis `aujourdhui`. **KMP pur**
 * (aucune dép. plateforme).
 *
 * Agrège l'agenda « live » (événements calculés à la volée, transferts, projets,
 * échéances de projet non faites, événements utilisateur, paie) et les rappels de
 * tâches (occurrences de [tasks] tombant dans la fenêtre, pas déjà faites). La fenêtre
 * va de `aujourdhui` à `aujourdhui + semaines * 7` jours, bornes incluses. Chaque item
 * garde son `source` (donc sa `scope`) ; le filtrage est laissé à l'UI. Ordre : jour,
 * puis heure (non précisée en fin).
 *
 * @param aujourdhui      date du jour
 * @param semaines        étendue de l'agenda en semaines (≤ 0 → agenda vide)
 * @param sources         projections live (goals, transferts, projets, échéances)
 * @param userEvents      jalons/RDV
 * @param pay             réglages de paie — `null` pour masquer les lignes « Paie »
 * @param tasks           tâches (seules les actives à fenêtre jour sont retenues)
 * @param completions     complétions servant à écarter les occurrences déjà faites
 * @param weekStart       jour de départ de semaine
 */
fun agenda(
    aujourdhui: LocalDate,
    semaines: Int,
    sources: CalSources,
    userEvents: List<UserEvent>,
    pay: PaySettings?,
    tasks: List<HouseholdTask>,
    completions: List<Completion>,
    weekStart: Int,
): List<JourAgenda> {
    if (semaines <= 0) return emptyList()
    // Both bounds are inclusive, so 2 weeks covers 15 days.
    val fin = addDays(aujourdhui, semaines * 7)
    val byDate = mutableMapOf<LocalDate, MutableList<LigneAgenda>>()
    // mois civils couverts — un rang de 2 semaines à cheval sur fin/début de mois
    // doit voir les événements des DEUX mois, pas seulement le mois d'aujourd'hui.
    val moisList = moisCouverts(aujourdhui, fin)

    // 1. live events (une par mois couvert)
    for ((y, m) in moisList) for (e in eventsForMonth(sources, y, m, TOUS)) {
        // The when has no else branch, so every CalEventKind value must be mapped here.
        val src = when (e.kind) {
            CalEventKind.GOAL_PERSO -> SourceAgenda.GOAL
            CalEventKind.VERSEMENT_PERSO -> SourceAgenda.INSTALLMENT
            CalEventKind.DUE_COMMUN -> SourceAgenda.BILL
        }
        ajouterAgenda(aujourdhui, fin, byDate, e.date, LigneAgenda(e.id, e.title, IconeAgenda.MONEY, src, e.eventScope, montant = e.amount))
    }
    // 2. transferts (une par mois couvert)
    for ((y, m) in moisList) for (tr in transfersForMonth(sources, y, m))
        ajouterAgenda(aujourdhui, fin, byDate, tr.date, LigneAgenda(tr.id, tr.label, IconeAgenda.TRANSFER, SourceAgenda.TRANSFER, tr.scope, montant = tr.amount))
    // 3. project targets
    for (p in sources.projects)
        ajouterAgenda(aujourdhui, fin, byDate, p.targetDate, LigneAgenda("pr:" + p.id, p.name, IconeAgenda.PROJECT, SourceAgenda.PROJECT, p.scope))
    // 4. project deadlines (pending ones only)
    for (d in sources.deadlines)
        if (!d.done) ajouterAgenda(aujourdhui, fin, byDate, d.date, LigneAgenda("dl:" + d.id, d.label + " · " + d.projectName, IconeAgenda.TASK, SourceAgenda.DEADLINE, d.scope))
    // 5. user events / RDV — occurrences de chaque mois couvert
    for (e in userEvents) for ((y, m) in moisList) for (iso in eventOccurrencesInMonth(e, y, m)) {
        val ligne = LigneAgenda(
            "ev:${e.id}:$iso",
            e.title,
            IconeAgenda.EVENT,
            SourceAgenda.EVENT,
            eventScope(e),
            heure = formatTime(e.eventTime),
        )
        ajouterAgenda(aujourdhui, fin, byDate, iso, ligne)
    }
    // 6. paie, par mois couvert
    if (pay != null) for ((y, m) in moisList) for (iso in payDatesInMonth(pay, y, m))
        ajouterAgenda(aujourdhui, fin, byDate, iso, LigneAgenda("pay:$iso", "Paie", IconeAgenda.PAY, SourceAgenda.PAY))
    // 7. rappels — occurrences de la fenêtre des tâches actives à fenêtre jour
    //    (via la primitive du domaine tâches)
    for (t in tasks) {
        if (!t.isActive || t.windowKind != WindowKind.DAY) continue
        for (o in occurrencesInRange(t, aujourdhui, fin, weekStart)) {
            // An occurrence ending today never becomes a reminder, so only occurrences ending
            // after today and up to fin are listed.
            if (o.end == aujourdhui) continue
            if (isDone(t, o, completions) != null) continue  // déjà faite
            // A task with no owner is shown as common and any owned task as personal.
            val sc = if (t.ownerId == null) CalScope.COMMUN else CalScope.PERSO
            // The occurrence end date in the id keeps each occurrence of a task distinct.
            ajouterAgenda(aujourdhui, fin, byDate, o.end, LigneAgenda("tk:" + t.id + ":" + o.end, t.name, IconeAgenda.TASK, SourceAgenda.TASK, sc))
        }
    }

    return byDate.entries.sortedBy { it.key }.map { (d, items) ->
        // timed first (sorted by hour), untimed last
        JourAgenda(d, items.sortedBy { it.heure ?: "99" })
    }
}

/** Ajoute [item] sous [date] si elle tombe dans [aujourd'hui, fin] (bornes incluses). */
private fun ajouterAgenda(
    aujourdhui: LocalDate,
    fin: LocalDate,
    byDate: MutableMap<LocalDate, MutableList<LigneAgenda>>,
    date: LocalDate,
    item: LigneAgenda,
) {
    // Month-based sources return whole months, so dates outside the window are dropped here.
    if (date < aujourdhui || date > fin) return
    byDate.getOrPut(date) { mutableListOf() }.add(item)
}

/**
 * Concatène les libellés d'une liste de lignes en « a · b · c », plafonné aux 6
 * premiers suivi de « +N » au besoin. Utilisé par [agendaDigest] pour formater les
 * corps d'auj./demain.
 */
private fun libelles(lignes: List<LigneAgenda>): String {
    val head = lignes.take(6).joinToString(" · ") { it.titre }
    // With 8 labels, the first 6 are joined and then " · +2" is added.
    return head + if (lignes.size > 6) " · +${lignes.size - 6}" else ""
}

/**
 * Contenu(x) du digest quotidien « agenda du jour » pour les [days] jours à venir.
 * **KMP pur** — la planification OS et la persistance relèvent du shell.
 *
 * Les lignes de [jours] sont d'abord filtrées : une ligne n'est gardée que si
 * `source ∈ types`. Puis pour chaque jour `aujourdhui + i` (i ∈ [0, days)) :
 * - `gl` : les lignes gardées au jour même ;
 * - `gt` : les lignes gardées au jour+1 ;
 * - le jour est ignoré si `gl` et `gt` sont tous deux vides.
 *
 * Le titre donne le compte total (gl+gt) : « 1 échéance » ou « N échéances ». Le corps
 * assemble les sections « Aujourd'hui : … » puis « Demain : … » jointes par « — ».
 */
fun agendaDigest(
    jours: List<JourAgenda>,
    types: Set<SourceAgenda>,
    aujourdhui: LocalDate,
    days: Int,
): List<NotificationContent> {
    // byDate (date → lignes gardées, filtrées par `source ∈ types`). Une clé absente
    // ou à liste vide se lit identiquement via `orEmpty()`.
    val byDate = jours.associate { jour ->
        jour.date to jour.lignes.filter { it.source in types }
    }
    val result = mutableListOf<NotificationContent>()
    // days ≤ 0 yields an empty list.
    for (i in 0 until days) {
        val date = addDays(aujourdhui, i)
        val gl = byDate[date].orEmpty() // gl : items au jour même
        // The next day's items also go into today's digest, so one item shows as "Demain" and
        // again as "Aujourd'hui" on the next day.
        val gt = byDate[addDays(date, 1)].orEmpty() // gt : items au jour+1
        if (gl.isEmpty() && gt.isEmpty()) continue
        val n = gl.size + gt.size
        // n is at least 1 here because days with no items were skipped above.
        val title = if (n == 1) "1 échéance" else "$n échéances"
        val sections = buildList {
            if (gl.isNotEmpty()) add("Aujourd'hui : " + libelles(gl))
            if (gt.isNotEmpty()) add("Demain : " + libelles(gt))
        }
        result += NotificationContent(
            date = date,
            title = title,
            body = sections.joinToString(" — "),
        )
    }
    return result
}
