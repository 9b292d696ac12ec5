/*
 * Defines navigation route strings: each constant with a braced segment is a pattern naming an
 * argument, and the matching builder fills that segment with a concrete id to give the path to
 * navigate to.
 */
package com.dorleren.ui.nav

object Routes {
    const val LOADING = "loading"
    const val LOGIN = "login"
    const val SIGNUP = "signup"
    const val ONBOARDING = "onboarding"
    const val DASHBOARD = "dashboard"
    const val HOUSEHOLD = "household"
    const val PERSONAL = "personal"
    /**
     * Each pattern's text before the slash must equal its builder's prefix below, or built paths
     * won't match.
     */
    const val EDIT_CATEGORY = "edit_category/{categoryId}"
    const val EDIT_PROJECT = "edit_project/{projectId}"
    const val EDIT_PERSONAL_TRANSACTION = "edit_personal_transaction/{transactionId}"
    const val EDIT_PERSONAL_CATEGORY = "edit_personal_category/{categoryId}"
    const val EDIT_ACCOUNT = "edit_account/{accountId}"
    const val ACCOUNT_REGISTER = "account_register/{accountId}"

    /**
     * Inserts the id as given, without encoding; e.g. id "42" gives "edit_category/42", which
     * matches EDIT_CATEGORY.
     */
    fun editCategory(categoryId: String) = "edit_category/$categoryId"
    fun editProject(projectId: String) = "edit_project/$projectId"
    fun editAccount(accountId: String) = "edit_account/$accountId"
    fun accountRegister(accountId: String) = "account_register/$accountId"
    fun editPersonalCategory(categoryId: String) = "edit_personal_category/$categoryId"
    fun editPersonalTransaction(transactionId: String) = "edit_personal_transaction/$transactionId"
}
