// Stand-in for the Hanakori server (not the real one): a small working replacement on okhttp's
// MockWebServer, bound to 127.0.0.1 on a free port, serving the endpoints of HanakoriApi and the
// URLs the app's own flows open (mobile sign-in start, TV pairing page, media, update file) from
// the data in stubs/hanakori-data.json. Sign-in itself (VK) is a plain stand-in: the start URL
// redirects straight back to app_redirect with a one-time code.
package com.example.hanakori.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer(private val dataFile: File = File("stubs/hanakori-data.json")) : Closeable {
    data class Dubbing(val id: Int, val slug: String, val name: String, val isDefault: Boolean)
    data class Season(val id: Int, val name: String, val number: Int)
    data class Episode(
        val id: Int, val titleId: Int, val season: Season, val dubbing: Dubbing, val number: Int,
        val createdAtMs: Long, var processing: Boolean = false,
    )
    class Title(
        val id: Int, val slug: String, val name: String, val description: String, val kind: String,
        val rating: Double, val popularity: Int, val values: Map<String, List<String>>,
        val dubbings: List<Dubbing>, val seasons: List<Season>, val restricted: Boolean, val planned: Int,
        val episodes: MutableList<Episode> = mutableListOf(),
    )
    class FilterGroup(val id: Int, val slug: String, val name: String, val type: String, val options: List<Pair<String, String>>)
    data class Comment(val id: Int, val author: String, val text: String, val createdAtMs: Long)
    class Session(val id: String, val csrf: String, val userId: String, val nickname: String) {
        val favorites = linkedSetOf<String>()
        val progress = linkedMapOf<String, JsonObject>()
        val screenshots = mutableListOf<JsonObject>()
    }
    class Pairing(val code: String, val pollToken: String, val deviceId: String, val nonce: String, val requestId: String, var expiresAtMs: Long) {
        var session: Session? = null
    }
    class AuthCode(val code: String, val deviceId: String, val nonce: String, val requestId: String, val legacy: Boolean)

    private val gson = Gson()
    private val server = MockWebServer()
    private val lock = Any()

    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val titles = mutableListOf<Title>()
    val comments = mutableMapOf<String, MutableList<Comment>>()
    val sessions = mutableMapOf<String, Session>()
    val crashReports = mutableListOf<JsonObject>()
    val pairings = mutableListOf<Pairing>()
    private val authCodes = mutableMapOf<String, AuthCode>()
    private val sourceRequests = mutableMapOf<Int, Int>()
    private val failures = mutableListOf<Triple<String, Int, IntArray>>()
    lateinit var filterGroups: List<FilterGroup>
    lateinit var sorts: List<Pair<String, String>>
    lateinit var appUpdate: JsonObject

    val baseUrl: String get() = server.url("/").toString()

    fun start(): StubServer {
        reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return synchronized(lock) { handle(request) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    /** Back to the data file's state: sessions, favorites, comments, reports and requests cleared. */
    fun reset() = synchronized(lock) {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val dubbingNames = data.getAsJsonObject("dubbings")
        val dubbingIds = dubbingNames.keySet().withIndex().associate { (i, slug) -> slug to 10 + i }
        filterGroups = data.getAsJsonArray("filters").mapIndexed { i, e ->
            val o = e.asJsonObject
            FilterGroup(i + 1, o.str("slug"), o.str("name"), o.str("type"),
                o.getAsJsonArray("options").map { it.asJsonArray[0].asString to it.asJsonArray[1].asString })
        }
        sorts = data.getAsJsonArray("sorts").map { it.asJsonArray[0].asString to it.asJsonArray[1].asString }
        appUpdate = data.getAsJsonObject("appUpdate").deepCopy()
        val now = System.currentTimeMillis()
        titles.clear()
        data.getAsJsonArray("titles").forEachIndexed { index, e ->
            val o = e.asJsonObject
            val id = index + 1
            val dubbings = o.getAsJsonArray("dubbings").mapIndexed { di, d ->
                Dubbing(dubbingIds.getValue(d.asString), d.asString, dubbingNames.str(d.asString), di == 0)
            }
            val counts = o.getAsJsonArray("seasons").map { it.asInt }
            val seasons = counts.indices.map { Season(id * 100 + it + 1, "Сезон ${it + 1}", it + 1) }
            val title = Title(
                id, o.str("slug"), o.str("name"), o.str("description"), o.str("kind"),
                o.get("rating").asDouble, o.get("popularity").asInt,
                mapOf("genre" to o.getAsJsonArray("genres").map { it.asString }, "status" to listOf(o.str("status")), "year" to listOf(o.str("year"))),
                dubbings, seasons, o.get("restricted").asBoolean, o.get("planned").asInt,
            )
            val total = counts.sum()
            dubbings.forEachIndexed { di, dubbing ->
                var k = 0
                seasons.forEachIndexed { si, season ->
                    for (n in 1..counts[si]) {
                        k += 1
                        // One episode a week; the newest came out two hours ago.
                        val created = now - 2 * HOUR - (total - k) * 7 * DAY
                        title.episodes += Episode(id * 1000 + di * 100 + si * 20 + n, id, season, dubbing, n, created)
                    }
                }
            }
            titles += title
        }
        titles.firstOrNull { it.slug == data.str("processingEpisodeOf") }?.let { t ->
            t.dubbings.forEach { d -> t.episodes.last { it.dubbing == d }.processing = true }
        }
        comments.clear()
        data.getAsJsonObject("comments").entrySet().forEach { (slug, list) ->
            comments[slug] = list.asJsonArray.mapIndexed { i, c ->
                Comment(i + 1, c.asJsonArray[0].asString, c.asJsonArray[1].asString, now - (i + 1) * DAY)
            }.toMutableList()
        }
        sessions.clear(); crashReports.clear(); pairings.clear(); authCodes.clear()
        sourceRequests.clear(); failures.clear(); requests.clear()
    }

    /** A new episode of a title's default dubbing, released now. */
    fun addEpisode(slug: String): Int = synchronized(lock) {
        val t = title(slug)!!
        val last = t.episodes.filter { it.dubbing == t.dubbings.first() }.maxBy { it.id }
        val episode = last.copy(id = last.id + 1, number = last.number + 1, createdAtMs = System.currentTimeMillis() - MINUTE)
        t.episodes += episode
        episode.id
    }

    /** The next [times] requests whose path starts with [pathPrefix] answer with [code]. */
    fun failNext(pathPrefix: String, code: Int, times: Int = 1) = synchronized(lock) {
        failures += Triple(pathPrefix, code, intArrayOf(times))
    }

    fun expirePairings() = synchronized(lock) { pairings.forEach { it.expiresAtMs = 0L } }

    fun requestPaths(): List<String> = requests.map { it.requestUrl?.encodedPath.orEmpty() }

    fun title(slug: String) = titles.firstOrNull { it.slug == slug }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath.removePrefix("/")
        failures.firstOrNull { path.startsWith(it.first) && it.third[0] > 0 }?.let {
            it.third[0] -= 1
            return json(obj("success" to false, "error" to "stub_failure"), it.second)
        }
        val session = sessionOf(request)
        if (request.method in setOf("POST", "PUT", "PATCH", "DELETE") && session != null &&
            request.getHeader("X-CSRF-Token") != session.csrf
        ) {
            return json(obj("success" to false, "error" to "csrf_failed"), 403)
        }
        val body = request.body.clone().readUtf8().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        val parts = path.split("/")
        val api = "videos/api/mobile/"
        return when {
            path == "${api}catalog" -> json(catalog(url))
            path == "${api}session" -> json(sessionJson(session))
            path == "${api}session/claim" -> claim(body)
            path == "${api}tv-auth/start" -> tvStart(body)
            path == "${api}tv-auth/poll" -> tvPoll(body)
            path == "${api}logout" -> logout(session)
            path == "${api}favorites" -> json(obj("authenticated" to (session != null), "titles" to arr(session?.favorites.orEmpty().mapNotNull { title(it) }.map { summary(it) })))
            path == "${api}app-update" -> json(appUpdateJson())
            path == "${api}crash-reports" -> crashReport(body)
            path.startsWith("${api}titles/") && parts.size == 5 && request.method == "GET" -> titleDetail(parts[4], url.queryParameter("dub"), session)
            path.startsWith("${api}titles/") && parts.getOrNull(5) == "favorite" -> toggleFavorite(parts[4].toIntOrNull(), session)
            path.startsWith("${api}titles/") && parts.getOrNull(5) == "comments" -> addComment(parts[4].toIntOrNull(), body, session)
            path.startsWith("${api}episodes/") && parts.size == 5 -> episodeDetail(parts[4].toIntOrNull(), url, session)
            path.startsWith("${api}episodes/") && parts.getOrNull(5) == "progress" -> saveProgress(parts[4].toIntOrNull(), body, session)
            path.startsWith("${api}episodes/") && parts.getOrNull(5) == "screenshots" -> saveScreenshot(parts[4].toIntOrNull(), body, session)
            path.startsWith("videos/watch/") && parts.getOrNull(3) == "sources" -> sources(parts[2].toIntOrNull(), url)
            path == "videos/mobile/auth/start" -> authStart(url)
            path.startsWith("videos/mobile/tv-auth/pair/") -> pair(parts.last())
            path.startsWith("media/") -> media(parts)
            else -> status(404)
        }
    }

    // ---- catalog ----

    private fun catalog(url: HttpUrl): JsonObject {
        val query = url.queryParameter("q").orEmpty().trim()
        val kind = url.queryParameter("kind").orEmpty().ifBlank { "donghua" }
        val sort = url.queryParameter("sort").orEmpty().takeIf { s -> sorts.any { it.first == s } } ?: sorts.first().first
        val selected = filterGroups.mapNotNull { g ->
            url.queryParameter(g.slug)?.split(",")?.map { it.trim() }?.filter { v -> g.options.any { it.first == v } }
                ?.takeIf { it.isNotEmpty() }?.let { g.slug to (if (g.type == "multi") it.distinct() else it.take(1)) }
        }.toMap()
        val base = titles.filter { it.kind == kind && (query.isBlank() || it.name.contains(query, true) || it.slug.contains(query, true)) }
        // A title matches a select group by its value and a multi group by having every chosen value.
        val result = base.filter { t -> selected.all { (g, values) -> t.values[g].orEmpty().containsAll(values) } }
        val sorted = when (sort) {
            "rating" -> result.sortedByDescending { it.rating }
            "name" -> result.sortedBy { it.name.lowercase() }
            "new" -> result.sortedByDescending { it.id }
            else -> result.sortedByDescending { it.popularity }
        }
        return obj(
            "query" to query, "sort" to sort, "results_count" to sorted.size,
            "sort_options" to arr(sorts.map { obj("value" to it.first, "label" to it.second, "selected" to (it.first == sort)) }),
            "filters" to arr(filterGroups.map { g ->
                obj("id" to g.id, "name" to g.name, "slug" to g.slug, "type" to g.type, "options" to arr(g.options.mapIndexed { i, (slug, name) ->
                    obj("id" to g.id * 100 + i, "name" to name, "slug" to slug, "count" to base.count { slug in it.values[g.slug].orEmpty() },
                        "selected" to (slug in selected[g.slug].orEmpty()))
                }))
            }),
            "selected_filters" to gson.toJsonTree(selected),
            "selected_filter_chips" to arr(selected.flatMap { (g, values) ->
                val group = filterGroups.first { it.slug == g }
                values.map { v -> obj("category_name" to group.name, "category_slug" to g, "value_name" to group.options.first { it.first == v }.second, "value_slug" to v) }
            }),
            "titles" to arr(sorted.map { summary(it) }),
        )
    }

    private fun summary(t: Title): JsonObject {
        val defaultEpisodes = t.episodes.filter { it.dubbing == t.dubbings.first() }
        return obj(
            "id" to t.id, "slug" to t.slug, "name" to t.name, "description" to t.description,
            "poster_url" to "${baseUrl}media/posters/${t.slug}.png", "episode_count" to t.planned,
            "actual_episode_count" to defaultEpisodes.size, "rating_score" to t.rating, "popularity_score" to t.popularity,
            "content_kind" to t.kind,
            "badges" to arr(t.values.getValue("genre").map { v -> obj("category" to "Жанр", "category_slug" to "genre", "name" to optionName("genre", v), "slug" to v) }),
            "filter_groups" to arr(filterGroups.map { g -> obj("name" to g.name, "slug" to g.slug, "entries" to arr(t.values[g.slug].orEmpty().map { obj("name" to optionName(g.slug, it), "slug" to it) })) }),
            "dubbings" to arr(t.dubbings.map { dubbingJson(t, it) }),
            "cover_images" to arr(listOf(obj("id" to t.id * 10, "type" to "cover", "url" to "${baseUrl}media/posters/${t.slug}.png", "vk_photo_id" to "", "sort_order" to 0))),
            "screenshot_images" to arr((1..2).map { obj("id" to t.id * 10 + it, "type" to "screenshot", "url" to "${baseUrl}media/frames/${t.slug}-$it.png", "vk_photo_id" to "", "sort_order" to it) }),
        )
    }

    private fun optionName(group: String, value: String) =
        filterGroups.first { it.slug == group }.options.firstOrNull { it.first == value }?.second ?: value

    private fun dubbingJson(t: Title, d: Dubbing) = obj(
        "id" to d.id, "title_id" to t.id, "name" to d.name, "slug" to d.slug, "filter_value_id" to d.id,
        "filter_value_slug" to d.slug, "sort_order" to t.dubbings.indexOf(d), "is_default" to d.isDefault,
        "is_active" to true, "episode_count" to t.episodes.count { it.dubbing == d },
    )

    // ---- titles and episodes ----

    private fun titleDetail(slug: String, dub: String?, session: Session?): MockResponse {
        val t = title(slug) ?: return json(obj("error" to "not_found"), 404)
        val dubbing = t.dubbings.firstOrNull { it.slug == dub } ?: t.dubbings.first()
        val episodes = t.episodes.filter { it.dubbing == dubbing }
        val latest = episodes.maxBy { it.createdAtMs }
        val progress = session?.progress?.get(slug)
        return json(obj(
            "title" to summary(t), "description" to t.description,
            "dubbings" to arr(t.dubbings.map { dubbingJson(t, it) }), "selected_dubbing_id" to dubbing.id,
            "episodes" to arr(episodes.map { episodeSummary(it) }),
            "seasons" to arr(t.seasons.map { s -> obj("id" to s.id, "name" to s.name, "slug" to "season-${s.number}", "season_number" to s.number, "episode_ids" to arr(episodes.filter { it.season == s }.map { it.id })) }),
            "comments" to arr(comments[slug].orEmpty().sortedByDescending { it.createdAtMs }.map { commentJson(it) }),
            "viewer" to obj("authenticated" to (session != null), "can_comment" to (session != null), "is_favorite" to (session?.favorites?.contains(slug) == true),
                "resume_episode_id" to (progress?.get("episode_id")?.asInt ?: 0), "resume_episode_name" to (progress?.get("episode_name")?.asString ?: "")),
            "latest_episode" to if (System.currentTimeMillis() - latest.createdAtMs < 7 * DAY) obj(
                "episode_id" to latest.id, "episode_slug" to "episode-${latest.number}", "episode_label" to "${latest.number} серия",
                "season_name" to latest.season.name, "dubbing_name" to dubbing.name, "dubbing_slug" to dubbing.slug,
                "created_at" to latest.createdAtMs.toString(), "expires_at" to (latest.createdAtMs + 7 * DAY).toString(),
            ) else null,
            "playback_restricted" to t.restricted,
            "playback_restriction_message" to if (t.restricted) "Недоступно в вашем регионе по требованию правообладателя." else "",
        ))
    }

    private fun episodeName(e: Episode) = "${e.number} серия"

    private fun episodeSummary(e: Episode) = obj(
        "id" to e.id, "season_id" to e.season.id, "season_name" to e.season.name, "season_slug" to "season-${e.season.number}",
        "dubbing_id" to e.dubbing.id, "dubbing_name" to e.dubbing.name, "dubbing_slug" to e.dubbing.slug,
        "slug" to "episode-${e.number}", "name" to episodeName(e), "episode_number" to e.number, "sort_order" to e.number,
        "created_at_ms" to e.createdAtMs, "poster_url" to "${baseUrl}media/frames/${e.id}.png",
    )

    private fun episode(id: Int?) = titles.flatMap { it.episodes }.firstOrNull { it.id == id }

    private fun qualities(e: Episode): JsonArray = if (e.processing) arr(emptyList()) else arr(listOf(1080 to 1920, 720 to 1280, 480 to 854).map { (h, w) ->
        obj("quality" to "${h}p", "width" to w, "height" to h, "fps" to 24, "content_type" to "video/mp4",
            "playback_url" to "${baseUrl}media/video/${e.id}/$h.mp4", "download_url" to "${baseUrl}media/video/${e.id}/$h.mp4?download=1",
            "timeline_preview" to obj("url_template" to "${baseUrl}media/sprites/${e.id}/{page}.png", "count_per_image" to 25, "count_per_row" to 5,
                "count_total" to 48, "frame_width" to 160, "frame_height" to 90, "page_count" to 2, "duration_seconds" to EPISODE_SECONDS))
    })

    private fun episodeDetail(id: Int?, url: HttpUrl, session: Session?): MockResponse {
        val e = episode(id) ?: return json(obj("error" to "not_found"), 404)
        val t = titles.first { it.id == e.titleId }
        val siblings = t.episodes.filter { it.dubbing == e.dubbing }
        val index = siblings.indexOf(e)
        val next = siblings.getOrNull(index + 1)
        val progress = session?.progress?.get(t.slug)?.takeIf { it.get("episode_id").asInt == e.id }
        return json(obj(
            "title" to summary(t),
            "episode" to obj(
                "id" to e.id, "title_id" to t.id, "season_id" to e.season.id, "season_name" to e.season.name, "season_slug" to "season-${e.season.number}",
                "dubbing_id" to e.dubbing.id, "dubbing_name" to e.dubbing.name, "dubbing_slug" to e.dubbing.slug, "title_slug" to t.slug,
                "slug" to "episode-${e.number}", "name" to episodeName(e), "description" to "", "episode_number" to e.number, "sort_order" to e.number,
                "poster_url" to "${baseUrl}media/frames/${e.id}.png", "rotation_degrees" to 0,
                "stream_refreshed_at" to System.currentTimeMillis().toString(), "stream_refreshed_label" to "только что",
                "intro_skip_start_seconds" to 5.0, "intro_skip_end_seconds" to 85.0,
                "next_episode_start_seconds" to if (next != null) EPISODE_SECONDS - 30.0 else null,
                "next_episode_end_seconds" to if (next != null) EPISODE_SECONDS else null,
                "qualities" to qualities(e),
            ),
            "episodes" to arr(siblings.map { episodeSummary(it) }),
            "viewer" to obj("authenticated" to (session != null), "watched_seconds" to (progress?.get("position_ms")?.asLong?.div(1000.0) ?: 0.0)),
        ))
    }

    // An episode that is still processing gets its qualities on the second source request.
    private fun sources(id: Int?, url: HttpUrl): MockResponse {
        val e = episode(id) ?: return json(obj("error" to "not_found"), 404)
        val count = (sourceRequests[e.id] ?: 0) + 1
        sourceRequests[e.id] = count
        if (e.processing && count >= 2) e.processing = false
        return json(obj("qualities" to qualities(e), "stream_refreshed_at" to System.currentTimeMillis().toString(), "stream_refreshed_label" to "только что"))
    }

    // ---- per-session actions ----

    private fun toggleFavorite(titleId: Int?, session: Session?): MockResponse {
        session ?: return json(obj("success" to false, "error" to "auth_required"), 401)
        val t = titles.firstOrNull { it.id == titleId } ?: return json(obj("success" to false, "error" to "not_found"), 404)
        val liked = if (t.slug in session.favorites) { session.favorites.remove(t.slug); false } else { session.favorites.add(t.slug); true }
        return json(obj("success" to true, "action" to if (liked) "added" else "removed", "liked" to liked))
    }

    private fun addComment(titleId: Int?, body: JsonObject, session: Session?): MockResponse {
        session ?: return json(obj("success" to false, "error" to "auth_required"), 401)
        val t = titles.firstOrNull { it.id == titleId } ?: return json(obj("success" to false, "error" to "not_found"), 404)
        val text = body.str("text").trim()
        if (text.isBlank()) return json(obj("success" to false, "error" to "Комментарий не может быть пустым"))
        val list = comments.getOrPut(t.slug) { mutableListOf() }
        val comment = Comment((comments.values.flatten().maxOfOrNull { it.id } ?: 0) + 1, session.nickname, text, System.currentTimeMillis())
        list += comment
        return json(obj("success" to true, "comment" to commentJson(comment)))
    }

    private fun commentJson(c: Comment) = obj(
        "id" to c.id, "author_nickname" to c.author, "author_avatar" to "", "text" to c.text,
        "created_at" to c.createdAtMs.toString(), "created_label" to if (System.currentTimeMillis() - c.createdAtMs < HOUR) "только что" else "${(System.currentTimeMillis() - c.createdAtMs) / DAY} дн. назад",
    )

    private fun saveProgress(id: Int?, body: JsonObject, session: Session?): MockResponse {
        session ?: return json(obj("success" to false, "error" to "auth_required"), 401)
        val e = episode(id) ?: return json(obj("success" to false, "error" to "not_found"), 404)
        val t = titles.first { it.id == e.titleId }
        session.progress[t.slug] = obj("title_slug" to t.slug, "episode_id" to e.id, "episode_name" to episodeName(e),
            "position_ms" to (body.get("watched_seconds").asDouble * 1000).toLong(), "updated_at" to System.currentTimeMillis().toString())
        return json(obj("success" to true))
    }

    private fun saveScreenshot(id: Int?, body: JsonObject, session: Session?): MockResponse {
        session ?: return json(obj("success" to false, "error" to "auth_required"), 401)
        val e = episode(id) ?: return json(obj("success" to false, "error" to "not_found"), 404)
        val t = titles.first { it.id == e.titleId }
        val queued = body.str("image_data").isBlank()
        val item = obj("id" to session.screenshots.size + 1, "image_url" to "${baseUrl}media/frames/${e.id}.png", "title_name" to t.name,
            "title_slug" to t.slug, "episode_name" to episodeName(e), "episode_slug" to "episode-${e.number}",
            "captured_seconds" to (body.get("captured_seconds")?.asDouble ?: 0.0), "is_public" to false, "description" to body.str("description"))
        session.screenshots += item
        return json(obj("success" to true, "queued" to queued, "item" to item))
    }

    private fun crashReport(body: JsonObject): MockResponse {
        val id = body.str("report_id")
        if (id.isBlank() || body.str("installation_id").isBlank()) return json(obj("success" to false, "error" to "invalid_report"), 422)
        val duplicate = crashReports.any { it.str("report_id") == id }
        if (!duplicate) crashReports += body
        return json(obj("success" to true, "duplicate" to duplicate, "report_id" to id))
    }

    private fun appUpdateJson() = obj(
        "available" to true, "download_url" to (appUpdate.get("downloadUrl")?.asString ?: "${baseUrl}media/app/${appUpdate.str("fileName")}"),
        "file_name" to appUpdate.str("fileName"), "file_size_bytes" to updateZip().size, "file_updated_at" to (appUpdate.get("fileUpdatedAt")?.asLong ?: System.currentTimeMillis()),
        "artifact_key" to appUpdate.str("artifactKey"), "title" to appUpdate.str("title"), "body" to appUpdate.str("body"),
        "force" to appUpdate.get("force").asBoolean,
    )

    // ---- sign-in ----

    private fun newSession(nickname: String = "Сакура"): Session {
        val s = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""), "${100500 + sessions.size}", nickname)
        sessions[s.id] = s
        return s
    }

    private fun sessionOf(request: RecordedRequest): Session? =
        request.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")?.let { sessions[it] }

    private fun sessionJson(s: Session?) = obj(
        "authenticated" to (s != null), "csrf_token" to (s?.csrf ?: ""),
        "user" to s?.let { obj("vk_user_id" to it.userId, "nickname" to it.nickname, "avatar" to "${baseUrl}media/avatars/${it.userId}.png") },
        "favorite_title_slugs" to arr(s?.favorites.orEmpty().toList()),
        "progress" to arr(s?.progress?.values.orEmpty().toList()),
    )

    private fun withCookie(response: MockResponse, s: Session) =
        response.addHeader("Set-Cookie", "$COOKIE=${s.id}; Path=/; Max-Age=2592000; HttpOnly")

    private fun authStart(url: HttpUrl): MockResponse {
        val redirect = url.queryParameter("app_redirect").orEmpty()
        val deviceId = url.queryParameter("device_id").orEmpty()
        val nonce = url.queryParameter("nonce").orEmpty()
        val requestId = url.queryParameter("request_id").orEmpty()
        if (redirect.isBlank() || deviceId.isBlank()) return status(400)
        val code = UUID.randomUUID().toString()
        val legacy = redirect.startsWith("hanakori://")
        authCodes[code] = AuthCode(code, deviceId, nonce, requestId, legacy)
        val query = if (legacy) "mobile_token=${enc(code)}" else "mobile_code=${enc(code)}&mobile_nonce=${enc(nonce)}&mobile_request=${enc(requestId)}"
        return MockResponse().setResponseCode(302).addHeader("Location", "$redirect?$query")
    }

    private fun claim(body: JsonObject): MockResponse {
        val token = body.str("token")
        val auth = if (token.isNotBlank()) authCodes[token]?.takeIf { it.legacy } else authCodes[body.str("code")]?.takeIf {
            !it.legacy && it.deviceId == body.str("device_id") && it.nonce == body.str("nonce") && it.requestId == body.str("request_id")
        }
        auth ?: return json(sessionJson(null))
        authCodes.remove(auth.code)
        val s = newSession()
        return withCookie(json(sessionJson(s)), s)
    }

    private fun logout(session: Session?): MockResponse {
        session?.let { sessions.remove(it.id) }
        return json(obj("success" to true, "authenticated" to false))
            .addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
    }

    private fun tvStart(body: JsonObject): MockResponse {
        if (body.str("device_id").isBlank() || body.str("nonce").isBlank()) return json(obj("status" to "error", "error" to "invalid_request"))
        val p = Pairing(UUID.randomUUID().toString().take(8), UUID.randomUUID().toString(), body.str("device_id"), body.str("nonce"),
            body.str("request_id"), System.currentTimeMillis() + 5 * MINUTE)
        pairings += p
        return json(obj("status" to "pending", "pairing_url" to "${baseUrl}videos/mobile/tv-auth/pair/${p.code}", "poll_token" to p.pollToken,
            "expires_in" to 300, "poll_interval" to 1))
    }

    private fun tvPoll(body: JsonObject): MockResponse {
        val p = pairings.firstOrNull { it.pollToken == body.str("poll_token") && it.deviceId == body.str("device_id") && it.nonce == body.str("nonce") }
            ?: return json(obj("status" to "error", "error" to "invalid_pairing"))
        val left = ((p.expiresAtMs - System.currentTimeMillis()) / 1000).toInt()
        val s = p.session
        return when {
            s != null -> withCookie(json(obj("status" to "approved", "expires_in" to left, "session" to sessionJson(s))), s)
            left <= 0 -> json(obj("status" to "expired", "expires_in" to 0))
            else -> json(obj("status" to "pending", "expires_in" to left))
        }
    }

    // Opening the pairing page on a phone approves the pairing.
    private fun pair(code: String): MockResponse {
        val p = pairings.firstOrNull { it.code == code && it.expiresAtMs > System.currentTimeMillis() }
            ?: return MockResponse().setResponseCode(404).setBody("<html><body>Код устарел</body></html>")
        if (p.session == null) p.session = newSession()
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>Телевизор подключён</body></html>")
    }

    // ---- media ----

    private fun media(parts: List<String>): MockResponse = when (parts.getOrNull(1)) {
        "app" -> if (parts.last().endsWith(".apk")) {
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(updateZip()))
        } else {
            MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Скачайте приложение</body></html>")
        }
        "video" -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(silentWav()))
        else -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(solidPng(parts.last())))
    }

    private fun updateZip(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.example.hanakori\" android:versionName=\"1.10\"/>".toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun silentWav(seconds: Int = 3, rate: Int = 8000): ByteArray {
        val data = ByteArray(seconds * rate) { 0x80.toByte() }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray()).put("fmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }

    /** A 32x48 PNG of one colour taken from the name, so each poster looks different. */
    private fun solidPng(name: String, w: Int = 32, h: Int = 48): ByteArray {
        val hue = (name.hashCode() and 0xFFFFFF)
        val rgb = byteArrayOf((0x30 + (hue shr 16) % 0xA0).toByte(), (0x30 + (hue shr 8 and 0xFF) % 0xA0).toByte(), (0x60 + (hue and 0xFF) % 0x90).toByte())
        val raw = ByteArrayOutputStream()
        repeat(h) { raw.write(0); repeat(w) { raw.write(rgb) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val compressed = ByteArrayOutputStream().also { out -> val buf = ByteArray(4096); while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf)) }
        fun chunk(type: String, data: ByteArray): ByteArray {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(crc.value.toInt()).array()
        }
        val ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
        return byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) +
            chunk("IHDR", ihdr) + chunk("IDAT", compressed.toByteArray()) + chunk("IEND", ByteArray(0))
    }

    // ---- helpers ----

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }
    private fun arr(items: List<Any?>) = JsonArray().apply { items.forEach { add(gson.toJsonTree(it)) } }
    private fun json(body: JsonObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    private fun status(code: Int) = MockResponse().setResponseCode(code)

    companion object {
        const val COOKIE = "hanakori_session"
        const val EPISODE_SECONDS = 1440.0
        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
        private const val DAY = 24 * HOUR
    }
}
