package com.dorleren.shared.domain.trackers

/** Partition des éléments « à faire » en deux listes : [active] = encore dus,
 * [fait] = déjà faits. */
data class DuePartition(val active: List<DueItem>, val fait: List<DueItem>)
