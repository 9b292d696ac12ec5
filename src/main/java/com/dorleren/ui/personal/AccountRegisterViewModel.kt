package com.dorleren.ui.personal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.usecase.account.GetAccountsUseCase
import com.dorleren.shared.domain.usecase.category.GetCategoriesUseCase
import com.dorleren.shared.domain.usecase.personalcategory.GetPersonalCategoriesUseCase
import com.dorleren.shared.domain.usecase.reconciliation.ReconcileLinesUseCase
import com.dorleren.shared.domain.usecase.transaction.AddTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.usecase.transaction.SetClearanceUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Registre d'un compte : inscription de transactions + rapprochement bancaire.
 *
 * N'affiche que CE compte et SES transactions (filtre [accountId]) ;
 * le solde courant est celui du compte, jamais sommé localement.
 *
 * Rapprochement : le solde « pointé » vaut solde courant - transactions non cochées (clearedBalance) ;
 * [finishReconcile] enregistre une session de rapprochement pour le solde de relevé saisi.
 */
class AccountRegisterViewModel(
    private val accountId: String,
    private val getAccounts: GetAccountsUseCase,
    private val getTransactions: GetTransactionsUseCase,
    private val getPersonalCategories: GetPersonalCategoriesUseCase,
    private val getCategories: GetCategoriesUseCase,
    private val addTransaction: AddTransactionUseCase,
    private val setClearance: SetClearanceUseCase,
    private val session: SessionState,
    private val reconcileLines: ReconcileLinesUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(AccountRegisterUiState())
    val state: StateFlow<AccountRegisterUiState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A failed account or category fetch yields an empty list; only a failed transaction
            // fetch sets error.
            val accounts = getAccounts().getOrNull().orEmpty()
            val account = accounts.find { it.id == accountId }
            val personalCats = getPersonalCategories().getOrNull().orEmpty()
            val personalCatNames = personalCats.associate { it.id to it.name }
            val hid = session.activeHousehold.value?.id
            // Catégories communes du foyer actif (aucune sans foyer).
            val categories = if (hid == null) emptyList() else getCategories(hid).getOrNull().orEmpty()
                .filter { it.type == CategoryType.COMMON }
            val commonCatNames = categories.associate { it.id to it.name }

            getTransactions().onSuccess { all ->
                val current = account?.balance ?: 0.0
                // Newest first is required by buildRows, which walks the balance backwards from
                // the current one.
                val txs = all.filter { it.accountId == accountId }.sortedByDescending { it.date }
                val rows = buildRows(current, txs, personalCatNames, commonCatNames)
                // Income counts as positive and every other type as negative; RECONCILED lines
                // count as cleared. For example, a balance of 500 with one uncleared expense of 40
                // gives a cleared balance of 540.
                val uncleared = txs.filter { it.clearance == ClearanceStatus.UNCLEARED }
                    .sumOf { if (it.type == TransactionType.INCOME) it.amount else -it.amount }
                _state.update {
                    it.copy(
                        isLoading = false,
                        account = account,
                        rows = rows,
                        accounts = accounts,
                        personalCategories = personalCats,
                        commonCategories = categories,
                        clearedBalance = current - uncleared,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /** Saisit une transaction sur CE compte (type au libre choix), puis recharge le registre.
     *  En mode rapprochement : pointe immédiatement la transaction saisie. */
    fun add(
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
    ) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            addTransaction(accountId, type, amount, personalCategoryId, commonCategoryId, date, description)
                .onSuccess { saved ->
                    // En mode rapprochement, la transaction saisie est pointée d'office.
                    val clearanceError = if (_state.value.isReconciling) {
                        setClearance(saved.id, ClearanceStatus.CLEARED).exceptionOrNull()
                    } else null
                    // Signale l'enregistrement au formulaire via addNonce.
                    _state.update { it.copy(addNonce = it.addNonce + 1) }
                    // This load resets isLoading to false; the failure branch does the same
                    // itself. A failed pointage shows once the load has cleared the old error.
                    load()
                    clearanceError?.let { e -> _state.update { it.copy(error = e.errorMessage()) } }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /** Bascule la coche (pointage) d'une transaction si elle n'est pas scellée. */
    fun toggleClearance(txId: String) {
        val row = _state.value.rows.find { it.txId == txId } ?: return
        // Rows without a clearance status cannot be toggled.
        val current = row.clearance ?: return
        if (current == ClearanceStatus.RECONCILED) return // scellée : lecture seule
        val next = if (current == ClearanceStatus.CLEARED) ClearanceStatus.UNCLEARED else ClearanceStatus.CLEARED
        viewModelScope.launch {
            // There is no optimistic change; the row's checkmark updates only after the reload.
            setClearance(txId, next).onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /**
     * Entering or leaving the mode always discards any previously typed statement balance.
     */
    fun startReconcile() =
        _state.update { it.copy(isReconciling = true, statementBalanceText = "") }

    fun cancelReconcile() =
        _state.update { it.copy(isReconciling = false, statementBalanceText = "") }

    fun setStatementBalance(text: String) =
        _state.update { it.copy(statementBalanceText = text) }

    /** Termine le rapprochement : enregistre une session de rapprochement par lignes pour le
     *  solde de relevé saisi, puis quitte le mode rapprochement et recharge le registre.
     *  Sans effet si le solde saisi n'est pas un nombre. */
    fun finishReconcile() {
        // Kotlin's parsing accepts only a dot as decimal separator, so "12,50" gives null and
        // nothing happens.
        val closing = _state.value.statementBalanceText.toDoubleOrNull() ?: return
        viewModelScope.launch {
            reconcileLines(accountId, closing, 0.0)
                .onSuccess {
                    // The mode and typed balance are cleared only on success; after a failure the
                    // user stays in reconcile mode with the text kept.
                    _state.update { it.copy(isReconciling = false, statementBalanceText = "") }
                    load()
                }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    private fun buildRows(
        current: Double,
        txsDesc: List<com.dorleren.shared.domain.model.Transaction>,
        personalCats: Map<String, String>,
        commonCats: Map<String, String>,
    ): List<RegisterRow> {
        val rows = ArrayList<RegisterRow>(txsDesc.size)
        // The walk starts from the account's stored balance, which already includes every
        // transaction, so the newest row shows that balance. For example, with a balance of 100
        // and a newest expense of 30, that row shows 100 and the next older row shows 130.
        var running = current
        for (t in txsDesc) {
            // Catégorie perso en priorité, sinon la commune suffixée « (commun) ».
            val category = t.personalCategoryId?.let { personalCats[it] }
                ?: t.commonCategoryId?.let { commonCats[it]?.let { name -> "$name (commun)" } }
            rows += RegisterRow(
                txId = t.id,
                date = t.date,
                label = t.description?.takeIf { it.isNotBlank() } ?: category ?: "—",
                categoryLabel = category,
                amount = t.amount,
                isExpense = t.type == TransactionType.EXPENSE,
                runningBalance = running,
                clearance = t.clearance,
            )
            // Inverse l'effet de t pour obtenir le solde avant t (lignes en ordre décroissant).
            running -= if (t.type == TransactionType.INCOME) t.amount else -t.amount
        }
        return rows
    }
}
