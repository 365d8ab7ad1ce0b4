/*
 * Passes saved credentials straight to ApiClient.login and returns its result unchanged.
 */
package com.fenvivo.residencial

suspend fun appRootLogin(savedUser: String, savedPass: String): LoginResult {
    return ApiClient.login(savedUser, savedPass)
}
