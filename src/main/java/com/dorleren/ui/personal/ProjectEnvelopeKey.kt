/*
 * Adapts an (index, item) key function into an index-only key lookup for project envelope rows.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.ProjectEnvelope

internal class ProjectEnvelopeKey(
    private val key: (index: Int, item: ProjectEnvelope) -> Any,
    private val items: List<ProjectEnvelope>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
