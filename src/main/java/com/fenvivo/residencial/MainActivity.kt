/*
 * Runs the app's single activity as three screens: a boot step that checks a stored token or
 * silently logs in again with stored credentials, a login form, and a list of pending items that
 * can each be provisioned. AppRoot owns the current screen, the token and the boot message, and it
 * switches screens from callbacks passed to each child. Token, user and pass are read and written
 * through AppStorage. Loading the list and provisioning an item both run in coroutines that call
 * ApiClient on Dispatchers.IO and write their results into Compose state objects that
 * PendingScreen passes down. An unauthorized reply triggers one relogin from stored credentials
 * and a single retry, and if that fails, storage is cleared and the app goes back to login.
 */
package com.fenvivo.residencial

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the Compose tree; it passes applicationContext so that AppStorage gets the application
 * context rather than this activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FenvivoTheme {
                AppRoot(applicationContext)
            }
        }
    }
}

/**
 * Holds navigation state for the whole app: the value of screen decides which composable is shown,
 * and every transition is made by assigning screen, token and bootMsg, either in the boot effect
 * or in a child callback.
 */
@Composable
private fun AppRoot(context: Context) {
    // remember keeps a single AppStorage while AppRoot stays composed, so every callback below
    // reads and writes the same instance.
    val storage = remember { AppStorage(context) }
    val scope = rememberCoroutineScope()

    var screen by remember { mutableStateOf(Screen.BOOT) }
    var token by remember { mutableStateOf<String?>(null) }
    var bootMsg by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the boot sequence runs once when AppRoot enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) {
        // Leaves boot for the login form; LoginScreen shows msg as its first message.
        suspend fun goLogin(msg: String? = null) {
            token = null
            bootMsg = msg
            screen = Screen.LOGIN
        }

        // Missing stored values become empty strings, so the blank checks below treat null and
        // blank the same way.
        val t = storage.token ?: ""
        val u = storage.user ?: ""
        val p = storage.pass ?: ""

        // 1) Si hay token, validarlo
        if (t.isNotBlank()) {
            // The check runs off the main thread; only an ok result is taken as a usable token,
            // and any other result falls through to the credential step.
            val me = withContext(Dispatchers.IO) { appRootMe(t) }
            if (me.ok) {
                token = t
                screen = Screen.PENDING
                return@LaunchedEffect
            }
            // si no es válido, continuamos a reauth si hay credenciales
        }

        // 2) Reautenticación silenciosa con user/pass guardados
        if (u.isNotBlank() && p.isNotBlank()) {
            // BootScreen shows this while the relogin call is in flight.
            bootMsg = "Reautenticando..."
            val login = withContext(Dispatchers.IO) { appRootLogin(u, p) }
            // A success that carries no token counts as a failure, so this path never enters
            // PENDING with an empty token.
            if (login.ok && !login.token.isNullOrBlank()) {
                storage.saveAuth(login.token, u, p)
                token = login.token
                screen = Screen.PENDING
                return@LaunchedEffect
            } else {
                // A failed silent login wipes stored auth and shows the server's error on the
                // login form, or no message when error is null.
                storage.clearAll()
                goLogin(login.error)
                return@LaunchedEffect
            }
        }

        // 3) Si no hay nada, al login
        goLogin()
    }

    // Example: a stored token that fails the check, plus stored user and pass that log in, ends on
    // PENDING with the new token; with nothing stored, it ends on LOGIN with no message.
    when (screen) {
        Screen.BOOT -> BootScreen(bootMsg)

        // The user field is prefilled from storage, but LoginScreen reads initialUser only on its
        // first composition.
        Screen.LOGIN -> LoginScreen(
            initialUser = storage.user ?: "",
            initialMsg = bootMsg,
            onLoginSuccess = { u, p, t ->
                storage.saveAuth(t, u, p)
                token = t
                bootMsg = null
                screen = Screen.PENDING
            }
        )

        // Every path that sets PENDING assigns token first, so the transitions shown here never
        // reach the empty fallback.
        Screen.PENDING -> PendingScreen(
            token = token ?: "",
            storage = storage,
            onTokenUpdated = { newT -> token = newT },
            onLogout = {
                storage.clearAll()
                token = null
                bootMsg = null
                screen = Screen.LOGIN
            }
        )
    }
}

/**
 * Splash shown while the boot effect runs; it falls back to a default text when no boot message is
 * set.
 */
@Composable
private fun BootScreen(msg: String?) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.fenvivo_logo),
                contentDescription = "Fenvivo",
                modifier = Modifier.height(72.dp)
            )
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text(msg ?: "Conectando...")
        }
    }
}

/**
 * Collects user and pass, calls ApiClient.login off the main thread and reports a usable token
 * through onLoginSuccess; a failure stays on this screen as a message.
 */
