/*
 * Pending-list request result: items default to empty, with an unauthorized flag.
 */
package com.fenvivo.residencial

data class PendingResult(
    val ok: Boolean,
    val items: List<PendingItem> = emptyList(),
    val error: String? = null,
    val unauthorized: Boolean = false
)
