package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

class AllocationsScreenLambda38(
    val items: List<Object?>,
    val lookup: Map<Object?, Object?>,
    val cache: SnapshotStateMap<Object?, Object?>,
    val groups: List<Object?>,
    val expanded: State<Object?>,
    val model: AllocationsViewModel,
    val onSelect: (Object?) -> Object?,
    val selected: MutableState<Object?>,
    val pending: MutableState<Object?>,
    val onRemove: (Object?) -> Object?,
    val onEdit: (Object?) -> Object?
) : Function1<LazyListScope?, kotlin.Unit?> {
    /**
     * The cast to non-null LazyListScope throws on null; the captured state, callbacks and view
     * model are passed through unchanged to build the list.
     */
    override fun invoke(p1: LazyListScope?): kotlin.Unit? = buildAllocationsList(items, lookup, cache, groups, expanded, model, onSelect, selected, pending, onRemove, onEdit, p1 as LazyListScope)
}
