/*
 * Runs ApiClient against a loopback MockWebServer that the code reaches through the
 * fenvivo.baseUrl system property. Each test queues replies in the order ApiClient should send its
 * requests. It then reads the recorded requests back with takeRequest in that same order to check
 * path, headers and body.
 */
package com.fenvivo.residencial

import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** ApiClient's rules against a server that answers what each case needs. */
class ApiClientTest {
    private val server = MockWebServer()

    @Before fun start() {
        // Port 0 picks a free port, so the URL changes on each start and the property is set again
        // for each test.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("fenvivo.baseUrl", server.url("/").toString())
    }

    @After fun stop() { server.shutdown(); System.clearProperty("fenvivo.baseUrl") }

    /**
     * Replies are served first in, first out, one per request.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun provisionResendsAsFormWhenJsonIsRefused() {
        reply(415, "")
        reply(200, """{"ok":true,"msg":"Hecho"}""")
        assertEquals(ActionResult(true, "Hecho"), ApiClient.provision("t1", "77", "S 1"))
        val json = server.takeRequest()
        assertEquals("/api/provision.php", json.path)
        assertEquals("Bearer t1", json.getHeader("Authorization"))
        assertEquals("77", JSONObject(json.body.readUtf8()).getString("internet_unicos_id"))
        // The form resend encodes the space in S 1 as a plus sign.
        assertEquals("internet_unicos_id=77&serial=S+1", server.takeRequest().body.readUtf8())

        // A 400 whose error refuses JSON also triggers the form resend, which adds fecha_inicio as
        // a third field.
        reply(400, """{"ok":false,"error":"JSON no admitido"}""")
        reply(200, """{"ok":true}""")
        assertTrue(ApiClient.provisionFixDate("t1", "77", "S1", "2026-12-01").ok)
        server.takeRequest()
        assertEquals("internet_unicos_id=77&serial=S1&fecha_inicio=2026-12-01", server.takeRequest().body.readUtf8())
    }

    @Test fun needFixDateCarriesTheSuggestionAndIsNotResent() {
        reply(400, """{"ok":false,"need_fix_date":true,"suggest":"2026-12-18","error":"FechaInstalacion inválida"}""")
        val res = ApiClient.provision("t1", "77", "S1")
        assertTrue(res.needFixDate)
        assertEquals("2026-12-18", res.suggestDate)
        // A single request proves that a need_fix_date reply is not taken as a refusal of JSON.
        assertEquals(1, server.requestCount)
    }

    @Test fun errorsCarryTheServersTextAnd401MarksUnauthorized() {
        // A body that is not JSON becomes the error text as it stands, while an empty one gives
        // HTTP and the status, as in the 502 case.
        reply(500, "<b>Fatal error</b> en provision.php")
        assertEquals("<b>Fatal error</b> en provision.php", ApiClient.provision("t1", "77", "S1").error)
        reply(502, "")
        assertEquals("HTTP 502", ApiClient.provisionFixDate("t1", "77", "S1", "2026-12-01").error)
        reply(401, """{"ok":false,"error":"Token inválido"}""")
        assertTrue(ApiClient.provision("t1", "77", "S1").unauthorized)
        reply(401, "no es JSON")
        assertEquals(PendingResult(false, error = "HTTP 401", unauthorized = true), ApiClient.pending("t1"))
        reply(200, """{"ok":false,"error":"Token expirado"}""")
        assertTrue(ApiClient.pending("t1").unauthorized)
        reply(200, """{"ok":false,"error":"Usuario bloqueado"}""")
        assertEquals(LoginResult(false, error = "Usuario bloqueado"), ApiClient.login("u", "p"))
    }

    @Test fun pendingLeavesOutEntriesWithoutIuIdOrSerial() {
        // Only the first of the three entries has both an internet_unicos_id and a non-blank
        // serial.
        reply(200, """{"ok":true,"pendientes":[{"internet_unicos_id":"1","serial":"A"},{"internet_unicos_id":"2","serial":" "},{"serial":"C"}]}""")
        assertEquals(listOf("1"), ApiClient.pending("t1").items.map { it.iuId })
    }
}
