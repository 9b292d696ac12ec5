/*
 * Stores the order of the home sections as one comma-separated string in the "parity" shared
 * preferences. Reading it back always rebuilds a complete order.
 */
package com.dorleren.android

import android.content.Context

/** Préférences d'affichage de l'accueil (ordre des sections). */
object HomePrefs {
    private const val KEY = "homeSectionsCsv"
    val DEFAULT = listOf("suivis", "taches", "paiements")

    fun order(ctx: Context): List<String> {
        val csv = ctx.getSharedPreferences("parity", Context.MODE_PRIVATE)
            .getString(KEY, null)
        val saved = csv?.split(",")?.filter { it in DEFAULT } ?: emptyList()
        // Unknown saved keys are dropped and missing defaults are added at the end. For example,
        // "paiements,foo" gives paiements, suivis, taches.
        return saved + DEFAULT.filter { it !in saved }
    }

    fun setOrder(ctx: Context, order: List<String>) {
        ctx.getSharedPreferences("parity", Context.MODE_PRIVATE)
            .edit().putString(KEY, order.joinToString(",")).apply()
    }
}
