// Stand-in for the PrivoLin backend, which can't be had here: a small working server for the tests
// and the launcher, on the JDK's built-in HTTP server at 127.0.0.1, everything kept in memory.
// Speaks the calls of network/NetworkModule.kt (PrivoLinApi) with its DTOs:
// - accounts, a plain sign-in stand-in: register refuses a taken email (409) and a weak password
//   (422: under 8 characters, or no letter, or no digit); login refuses wrong credentials (401);
//   both answer a token and the free tier. Every other call but the image, apk and update manifest
//   downloads answers 401 without a valid bearer token.
// - diary sync per user: each entry is kept with the server time it was written; a newer
//   updated_at wins; answers what changed after the client's watermark, oldest first, in pages of
//   [pageSize] with has_more, server_time being the watermark to send next.
// - health ingest keeps the workouts (one per start, end, sport and source) and counts their
//   heart-rate samples; health/workouts answers them, newest first.
// - food, text, voice and photo answers: FoodStandIn.kt over catalogue.json plus added products.
// - meal photos are kept and served at the URL upload answers; the update manifest describes
//   [apk] with its real sha256 and the caller's [versionCode], and the apk is served.
package com.privolin.stub

import com.privolin.android.network.dto.*
import com.privolin.android.update.UpdateInfo
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class BackendStub(var versionCode: Int = 1, catalogue: File = File("stubs/catalogue.json")) {
    var pageSize = 100
    var apk: ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write("stand-in apk".toByteArray()) }
    }.toByteArray()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"
    val food = FoodStandIn(catalogue) { baseUrl + "food/images/${it.id}.png" }

    private class Fail(val code: Int, message: String) : Exception(message)
    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")
    private class Row(val entry: SyncEntryDto, val stamp: Long)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val passwords = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val diary = HashMap<String, LinkedHashMap<String, Row>>()
    private val workouts = HashMap<String, LinkedHashMap<String, WorkoutOut>>()
    private val photos = HashMap<String, ByteArray>()
    private var clock = 0L
    private var nextId = 1

    fun start(): BackendStub = apply {
        // One dispatcher thread runs every handler, so the maps need no locking.
        server.createContext("/") { ex ->
            val r = try { route(ex) } catch (f: Fail) { Reply(f.code, """{"detail":"${f.message}"}""".toByteArray()) }
                catch (e: Exception) { Reply(400, """{"detail":"bad request"}""".toByteArray()) }
            ex.responseHeaders.add("Content-Type", r.type)
            ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            ex.responseBody.use { it.write(r.body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** A server time above every one handed out before. */
    private fun tick() = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

    private inline fun <reified T> ok(value: T) = Reply(200, json.encodeToString(value).toByteArray())
    private inline fun <reified T> HttpExchange.read(): T = json.decodeFromString(String(requestBody.readBytes()))

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimStart('/')
        val user by lazy { tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Fail(401, "not signed in") }
        return when ("${ex.requestMethod} $path") {
            "POST auth/register" -> ex.read<RegisterRequest>().let { r ->
                val email = r.email.trim().lowercase()
                if (email in passwords) throw Fail(409, "email taken")
                if (r.password.length < 8 || r.password.none { it.isLetter() } || r.password.none { it.isDigit() }) throw Fail(422, "weak password")
                passwords[email] = r.password
                ok(session(email))
            }
            "POST auth/login" -> ex.read<LoginRequest>().let { r ->
                val email = r.email.trim().lowercase()
                if (passwords[email] != r.password) throw Fail(401, "wrong email or password")
                ok(session(email))
            }
            "GET auth/me" -> ok(MeResponse(user, "free"))
            "POST diary/sync" -> ok(sync(user, ex.read()))
            "POST health/ingest" -> ex.read<HealthIngestRequest>().let { r ->
                val mine = workouts.getOrPut(user) { LinkedHashMap() }
                r.workouts.forEach { w ->
                    val key = "${w.ts_start}|${w.ts_end}|${w.sport}|${w.source}"
                    mine[key] = WorkoutOut(mine[key]?.id ?: nextId++, w.ts_start, w.ts_end, w.sport, w.duration_s,
                        w.distance_m, w.avg_hr, w.max_hr, w.calories, w.source)
                }
                ok(HealthIngestResponse(r.workouts.size, r.workouts.sumOf { it.hr_samples.size }))
            }
            "GET health/workouts" -> ok(workouts[user].orEmpty().values.sortedByDescending { it.ts_start })
            "POST voice/route" -> user.let { ok(food.voice(ex.read())) }
            "POST meals/analyze" -> user.let { ok(food.analyzePhoto(photoPart(ex))) }
            "POST meals/analyze-text" -> user.let { ok(food.analyzeText(ex.read())) }
            "POST meals/photo" -> user.let {
                val name = "${UUID.randomUUID()}.jpg"
                photos[name] = photoPart(ex)
                ok(UploadMealPhotoResponse(baseUrl + "photos/$name"))
            }
            "POST food/search" -> user.let { ok(food.search(ex.read())) }
            "POST food/lookup" -> user.let { ok(food.lookup(ex.read())) }
            "POST food/products" -> user.let { ok(AddFoodProductResponse(food.add(ex.read()))) }
            "POST food/suggest" -> user.let { ok(food.suggest(ex.read())) }
            "GET update/manifest" -> ok(UpdateInfo(versionCode, "$versionCode.0", baseUrl + "update/app.apk",
                MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }))
            "GET update/app.apk" -> Reply(200, apk, "application/vnd.android.package-archive")
            else -> when {
                path.startsWith("photos/") -> Reply(200, photos[path.removePrefix("photos/")] ?: throw Fail(404, "no photo"), "image/jpeg")
                path.startsWith("food/images/") -> {
                    val f = food.foods.firstOrNull { "food/images/${it.id}.png" == path } ?: throw Fail(404, "no image")
                    val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
                    img.createGraphics().apply { color = java.awt.Color(f.name.hashCode() and 0xffffff); fillRect(0, 0, 32, 32) }
                    Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
                }
                else -> throw Fail(404, "no such call")
            }
        }
    }

    private fun session(email: String) = AuthResponse(UUID.randomUUID().toString().also { tokens[it] = email }, email, "free")

    private fun sync(user: String, r: SyncRequest): SyncResponse {
        val rows = diary.getOrPut(user) { LinkedHashMap() }
        r.entries.forEach { e ->
            val key = "${e.kind}/${e.uuid}"
            if ((rows[key]?.entry?.updated_at ?: Long.MIN_VALUE) < e.updated_at) rows[key] = Row(e, tick())
        }
        val changed = rows.values.filter { it.stamp > r.since }.sortedBy { it.stamp }
        val page = changed.take(pageSize)
        val more = changed.size > page.size
        return SyncResponse(page.map { it.entry }, if (more) page.last().stamp else tick(), more)
    }

    /** The bytes of the first part of a multipart/form-data body. */
    private fun photoPart(ex: HttpExchange): ByteArray {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val start = body.indexOf("\r\n\r\n", body.indexOf(boundary)) + 4
        return body.substring(start, body.indexOf("\r\n$boundary", start)).toByteArray(Charsets.ISO_8859_1)
    }
}
