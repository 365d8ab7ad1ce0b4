package com.fenvivo.residencial

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** Consulta los ítems pendientes con el token actual. */
private class PendingLoad(private val tok: Ref.ObjectRef<String>) : suspend (CoroutineScope) -> PendingResult {
    /**
     * Reads the holder per call, so a later token replacement is used.
     */
    override suspend fun invoke(scope: CoroutineScope): PendingResult = ApiClient.pending(tok.element)
}
