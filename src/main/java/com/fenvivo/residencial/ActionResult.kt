/*
 * Holds an action's outcome: a required ok flag, with every other field optional and defaulting to
 * null or false.
 */
package com.fenvivo.residencial

data class ActionResult(
    val ok: Boolean,
    val message: String? = null,
    val error: String? = null,
    val unauthorized: Boolean = false,
    val needFixDate: Boolean = false,
    val suggestDate: String? = null
)
