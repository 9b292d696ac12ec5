/*
 * Refreshes the Today board by raising the refreshing flag and clearing every companion cache. It
 * then passes the same home, board, error, loading, calendar and upcoming states to
 * aujourdhuiReload, and lowers the flag afterwards.
 */
package com.dorleren.android

import androidx.compose.runtime.MutableState
import com.dorleren.shared.CompanionCache
import com.dorleren.shared.calendar.CalendarController
import com.dorleren.shared.domain.agenda.JourAgenda
import com.dorleren.shared.home.HomeBoard
import com.dorleren.shared.home.HomeController

/** Rafraîchissement : invalide chaque cache companion puis recharge tout le Board Aujourd'hui. */
suspend fun aujourdhuiRefresh(
    refreshing: MutableState<Boolean>,
    home: HomeController,
    board: MutableState<HomeBoard?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    calendar: CalendarController,
    upcoming: MutableState<List<JourAgenda>>,
) {
    refreshing.value = true
    CompanionCache.invalidateAll() // bypass des caches
    aujourdhuiReload(home, board, error, loading, calendar, upcoming)
    // The flag is lowered only if the reload returns normally; if it throws, refreshing stays
    // true.
    refreshing.value = false
}
