/*
 * Passes a saved token to ApiClient.me and returns its result unchanged.
 */
package com.fenvivo.residencial

suspend fun appRootMe(savedToken: String): MeResult {
    return ApiClient.me(savedToken)
}
