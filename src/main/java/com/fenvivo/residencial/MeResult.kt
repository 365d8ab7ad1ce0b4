/*
 * Outcome of a session check: a success flag and optional error text.
 */
package com.fenvivo.residencial

data class MeResult(val ok: Boolean, val error: String? = null)
