/*
 * Blocking HTTP client for the backend's login, session check, pending-list and provisioning
 * endpoints, sharing one OkHttpClient and building each URL from Config.BASE_URL on every call.
 * Each public method catches its own failures and returns a result object instead of throwing: an
 * IOException becomes a "Red: …" error and any other throwable becomes "Error: …". Protected
 * endpoints send the token from login as a Bearer header. Both provisioning calls post JSON first
 * and repeat the request as a form body only when the server answers 400 or 415.
 */
package com.fenvivo.residencial

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ApiClient {
    /**
     * One client for all calls lets OkHttp pool connections; callTimeout caps the whole request at
     * 25 s even when connect, read and write each stay within their own limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Posts the credentials as the JSON fields usuario and password. A non-2xx reply takes its
     * message from the body's error field, or "HTTP <code>" when the body is not JSON. A 2xx reply
     * maps ok, token and error directly, so ok is false when the field is absent. A 2xx body that
     * is not JSON throws inside the try and ends in the generic "Error: …" branch.
     */
    fun login(username: String, password: String): LoginResult {
        val url = Config.BASE_URL.trimEnd('/') + "/api/login.php"
        val body = JSONObject()
            .put("usuario", username)
            .put("password", password)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val req = Request.Builder().url(url).post(body).build()
        return try {
            // execute() blocks the calling thread, and use closes the response even when parsing
            // throws.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    val msg = try { JSONObject(text).optString("error", "HTTP ${resp.code}") } catch (_: Throwable) { "HTTP ${resp.code}" }
                    LoginResult(ok = false, error = msg)
                } else {
                    val j = JSONObject(text)
                    val ok = j.optBoolean("ok", false)
                    val token = j.optString("token", null)
                    val err = j.optString("error", null)
                    LoginResult(ok = ok, token = token, error = err)
                }
            }
        } catch (e: IOException) {
            LoginResult(ok = false, error = "Red: ${e.message ?: "error"}")
        } catch (e: Throwable) {
            LoginResult(ok = false, error = "Error: ${e.message ?: "error"}")
        }
    }
    /**
     * Checks a token against me.php and keeps only the ok flag and the error message, so a 2xx
     * reply without ok: true still gives a failed MeResult.
     */
    fun me(token: String): MeResult {
        val url = Config.BASE_URL.trimEnd('/') + "/api/me.php"
        val req = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    val msg = try { JSONObject(text).optString("error", "HTTP ${resp.code}") } catch (_: Throwable) { "HTTP ${resp.code}" }
                    MeResult(false, msg)
                } else {
                    val j = JSONObject(text)
                    val ok = j.optBoolean("ok", false)
                    MeResult(ok, j.optString("error", null))
                }
            }
        } catch (e: IOException) {
            MeResult(false, "Red: ${e.message ?: "error"}")
        } catch (e: Throwable) {
            MeResult(false, "Error: ${e.message ?: "error"}")
        }
    }

    /**
     * Fetches the pending list and filters it on the client. Failures carry an unauthorized flag
     * so callers can tell an expired session apart. It is set for HTTP 401, and for a 2xx reply
     * with ok false whose error mentions "token" in any case: {"ok":false,"error":"Token
     * caducado"} gives unauthorized = true, while "Sin datos" gives false.
     */
    fun pending(token: String): PendingResult {
        val url = Config.BASE_URL.trimEnd('/') + "/api/pending.php"

        val req = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $token")
            .build()

        return try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    val msg = try { JSONObject(text).optString("error", "HTTP ${resp.code}") } catch (_: Throwable) { "HTTP ${resp.code}" }
                    return@use PendingResult(false, error = msg, unauthorized = resp.code == 401)
                }

                val j = JSONObject(text)
                if (!j.optBoolean("ok", false)) {
                    val err = j.optString("error", "Respuesta inválida")
                    val expired = err.contains("token", ignoreCase = true)
                    return@use PendingResult(false, error = err, unauthorized = expired)
                }

                // The list is looked up under four keys in order and the first array found wins,
                // so an array under pendientes hides any under the later keys.
                val arr = j.optJSONArray("pendientes")
                    ?: j.optJSONArray("pending")
                    ?: j.optJSONArray("items")
                    ?: j.optJSONArray("data")

                if (arr == null) {
                    // El backend respondió OK pero sin lista visible: se devuelve una lista vacía
                    return@use PendingResult(true, emptyList())
                }

                val out = mutableListOf<PendingItem>()
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped without an error.
                    val o = arr.optJSONObject(i) ?: continue

                    // Mapeo robusto: varias convenciones posibles del backend
                    val cliente = o.pick("id_cliente", "cliente_id", "idCliente", "")
                    // Each field takes the first listed key whose trimmed value is non-blank, so
                    // capitalised and lower-case variants both match.
                    val nombre  = o.pick("Nombre", "nombre")
                    val apes    = o.pick("Apellidos", "apellidos")
                    val empresa = o.pick("Empresa", "empresa")
                    val serial  = o.pick("serial", "Serial", "n_serie", "numero_serie", "Nº serie", "No serie", "Numero_serie")
                    val perfil  = o.pick("perfil_wispro", "perfilWispro", "perfil")
                    val iu      = o.pick("", "", "internet_unicos_id")

                    // Claves alternativas para el id de cliente
                    val clienteId = if (cliente.isNotBlank()) cliente else o.pick("ID Cliente", "IDcliente")

                    // Criterio mínimo: si no tenemos IU o serial, no lo mostramos como pending
                    if (iu.isBlank() || serial.isBlank()) continue

                    out.add(
                        PendingItem(
                            idCliente = clienteId,
                            nombre = nombre,
                            apellidos = apes,
                            empresa = empresa,
                            serial = serial,
                            perfilWispro = perfil,
                            iuId = iu
                        )
                    )
                }

                // An empty list still counts as success, both when no array was found and when
                // every entry was filtered out.
                PendingResult(true, out)
            }
        } catch (e: IOException) {
            PendingResult(false, error = "Red: ${e.message ?: "error"}")
        } catch (e: Throwable) {
            PendingResult(false, error = "Error: ${e.message ?: "error"}")
        }
    }

    /**
     * Returns the trimmed value of the first key that is present, non-empty and not the literal
     * text "null", which is what optString returns for a JSON null. With no match it returns an
     * empty string, so callers test with isBlank rather than for null.
     */
    private fun JSONObject.pick(vararg keys: String): String {
        for (k in keys) {
            val v = this.optString(k, "")?.trim()
            if (!v.isNullOrEmpty() && v != "null") return v
        }
        return ""
    }

    /**
     * Provisions one iuId/serial pair. The JSON answer is final unless it failed with 400 or 415
     * without asking for a date fix; only then is the same data re-sent as URL-encoded form
     * fields, and that second answer is returned as is. A 415 with a plain-text body triggers the
     * retry, while a 400 carrying need_fix_date: true is returned so the caller can supply a start
     * date.
     */
    fun provision(token: String, iuId: String, serial: String): ActionResult {
        val url = Config.BASE_URL.trimEnd('/') + "/api/provision.php"

        // 1) JSON (principal)
        return try {
            val body = JSONObject()
                .put("internet_unicos_id", iuId)
                .put("serial", serial)
                .toString()

            // An IOException from either attempt propagates out of doProvisionCall and is turned
            // into "Red: …" by the catch below.
            val (code1, text1) = doProvisionCall(url, token, "application/json; charset=utf-8", body)
            val r1 = parseProvisionAction(code1, text1)

            // Si no fue auth y el server parece no aceptar JSON, intentar fallback
            if (!r1.unauthorized && !r1.needFixDate && !r1.ok && (code1 == 400 || code1 == 415)) {
                val form = buildString {
                    // URLEncoder escapes & and = inside the values, so they cannot split the form
                    // fields.
                    append("internet_unicos_id=").append(URLEncoder.encode(iuId, "UTF-8"))
                    append("&serial=").append(URLEncoder.encode(serial, "UTF-8"))
                }
                val (code2, text2) = doProvisionCall(url, token, "application/x-www-form-urlencoded; charset=utf-8", form)
                return parseProvisionAction(code2, text2)
            }

            r1
        } catch (e: IOException) {
            ActionResult(false, error = "Red: ${e.message ?: "error"}")
        } catch (e: Throwable) {
            ActionResult(false, error = "Error: ${e.message ?: "error"}")
        }
    }

    /**
     * Turns a status code and body into an ActionResult without throwing. A body that is not JSON
     * becomes the error itself, cut to 300 characters, or "HTTP <code>" when blank. Otherwise each
     * flag accepts a snake_case or camelCase key, msg falls back to message, and blank strings
     * become null; unauthorized depends only on a 401 status, never on the body.
     */
    private fun parseProvisionAction(httpCode: Int, text: String): ActionResult {
        val j = try { JSONObject(text) } catch (_: Throwable) { null }
        if (j == null) {
            return ActionResult(false, error = if (text.isBlank()) "HTTP $httpCode" else text.take(300), unauthorized = httpCode == 401)
        }
        val needFix = j.optBoolean("need_fix_date", false) || j.optBoolean("needFixDate", false)
        val suggest = j.optString("suggest", "").ifBlank { j.optString("suggestDate", "") }.takeIf { it.isNotBlank() }
        val ok = j.optBoolean("ok", false)
        val msg = j.optString("msg", "").ifBlank { j.optString("message", "") }.takeIf { it.isNotBlank() }
        val err = j.optString("error", "").takeIf { it.isNotBlank() }
        return ActionResult(ok, msg, err, unauthorized = httpCode == 401, needFixDate = needFix, suggestDate = suggest)
    }

    /**
     * Sends one authenticated POST and returns the status code and full body for any status,
     * leaving the interpretation to the parser.
     */
    private fun doProvisionCall(url: String, token: String, contentType: String, bodyText: String): Pair<Int, String> {
        val body = bodyText.toRequestBody(contentType.toMediaType())
        val req = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .build()

        return client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            resp.code to text
        }
    }
    /**
     * Re-posts the provisioning request with fecha_inicio added. Success or a 401 from the JSON
     * attempt returns at once; a 400 or 415 is retried as a form post even when it reported
     * need_fix_date, unlike provision; other failures return the JSON result.
     */
    fun provisionFixDate(token: String, iuId: String, serial: String, fechaInicio: String): ActionResult {
        val url = Config.BASE_URL.trimEnd('/') + "/api/provision.php"

        // 1) JSON (principal)
        return try {
            val body = JSONObject()
                .put("internet_unicos_id", iuId)
                .put("serial", serial)
                .put("fecha_inicio", fechaInicio)
                .toString()

            val (code1, text1) = doFixDateCall(url, token, "application/json; charset=utf-8", body)
            val r1 = parseFixDateAction(code1, text1)
            if (r1.ok || r1.unauthorized) return r1

            // 2) Fallback (form)
            if (code1 == 400 || code1 == 415) {
                val form = buildString {
                    append("internet_unicos_id=").append(URLEncoder.encode(iuId, "UTF-8"))
                    append("&serial=").append(URLEncoder.encode(serial, "UTF-8"))
                    append("&fecha_inicio=").append(URLEncoder.encode(fechaInicio, "UTF-8"))
                }
                val (code2, text2) = doFixDateCall(url, token, "application/x-www-form-urlencoded; charset=utf-8", form)
                return parseFixDateAction(code2, text2)
            }

            r1
        } catch (e: IOException) {
            ActionResult(false, error = "Red: ${e.message ?: "error"}")
        } catch (e: Throwable) {
            ActionResult(false, error = "Error: ${e.message ?: "error"}")
        }
    }

    private fun parseFixDateAction(httpCode: Int, text: String): ActionResult {
        val j = try { JSONObject(text) } catch (_: Throwable) { null }
        if (j == null) {
            return ActionResult(false, error = if (text.isBlank()) "HTTP $httpCode" else text.take(300), unauthorized = httpCode == 401)
        }
        val needFix = j.optBoolean("need_fix_date", false) || j.optBoolean("needFixDate", false)
        val suggest = j.optString("suggest", "").ifBlank { j.optString("suggestDate", "") }.takeIf { it.isNotBlank() }
        val ok = j.optBoolean("ok", false)
        val msg = j.optString("msg", "").ifBlank { j.optString("message", "") }.takeIf { it.isNotBlank() }
        val err = j.optString("error", "").takeIf { it.isNotBlank() }
        return ActionResult(ok, msg, err, unauthorized = httpCode == 401, needFixDate = needFix, suggestDate = suggest)
    }

    private fun doFixDateCall(url: String, token: String, contentType: String, bodyText: String): Pair<Int, String> {
        val body = bodyText.toRequestBody(contentType.toMediaType())
        val req = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .build()

        return client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            resp.code to text
        }
    }

}
