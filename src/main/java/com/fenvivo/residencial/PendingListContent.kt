/*
 * Serves as a LazyColumn content lambda. It emits one keyed row per pending item, with a
 * provisioning flag and a 10 dp spacer. Tapping a row launches runProvision in the given scope and
 * passes along the shared list, flag map, token, storage and date-fix state.
 */
package com.fenvivo.residencial

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Renderiza la lista LazyColumn de ítems pendientes. */
private class PendingListContent(
    private val items: MutableState<List<PendingItem>>,
    private val provisioning: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val snackbarHostState: SnackbarHostState,
    private val storage: AppStorage,
    private val onLogout: () -> Unit,
    private val onTokenUpdated: (String) -> Unit,
    private val fixDateItem: MutableState<PendingItem?>,
    private val fixDateText: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The list is read once here, and the key and row lambdas index into this same captured
        // list.
        val list = items.value
        // Keys are pendingKey, IU id and serial, e.g. "77|ZTEG1"; Compose rejects duplicate keys,
        // so no two pending items may share both.
        listScope.items(list.size, key = { i -> pendingKey(list[i]) }) { i ->
            val item = list[i]
            // The flag comes from isProv over the shared provisioning map. The tap handler
            // launches a coroutine instead of calling the suspend function directly.
            PendingRow(item, isProv(provisioning, item)) {
                scope.launch { runProvision(token, snackbarHostState, storage, onLogout, provisioning, onTokenUpdated, fixDateItem, fixDateText, items, item) }
            }
            // The spacer sits inside each item, so a gap also follows the last row.
            Spacer(Modifier.height(10.dp))
        }
    }
}
