/*
 * Holds the session's signed-in user, active household and selected month as state flows that
 * screens collect, while only the setters here change them. Each flow keeps just its latest value,
 * so a new collector first gets the current value and then each later change.
 */
package com.dorleren.ui.di

import com.dorleren.shared.domain.model.Household
import com.dorleren.shared.domain.model.User
import com.dorleren.shared.domain.util.currentMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionState {
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _activeHousehold = MutableStateFlow<Household?>(null)
    val activeHousehold: StateFlow<Household?> = _activeHousehold.asStateFlow()

    private val _selectedMonth = MutableStateFlow(currentMonth())
    val selectedMonth: StateFlow<String> = _selectedMonth.asStateFlow()

    fun setUser(user: User?) {
        _currentUser.value = user
    }

    fun setHousehold(household: Household?) {
        _activeHousehold.value = household
    }

    fun setSelectedMonth(month: String) {
        _selectedMonth.value = month
    }

    /**
     * Resets the user and household but leaves the selected month as it is, so the month choice
     * survives a sign-out.
     */
    fun clear() {
        _currentUser.value = null
        _activeHousehold.value = null
    }
}
