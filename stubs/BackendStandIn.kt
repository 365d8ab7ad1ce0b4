// Stand-in for the company backend, which can't be had here: it serves /api/login.php, /api/me.php,
// /api/pending.php and /api/provision.php on 127.0.0.1 through okhttp's MockWebServer, and this
// dispatcher holds their logic. Users and pending clients come from backend.json beside this file.
package stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(data: File = File("stubs/backend.json")) : Dispatcher() {
    private val json = JSONObject(data.readText())
    private val users = json.getJSONObject("usuarios")
    private val pending = json.getJSONArray("pendientes").let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
    private val tokens = mutableSetOf<String>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts serving on this machine and returns the base URL. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    /** Ends every session, as when the backend's tokens expire. */
    @Synchronized
    fun expireTokens() = tokens.clear()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl?.encodedPath
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        when {
            path == "/api/login.php" -> login(fields(request))
            path !in setOf("/api/me.php", "/api/pending.php", "/api/provision.php") -> reply(404, error("No encontrado"))
            token !in tokens -> reply(401, error("Token inválido o expirado"))
            path == "/api/me.php" -> reply(200, JSONObject().put("ok", true))
            path == "/api/pending.php" -> reply(200, JSONObject().put("ok", true).put("pendientes", JSONArray(pending)))
            else -> provision(fields(request))
        }
    } catch (e: Exception) {
        reply(400, error("Solicitud inválida"))
    }

    /** The request's fields, from a JSON or a form body. */
    private fun fields(request: RecordedRequest): JSONObject {
        val body = request.body.readUtf8()
        if (request.getHeader("Content-Type").orEmpty().contains("json")) return JSONObject(body)
        val out = JSONObject()
        for (pair in body.split('&').filter { it.isNotEmpty() }) {
            val kv = pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
            out.put(kv[0], kv.getOrElse(1) { "" })
        }
        return out
    }

    private fun login(f: JSONObject): MockResponse {
        val user = f.optString("usuario")
        if (!users.has(user) || users.getString(user) != f.optString("password")) {
            return reply(401, error("Usuario o clave incorrectos"))
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        return reply(200, JSONObject().put("ok", true).put("token", token))
    }

    private fun provision(f: JSONObject): MockResponse {
        val iu = f.optString("internet_unicos_id")
        val client = pending.find { iu.isNotEmpty() && it.optString("internet_unicos_id") == iu }
            ?: return reply(200, error("Cliente no encontrado o ya provisionado"))
        if (client.optString("serial") != f.optString("serial")) return reply(200, error("El serial no corresponde al cliente"))
        if (date(client.optString("FechaInstalacion")) == null) {
            val fecha = date(f.optString("fecha_inicio"))
                ?: return reply(200, error("FechaInstalacion inválida").put("need_fix_date", true).put("suggest", LocalDate.now().toString()))
            client.put("FechaInstalacion", fecha.toString())
        }
        pending.remove(client)
        val id = client.optString("id_cliente")
        return reply(200, JSONObject().put("ok", true).put("msg", "Cliente $id provisionado\nONU ${client.optString("serial")}, perfil ${client.optString("perfil_wispro")}"))
    }

    private fun date(text: String): LocalDate? = try { LocalDate.parse(text) } catch (_: Exception) { null }

    private fun error(msg: String) = JSONObject().put("ok", false).put("error", msg)

    private fun reply(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
