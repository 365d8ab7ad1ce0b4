/*
 * Submits the login form by trimming the user name and calling ApiClient.login on the IO
 * dispatcher. It then reports success through onLoginSuccess or writes an error into msgState.
 */
package com.fenvivo.residencial

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginScreenSubmit(
    onLoginSuccess: (String, String, String) -> Unit,
    userState: MutableState<String>,
    passState: MutableState<String>,
    msgState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val u = userState.value.trim()
        val res = withContext(Dispatchers.IO) { ApiClient.login(u, passState.value) }
        // Success needs both ok and a non-blank token; an ok result without a token is treated as
        // a failure.
        if (res.ok && !res.token.isNullOrBlank()) {
            // The user name is passed on trimmed, but the password is passed exactly as typed.
            onLoginSuccess(u, passState.value, res.token)
        } else {
            msgState.value = res.error ?: "Login falló"
        }
    } catch (t: Throwable) {
        msgState.value = t.message ?: "Error durante el login"
    } finally {
        // Runs on every path, including exceptions, so the loading flag is always cleared; nothing
        // here sets it to true.
        loadingState.value = false
    }
}
