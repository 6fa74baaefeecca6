package com.briveren.autodialer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * HTTP client for the dialer sync server.
 */
object ServerApi {
    const val SYNC_URL = "https://sync-server.example/dialer-api/sync.php"
    const val MIN_CODE = 8

    // Time format for call timestamps sent to and read from the server.
    private fun fmt() =
        SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US)

    /**
     * A new SimpleDateFormat is built on every call because instances are not thread-safe. The
     * pattern has whole seconds only, so a round trip drops milliseconds, e.g. 12:00:00.750 comes
     * back as 12:00:00.000.
     */
    fun timeText(ts: Long): String = fmt().format(Date(ts))

    /**
     * Text that does not parse gives null instead of throwing; pullCalls skips such rows.
     */
    fun parseTime(t: String): Long? =
        try { fmt().parse(t)?.time } catch (e: Exception) { null }

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("dialer", Context.MODE_PRIVATE)

    fun mobile(ctx: Context) = prefs(ctx).getString("owner_mobile", "") ?: ""
    fun code(ctx: Context) = prefs(ctx).getString("sync_code", "") ?: ""
    /**
     * Both parts are needed: the mobile must be exactly 10 characters and the code at least
     * MIN_CODE.
     */
    fun isLoggedIn(ctx: Context) =
        mobile(ctx).length == 10 && code(ctx).length >= MIN_CODE

    /** POST JSON, return parsed response (null on transport failure) */
    fun post(body: JSONObject): JSONObject? {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(System.getProperty("sync.url") ?: SYNC_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 25000
                doOutput = true
                setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8"
                )
            }
            c.outputStream.use {
                it.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            // A non-2xx reply is read from errorStream so the server's JSON error body still
            // reaches the caller. If that stream is null, the reader throws and post returns null.
            val stream = if (c.responseCode in 200..299) c.inputStream
                         else c.errorStream
            val txt = BufferedReader(
                InputStreamReader(stream, Charsets.UTF_8)
            ).use { it.readText() }
            // A body that is not JSON object text throws here, so it also becomes null, the same
            // as a transport failure.
            JSONObject(txt)
        } catch (e: Exception) {
            null
        } finally {
            c?.disconnect()
        }
    }

    fun login(mobile: String, code: String): JSONObject? =
        post(JSONObject().put("action", "owner_login")
            .put("mobile", mobile).put("code", code))

    /** every authed request carries the action plus the saved code and mobile */
    fun authed(ctx: Context, action: String): JSONObject = JSONObject()
        .put("action", action)
        .put("code", code(ctx)).put("mobile", mobile(ctx))

    /** push one sheet (numbers + contacts) to the server. returns the
     *  server's response, or null on transport failure */
    fun uploadSheet(
        ctx: Context, name: String,
        numbers: List<String>, contacts: Map<String, Map<String, String>>
    ): JSONObject? {
        val cm = JSONObject()
        for ((n, m) in contacts) {
            val o = JSONObject(); for ((k, v) in m) o.put(k, v); cm.put(n, o)
        }
        return post(
            authed(ctx, "phone_upload").put("name", name)
                .put("numbers", JSONArray(numbers)).put("contacts", cm)
        )
    }

    /** pull up to 800 calls from the server and apply them to the local
     *  db. returns how many calls changed the db. */
    fun pullCalls(ctx: Context, db: CallDb): Int {
        val res = post(authed(ctx, "phone_calls").put("limit", 800))
            ?: return 0
        // A rejected response returns 0, the same as a pull that changed nothing.
        if (!res.optBoolean("ok")) return 0
        val arr = res.optJSONArray("calls") ?: return 0
        var applied = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ts = parseTime(o.optString("t")) ?: continue
            // An explicit JSON null and a missing "d" both become -1.
            val d = if (o.isNull("d")) -1 else o.optInt("d", -1)
            val changed = db.applyServer(
                o.optString("n"), ts, o.optString("disp"),
                o.optString("note"), o.optLong("cb_at", 0L), d
            )
            if (changed) applied++
        }
        return applied
    }

    /** push one outcome to the server. returns true on confirmed ok */
    fun pushDisposition(
        ctx: Context, number: String, ts: Long,
        disp: String, note: String, cbAt: Long
    ): Boolean {
        val res = post(
            authed(ctx, "phone_disposition")
                .put("n", number).put("t", timeText(ts))
                .put("disp", disp).put("note", note)
                .put("cb", cbAt)
        ) ?: return false
        return res.optBoolean("ok")
    }
}