@Composable
private fun LoginScreen(
    initialUser: String = "",
    initialMsg: String? = null,
    onLoginSuccess: (user: String, pass: String, token: String) -> Unit
) {
    // remember takes initialUser and initialMsg only once, so later changes to those parameters do
    // not reset the fields.
    var user by remember { mutableStateOf(initialUser) }
    var pass by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf(initialMsg) }

    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.fenvivo_logo),
            contentDescription = "Fenvivo",
            modifier = Modifier.height(72.dp)
        )

        Spacer(Modifier.height(20.dp))
        Text("Acceso", style = MaterialTheme.typography.headlineSmall)

        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            label = { Text("Usuario") },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))

        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            label = { Text("Clave") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )

        Spacer(Modifier.height(16.dp))

        // Clearing msg and setting loading before the launch disables the button on the next
        // frame, so a second tap cannot start another login while one is running.
        Button(
            onClick = {
                msg = null
                loading = true
                scope.launch {
                    // The request receives user exactly as typed, while onLoginSuccess below gets
                    // it trimmed for storage.
                    val res = withContext(Dispatchers.IO) { ApiClient.login(user, pass) }
                    if (res.ok && !res.token.isNullOrBlank()) {
                        // Success needs a non-blank token; an ok result without one falls into the
                        // error branch and shows the default text.
                        onLoginSuccess(user.trim(), pass, res.token)
                    } else {
                        msg = res.error ?: "No se pudo entrar."
                    }
                    // Runs on both branches, so the button is enabled again after a failure.
                    loading = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading
        ) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text("Entrar")
        }

        Spacer(Modifier.height(12.dp))

        // msg is a delegated property, which Kotlin cannot smart-cast, so the non-null assertion
        // is needed.
        if (msg != null) {
            Text(msg!!, color = MaterialTheme.colorScheme.primary)
        }

        Spacer(Modifier.height(24.dp))

        Text(
            "Aplicación para instaladores de fibra",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shows the pending list for the current token, reloads it when the token changes or Refrescar is
 * tapped, and lets each row be provisioned; a dialog asks for a corrected install date when a
 * provisioning call needs one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PendingScreen(
    token: String,
    storage: AppStorage,
    onTokenUpdated: (String) -> Unit,
    onLogout: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // These values are kept as MutableState objects, not only as delegated vars, because the
    // top-level functions pendingScreenLoad and runProvision must write to the same state.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val itemsState = remember { mutableStateOf<List<PendingItem>>(emptyList()) }
    val items by itemsState

    // Diálogo para corregir la fecha de instalación
    val fixDateItemState = remember { mutableStateOf<PendingItem?>(null) }
    // A non-null value means the date dialog is open for that item; runProvision sets it and the
    // confirm button clears it.
    var fixDateItem by fixDateItemState
    val fixDateTextState = remember { mutableStateOf("") }
    var fixDateText by fixDateTextState

    // Works as a set of keys for rows whose provisioning call is in flight; because it is snapshot
    // state, rows recompose when a key is added or removed.
    val provisioningSet = remember { mutableStateMapOf<String, Boolean>() }

    // One loader, shared with pendingScreenTopBar's Recargar.
    fun load() = pendingScreenLoad(scope, loadingState, errorState, token, storage, onLogout, onTokenUpdated, itemsState)

    // Runs the first load when the screen appears and again whenever token changes, for example
    // after a relogin reports a new token.
    LaunchedEffect(token) {
        load()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pendientes") },
                actions = {
                    TextButton(onClick = { load() }, enabled = !loading) {
                        Text("Refrescar")
                    }
                    TextButton(onClick = onLogout) { Text("Salir") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->

        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Solo se muestra cuando hay un pendiente que necesita fecha
            if (fixDateItem != null) {
                AlertDialog(
                    onDismissRequest = PendingScreenFixDateDismiss(fixDateItemState),
                    title = { Text("Arreglar FechaInstalacion") },
                    text = {
                        Column {
                            Text("Ingresa una fecha válida (YYYY-MM-DD) para esta opción:")
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = fixDateText,
                                onValueChange = { fixDateText = it },
                                label = { Text("FechaInstalacion") },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            val item = fixDateItem
                            val d = fixDateText.trim()
                            fixDateItem = null

                            scope.launch {
                                // item was read before fixDateItem was cleared, so the launch
                                // still has it after the dialog closes; a blank trimmed date makes
                                // runProvision use the plain call, and if the server asks for a
                                // date again the dialog reopens.
                                if (item != null) {
                                    runProvision(token, snackbarHostState, storage, onLogout, provisioningSet, onTokenUpdated, fixDateItemState, fixDateTextState, itemsState, item, d)
                                }
                            }
                        }) { Text("Aceptar") }
                    },
                    dismissButton = {
                        TextButton(onClick = PendingScreenFixDateDismiss(fixDateItemState)) { Text("Cancelar") }
                    }
                )
            }

            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            if (error != null) {
                Text(
                    error!!,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }

            // The empty-list text appears only when no load is running and none has failed, so it
            // never shows during a load or next to an error.
            if (!loading && error == null && items.isEmpty()) {
                Text("No hay clientes pendientes.", modifier = Modifier.padding(16.dp))
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp)
            ) {
                // The isProv check in onProvision stops a second launch from a tap that
                // arrives before recomposition disables the button.
                items(items) { p ->
                    PendingRow(
                        item = p,
                        provisioning = isProv(provisioningSet, p),
                        onProvision = {
                            if (isProv(provisioningSet, p)) return@PendingRow
                            scope.launch {
                                // Each row launches its own coroutine, so different items can
                                // provision at the same time; only a repeat for the same key is
                                // blocked.
                                runProvision(token, snackbarHostState, storage, onLogout, provisioningSet, onTokenUpdated, fixDateItemState, fixDateTextState, itemsState, p)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Key for provisioningSet: iuId "7" and serial "S1" give "7|S1". The same two fields choose which
 * row is removed after a successful provision.
 */
fun pendingKey(p: PendingItem): String = "${p.iuId}|${p.serial}"
/**
 * Removing the key instead of storing false keeps the map limited to in-flight items.
 */
private fun setProvisioning(provisioningSet: SnapshotStateMap<String, Boolean>, p: PendingItem, on: Boolean) {
    val k = pendingKey(p)
    if (on) provisioningSet[k] = true else provisioningSet.remove(k)
}
/**
 * A missing key reads as null, so an absent key and a false value both mean not provisioning.
 */
fun isProv(provisioningSet: SnapshotStateMap<String, Boolean>, p: PendingItem): Boolean {
    return provisioningSet[pendingKey(p)] == true
}

// Returns null, leaving the token unchanged, when no credentials are stored or the login
// fails. A new token goes to storage and to the parent, whose token change relaunches the
// PendingScreen's LaunchedEffect(token).
private suspend fun tryReauthAndSaveToken(storage: AppStorage, onTokenUpdated: (String) -> Unit): String? {
    val u = storage.user ?: ""
    val p = storage.pass ?: ""
    if (u.isBlank() || p.isBlank()) return null
    val loginRes = withContext(Dispatchers.IO) { ApiClient.login(u, p) }
    return if (loginRes.ok && !loginRes.token.isNullOrBlank()) {
        storage.saveAuth(loginRes.token, u, p)
        onTokenUpdated(loginRes.token)
        loginRes.token
    } else null
}

// Provisiona un pendiente; con fecha usa la variante que corrige FechaInstalacion
suspend fun runProvision(
    token: String,
    snackbarHostState: SnackbarHostState,
    storage: AppStorage,
    onLogout: () -> Unit,
    provisioningSet: SnapshotStateMap<String, Boolean>,
    onTokenUpdated: (String) -> Unit,
    fixDateItemState: MutableState<PendingItem?>,
    fixDateTextState: MutableState<String>,
    itemsState: MutableState<List<PendingItem>>,
    p: PendingItem,
    date: String? = null
) {
    // These delegates wrap the states passed in, so the assignments below write the screen's own
    // state.
    var fixDateItem by fixDateItemState
    var fixDateText by fixDateTextState
    var items by itemsState
    // Set before the first suspension so the row's button turns off at once; the finally block
    // clears it on every exit, including the early return for the date dialog.
    setProvisioning(provisioningSet, p, true)
    try {
        // tok starts as the caller's token and is replaced only after a successful relogin.
        var tok = token
        var res = withContext(Dispatchers.IO) {
            // A non-blank date selects the date-correcting call; a null or blank date uses the
            // plain call.
            if (!date.isNullOrBlank()) {
                ApiClient.provisionFixDate(tok, p.iuId, p.serial, date)
            } else {
                ApiClient.provision(tok, p.iuId, p.serial)
            }
        }

        // Retries only once: after a relogin, the same call is repeated with the new token, and if
        // relogin yields nothing, res keeps its unauthorized result.
        if (!res.ok && res.unauthorized) {
            val newTok = tryReauthAndSaveToken(storage, onTokenUpdated)
            if (!newTok.isNullOrBlank()) {
                tok = newTok
                res = withContext(Dispatchers.IO) {
                    if (!date.isNullOrBlank()) {
                        ApiClient.provisionFixDate(tok, p.iuId, p.serial, date)
                    } else {
                        ApiClient.provision(tok, p.iuId, p.serial)
                    }
                }
            }
        }

        // si el servidor pide corregir la fecha y no se envió una, abrir el diálogo
        if (!res.ok && res.needFixDate && date.isNullOrBlank()) {
            // Opens the dialog with the server's suggested date, or with an empty field; the early
            // return skips the snackbar and leaves the item in the list.
            fixDateItem = p
            fixDateText = res.suggestDate ?: ""
            return
        }

        if (res.ok) {
            // Drops the item from the local list instead of reloading the whole list.
            items = items.filterNot { it.iuId == p.iuId && it.serial == p.serial }
            // Shows the message's first line, trimmed: "Hecho\nextra" becomes "Hecho", and a null
            // message or blank first line gives "Provisionado". showSnackbar suspends until the
            // snackbar is gone, so the flag is cleared only after that.
            snackbarHostState.showSnackbar(
                ((res.message ?: "Provisionado").lineSequence().firstOrNull()?.trim() ?: "").ifBlank { "Provisionado" }
            )
        } else if (res.unauthorized) {
            // Reached when the call is still unauthorized after the retry or when no relogin was
            // possible; stored auth is wiped and the app returns to login.
            storage.clearAll()
            onLogout()
        } else {
            snackbarHostState.showSnackbar(res.error ?: "No se pudo provisionar")
        }
    } catch (e: Throwable) {
        // An exception from either call or from the relogin becomes a snackbar instead of escaping
        // the launched coroutine.
        snackbarHostState.showSnackbar(e.message ?: "No se pudo provisionar")
    } finally {
        setProvisioning(provisioningSet, p, false)
    }
}

/**
 * Not a suspend function: it sets loading and clears error right away, launches the fetch in the
 * given scope and returns at once.
 */
fun pendingScreenLoad(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    msgState: MutableState<String?>,
    token: String,
    storage: AppStorage,
    onLogout: () -> Unit,
    onTokenUpdated: (String) -> Unit,
    listState: MutableState<List<PendingItem>>,
) {
    var loading by loadingState
    var error by msgState
    var items by listState
    loading = true
    error = null

    scope.launch {
        try {
            var tok = token
            var res = withContext(Dispatchers.IO) {
                ApiClient.pending(tok)
            }

            // Uses the same single retry as runProvision; a successful relogin also changes
            // AppRoot's token, so the token-keyed effect runs this loader again and the list is
            // fetched once more.
            if (!res.ok && res.unauthorized) {
                val newTok = tryReauthAndSaveToken(storage, onTokenUpdated)
                if (!newTok.isNullOrBlank()) {
                    tok = newTok
                    res = withContext(Dispatchers.IO) {
                        ApiClient.pending(tok)
                    }
                }
            }

            if (res.ok) {
                // The whole list is replaced by the returned items.
                items = res.items
            } else if (res.unauthorized) {
                storage.clearAll()
                onLogout()
            } else {
                error = res.error ?: "Error cargando pendientes"
            }
        } catch (e: Throwable) {
            error = e.message ?: "Error cargando pendientes"
        } finally {
            // Cleared in finally, so the refresh button comes back after success, error, logout or
            // an exception.
            loading = false
        }
    }
}

/**
 * Card for one pending item showing its name, optional company, client id, serial and profile,
 * with a button that calls onProvision unless a provisioning call for this item is running.
 */
@Composable
fun PendingRow(
    item: PendingItem,
    provisioning: Boolean,
    onProvision: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {

            // Trimming only removes spaces at the ends: nombre "N" with blank apellidos gives "N",
            // blank nombre with apellidos "A" gives "A", and both blank give "(Sin nombre)".
            val nombreCompleto = listOf(item.nombre, item.apellidos)
                .joinToString(" ")
                .trim()
                .ifBlank { "(Sin nombre)" }

            Text(nombreCompleto, style = MaterialTheme.typography.titleMedium)

            // Company, client id and profile are printed only when non-blank, while the serial is
            // always printed.
            if (item.empresa.isNotBlank()) {
                Text(item.empresa, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(6.dp))

            if (item.idCliente.isNotBlank()) {
                Text("Cliente: ${item.idCliente}", style = MaterialTheme.typography.bodySmall)
            }

            Text("Serial: ${item.serial}", style = MaterialTheme.typography.bodySmall)

            if (item.perfilWispro.isNotBlank()) {
                Text("Perfil: ${item.perfilWispro}", style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(12.dp))

            // Disabled while provisioning, which matches the isProv guard in the caller's
            // onProvision.
            Button(
                onClick = onProvision,
                modifier = Modifier.fillMaxWidth(),
                enabled = !provisioning
            ) {
                if (provisioning) {
                    CircularProgressIndicator(modifier = Modifier.height(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Provisionando...")
                } else {
                    Text("Provisionar")
                }
            }
        }
    }
}
