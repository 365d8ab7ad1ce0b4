/*
 * Adds two clickable text actions to a Row: "Recargar" forwards all of its shared state to
 * pendingScreenLoad, and "Salir" calls onLogout. This bar keeps no state of its own. Loading,
 * messages, the token and the list all arrive as parameters, and they are read or changed only
 * through them.
 */
package com.fenvivo.residencial

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun RowScope.pendingScreenTopBar(
    onLogout: () -> Unit,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    msgState: MutableState<String?>,
    token: String,
    storage: AppStorage,
    onTokenUpdated: (String) -> Unit,
    listState: MutableState<List<PendingItem>>,
) {
    Text(
        text = "Recargar",
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .clickable(enabled = !loadingState.value) {
                // Every parameter is handed through unchanged, so any effect on the list, the
                // message or the token comes from pendingScreenLoad.
                pendingScreenLoad(
                    scope = scope,
                    loadingState = loadingState,
                    msgState = msgState,
                    token = token,
                    storage = storage,
                    onLogout = onLogout,
                    onTokenUpdated = onTokenUpdated,
                    listState = listState,
                )
            },
    )
    Text(
        text = "Salir",
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .clickable { onLogout() },
    )
}
