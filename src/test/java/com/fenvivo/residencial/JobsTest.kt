/*
 * Runs each user job end to end: MainActivity launches under Robolectric with the base URL
 * pointing at a fresh BackendStandIn, compose finders drive the UI, and assertions check the
 * screens and what AppStorage holds. signedIn stores a token the backend really issued before
 * launch, and expireTokens later forces the 401 paths.
 */
package com.fenvivo.residencial

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

/** Each job of the app, from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    // Runs the main looper's last messages once compose has torn down, before Robolectric drops
    // them: a dropped dispatch would leave compose's snapshot apply loop stuck for later tests.
    @get:Rule(order = 0) val drainMainLooper = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Order 1 makes this the inner rule, so compose's teardown ends before drainMainLooper runs.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test starts with tokens and pending
     * clients loaded again from backend.json.
     */
    private val backend = BackendStandIn()
    private val storage get() = AppStorage(ApplicationProvider.getApplicationContext())

    @Before fun startBackend() { System.setProperty("fenvivo.baseUrl", backend.start()) }

    @After fun stopBackend() { backend.stop(); System.clearProperty("fenvivo.baseUrl") }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Logs in through ApiClient first so the stored token is one the backend accepts, then waits
     * for the first pending card's client name to show the list has loaded; the non-null assertion
     * fails the test if login fails.
     */
    private fun signedIn(withCredentials: Boolean = true): ActivityScenario<MainActivity> {
        val token = ApiClient.login(USER, PASS).token!!
        if (withCredentials) storage.saveAuth(token, USER, PASS) else storage.saveToken(token)
        return launch().also { waitFor("Ana Pérez Soto") }
    }

    /**
     * The index picks among all Provisionar buttons in screen order; scrolling first reaches cards
     * that are off screen.
     */
    private fun provisionar(row: Int) = compose.onAllNodesWithText("Provisionar")[row].performScrollTo().performClick()

    @Test fun startWithNothingStoredShowsLogin() {
        launch()
        waitFor("Entrar")
        compose.onNodeWithText("Usuario").assertExists()
        compose.onNodeWithText("Clave").assertExists()
    }

    @Test fun startWithAcceptedTokenGoesToPending() {
        signedIn(withCredentials = false)
        compose.onNodeWithText("Pendientes").assertExists()
    }

    @Test fun startLogsInSilentlyWithStoredCredentialsOrWipesThem() {
        // The backend never issued this token, so it answers 401 and the app is expected to log in
        // again with the stored user and pass and keep the new token.
        storage.saveAuth("caducado", USER, PASS)
        launch().use {
            waitFor("Ana Pérez Soto")
            assertNotEquals("caducado", storage.token)
        }

        // With a wrong stored password the silent login gets the backend's 401 text, and the
        // stored user is wiped.
        storage.saveAuth("caducado", USER, "otra")
        launch()
        waitFor("Usuario o clave incorrectos")
        assertNull(storage.user)
    }

    @Test fun loginShowsServerErrorThenEnters() {
        launch()
        waitFor("Entrar")
        compose.onNodeWithText("Usuario").performTextInput(USER)
        compose.onNodeWithText("Clave").performTextInput("otra")
        compose.onNodeWithText("Entrar").performClick()
        waitFor("Usuario o clave incorrectos")
        compose.onNodeWithText("Entrar").assertIsEnabled()

        compose.onNodeWithText("Clave").performTextReplacement(PASS)
        compose.onNodeWithText("Entrar").performClick()
        waitFor("Ana Pérez Soto")
        assertEquals(listOf(USER, PASS), listOf(storage.user, storage.pass))
    }

    @Test fun pendingShowsCardsReloginsOn401AndShowsErrors() {
        signedIn()
        listOf("Fenvivo Residencial", "Cliente: 1001", "Serial: ZTEG00A1B2C3", "Perfil: 300 Mbps", "(Sin nombre)", "Talleres Ruiz")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Luis Gómez").assertDoesNotExist()

        val old = storage.token
        // Clearing the backend's tokens makes the next refresh get a 401; a changed stored token
        // then shows the app logged in again.
        backend.expireTokens()
        compose.onNodeWithText("Refrescar").performClick()
        compose.waitUntil(10_000) { storage.token != old }
        waitFor("Ana Pérez Soto")

        // With the server shut, the refresh fails at the network level, and the message is matched
        // by the substring Red:.
        backend.stop()
        compose.onNodeWithText("Refrescar").performClick()
        waitFor("Red:", substring = true)
    }

    @Test fun provisionRemovesCardAndShowsFirstLineOfMessage() {
        signedIn()
        provisionar(0)
        // The backend's msg has two lines; an exact match on the first line alone shows that this
        // line is displayed as its own text.
        waitFor("Cliente 1001 provisionado")
        compose.onNodeWithText("Ana Pérez Soto").assertDoesNotExist()
    }

    @Test fun provisionRetriesOnceAfterReloginOn401() {
        signedIn()
        backend.expireTokens()
        provisionar(0)
        waitFor("Cliente 1001 provisionado")
    }

    @Test fun expiredTokenWithoutCredentialsGoesBackToLogin() {
        signedIn(withCredentials = false)
        backend.expireTokens()
        provisionar(0)
        waitFor("Entrar")
    }

    @Test fun refusedProvisionShowsErrorWhileTheRowStaysBusy() {
        signedIn()
        // Provisioning straight through ApiClient with the app's token changes the backend's
        // pending list behind the UI, so the click that follows is refused with ok false.
        ApiClient.provision(storage.token!!, "501", "ZTEG00A1B2C3")
        provisionar(0)
        waitFor("Cliente no encontrado o ya provisionado")
        compose.onNodeWithText("Provisionando...").assertIsNotEnabled()
        compose.onNodeWithText("Ana Pérez Soto").assertExists()
    }

    @Test fun fixDateDialogResendsWithTheDate() {
        signedIn()
        provisionar(1)
        // Row 1's client has no valid FechaInstalacion, so the backend answers need_fix_date with
        // today's date, which the dialog shows.
        waitFor("Arreglar FechaInstalacion")
        compose.onNodeWithText(LocalDate.now().toString()).assertExists()
        compose.onNodeWithText("Cancelar").performClick()
        compose.onNodeWithText("Arreglar FechaInstalacion").assertDoesNotExist()

        provisionar(1)
        waitFor("Arreglar FechaInstalacion")
        compose.onNodeWithText("Aceptar").performClick()
        waitFor("Cliente 1002 provisionado")
        compose.onNodeWithText("(Sin nombre)").assertDoesNotExist()

        // Once row 1's card is gone the remaining client is row 0, and provisioning it empties the
        // list.
        provisionar(0)
        waitFor("No hay clientes pendientes.")
    }

    @Test fun logoutWipesAuthAndNextStartStaysOnLogin() {
        signedIn().use {
            compose.onNodeWithText("Salir").performClick()
            waitFor("Entrar")
            assertNull(storage.token)
        }
        launch()
        waitFor("Entrar")
        compose.onNodeWithText("Pendientes").assertDoesNotExist()
    }

    private companion object {
        const val USER = "tecnico"
        const val PASS = "fibra2026"
    }
}
