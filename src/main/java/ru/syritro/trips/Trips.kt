/*
 * Talks to the trip API on the package server and keeps the session in private shared preferences:
 * token, member id, sharing flag, revision and the server the session was opened on. enter creates
 * or joins a trip and binds the returned token to that server. call sends every request and
 * refuses an authenticated request once the server address differs. state parses the snapshot into
 * TripState and TripMember. clear drops the session.
 */
package ru.syritro.trips

import android.content.Context
import android.graphics.Color
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.syritro.data.OfflinePackages
import ru.syritro.data.PackageServerAddress
import ru.syritro.domain.Coordinate

class Trips(private val context: Context) {
    private val prefs = context.getSharedPreferences("shared_trips", Context.MODE_PRIVATE)
    /**
     * A whole call is capped at 15 s, even if connect and read each stay under their own limits.
     */
    private val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Read anew on each access, so a changed package server address takes effect at once.
     */
    val server: String get() = PackageServerAddress.get(context).trimEnd('/') + "/api/trips"
    val token: String? get() = prefs.getString("token", null)
    val memberId: String? get() = prefs.getString("member", null)
    /**
     * The setter writes only on a real change and bumps revision in the same commit, e.g. revision
     * 1 becomes 2.
     */
    var desiredSharing: Boolean
        get() = prefs.getBoolean("sharing", false)
        set(value) { if (value != desiredSharing) prefs.edit().putBoolean("sharing", value).putLong("revision", revision + 1).commit() }
    /**
     * Defaults to 1 when nothing has been stored yet.
     */
    val revision: Long get() = prefs.getLong("revision", 1)

    /**
     * Sends the flag together with the current revision.
     */
    fun sharingBody(enabled: Boolean): JSONObject = JSONObject().put("enabled", enabled).put("revision", revision)

    /**
     * A null body sends a GET, while the default empty object POSTs "{}". A null authToken sends
     * no header and skips the server check.
     */
    suspend fun call(path: String, body: JSONObject? = JSONObject(), authToken: String? = token): JSONObject = withContext(Dispatchers.IO) {
        val base = server
        OfflinePackages.validateServer(base)
        // An authenticated session is bound to the server it was opened on
        if (authToken != null && prefs.getString("session_server", prefs.getString("server", null))?.trimEnd('/') != base)
            throw TripFailure(true, "Адрес офлайн-сервера изменён. Войдите в поездку на новом сервере")
        val request = Request.Builder().url(base + path).apply {
            if (authToken != null) header("Authorization", "Bearer $authToken")
            if (body == null) get() else post(body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            // The first argument is true only for 403; the server's "error" text is used when
            // present.
            if (!response.isSuccessful) throw TripFailure(response.code == 403, json.optString("error", "Сервер недоступен"))
            json
        }
    }

    /**
     * Refuses to run while a token exists, so both calls go out without a bearer header.
     */
    suspend fun enter(title: String?, name: String?, invite: String?, destination: Coordinate?) {
        if (token != null) error("Сначала выйдите из поездки")
        // Captured before the request and compared afterwards, so a token is never stored against
        // a server that changed meanwhile.
        val endpoint = server
        val json = if (invite != null) call("/join", JSONObject().put("name", name).put("invite", invite))
        else call("/trips", JSONObject().put("name", name).put("title", title).apply {
            destination?.let { put("destination", JSONObject().put("lat", it.latitude).put("lon", it.longitude)) }
        })
        if (endpoint != server) error("Адрес сервера изменён во время входа. Повторите вход")
        // Saving also resets sharing to false, without changing revision.
        prefs.edit().putString("token", json.getString("token")).putString("member", json.getString("memberId"))
            .putString("session_server", endpoint).putBoolean("sharing", false).commit()
    }
    /**
     * session_server and revision are kept.
     */
    fun clear() { prefs.edit().remove("token").remove("member").putBoolean("sharing", false).commit() }
    suspend fun state(): TripState {
        val json = call("/state", null)
        val destinationJson = json.optJSONObject("destination")
        val membersJson = json.getJSONArray("members")
        // Seconds become milliseconds, e.g. 1.5 gives 1500.
        return TripState(json.getString("title"), (json.getDouble("expires") * 1000).toLong(),
            destinationJson?.let { Coordinate(it.getDouble("lat"), it.getDouble("lon")) },
            json.optString("invite").takeIf { !it.isBlank() && it != "null" },
            List(membersJson.length()) { index ->
            val member = membersJson.getJSONObject(index)
            val positionJson = member.optJSONObject("position")
            // owner and sharing count as true only when equal to 1.
            TripMember(member.getString("id"), member.getString("name"), Color.parseColor(member.getString("color")),
                member.getInt("owner") == 1, member.getInt("sharing") == 1,
                positionJson?.let { Coordinate(it.getDouble("lat"), it.getDouble("lon")) },
                (positionJson?.getDouble("at") ?: 0.0).times(1000).toLong(),
                positionJson?.optJSONObject("telemetry")?.optDouble("speedMps")?.takeIf { it.isFinite() && it in 0.0..150.0 },
                positionJson?.optJSONObject("telemetry")?.optDouble("bearingDeg")?.takeIf { it.isFinite() && it in 0.0..360.0 })
        })
    }
}
