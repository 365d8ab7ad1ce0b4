/*
 * Login outcome: a success flag, plus a token or error text.
 */
package com.fenvivo.residencial

data class LoginResult(val ok: Boolean, val token: String? = null, val error: String? = null)
