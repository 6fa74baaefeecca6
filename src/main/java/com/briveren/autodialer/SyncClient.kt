/*
 * Polls the sync server from the main looper: each tick builds a phone_poll body from saved prefs
 * and the callbacks, sends it with ServerApi.post on a new thread, then handles the reply back on
 * the main thread. The list version and command sequence stored in prefs are sent with every poll
 * and replaced from every ok reply. A generation counter discards replies that arrive after a
 * cancel, and the inFlight and again flags fold extra poll requests into the request already
 * running. A login_required reply leads to one re-login and one retry, and an auth failure ends
 * polling through onAuthFailed.
 */
package com.briveren.autodialer

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class SyncClient(
    private val prefs: SharedPreferences,
    private val stateProvider: () -> JSONObject,
    private val phoneEmpty: () -> Boolean,
    private val onList: (List<String>, String) -> Unit,
    private val onCommand: (String, JSONObject) -> Unit,
    private val onStatus: (Boolean, String) -> Unit,
    private val onAuthFailed: () -> Unit
) {
    companion object {
        private const val POLL_MS = 2500L
        private const val RETRY_MS = 10000L
        private const val MAX_CMD_AGE_SEC = 300L
    }

    private val main = Handler(Looper.getMainLooper())
    var active = false
        private set
    private var inFlight = false
    private var again = false
    private var relogging = false
    // bumped on cancel so replies from an earlier poll are ignored
    private var gen = 0

    fun start() {
        cancel()
        val code = prefs.getString("sync_code", "") ?: ""
        if (code.length < ServerApi.MIN_CODE) return
        // When the code differs from the one the cursors were saved under, both cursors are reset
        // to -1. The next poll then does not send positions that belong to the earlier code.
        if (prefs.getString("sync_code_used", "") != code) {
            prefs.edit()
                .putLong("sync_list_ver", -1L)
                .putLong("sync_cmd_seq", -1L)
                .putString("sync_code_used", code)
                .apply()
        }
        active = true
        schedule(0L)
    }

    fun stop() {
        cancel()
        onStatus(false, "Not connected")
    }

    /**
     * Stop polling without reporting a status change. The pairing code
     * and saved cursors are left untouched, so `start()` resumes from them.
     */
    fun pause() {
        cancel()
    }

    fun pollNow() {
        if (!active) return
        // While a request is running, this only sets again, so that request's reply schedules the
        // next tick with no delay instead of a second request starting.
        if (inFlight) {
            again = true
            return
        }
        // Pending ticks are cleared first so an already queued tick does not follow the immediate
        // one.
        main.removeCallbacksAndMessages(null)
        schedule(0L)
    }

    /**
     * Clearing inFlight here means a thread from before the cancel may still reply, so tick relies
     * on gen, not inFlight, to drop that reply.
     */
    private fun cancel() {
        active = false
        gen++
        inFlight = false
        again = false
        main.removeCallbacksAndMessages(null)
    }

    private fun schedule(delay: Long) {
        if (!active) return
        main.postDelayed({ tick() }, delay)
    }

    private fun tick() {
        if (!active) return
        if (inFlight) {
            schedule(POLL_MS)
            return
        }
        val myGen = gen
        // If building the body throws, for example inside stateProvider, nothing is sent and the
        // tick retries after RETRY_MS.
        val body = try {
            JSONObject()
                .put("action", "phone_poll")
                .put("code", prefs.getString("sync_code", ""))
                .put("list_ver", prefs.getLong("sync_list_ver", -1L))
                .put("cmd_seq", prefs.getLong("sync_cmd_seq", -1L))
                .put("phone_empty", phoneEmpty())
                .put("state", stateProvider())
        } catch (e: Exception) {
            schedule(RETRY_MS)
            return
        }
        inFlight = true
        Thread {
            var res = ServerApi.post(body)
            if (res != null && !res.optBoolean("ok") &&
                res.optString("error") == "login_required" && !relogging
            ) {
                relogging = true
                val l = ServerApi.login(
                    prefs.getString("owner_mobile", "") ?: "",
                    prefs.getString("sync_code", "") ?: ""
                )
                relogging = false
                // A non-ok login becomes auth_failed. A null login, meaning a transport failure,
                // keeps the original login_required reply, which handle treats as an ordinary
                // error with a retry delay.
                if (l != null && l.optBoolean("ok")) {
                    res = ServerApi.post(body)
                } else if (l != null) {
                    res = JSONObject().put("ok", false).put("error", "auth_failed")
                }
            }
            val r = res
            main.post {
                // A stale reply leaves inFlight alone, because cancel already reset it for the new
                // generation.
                if (myGen != gen || !active) {
                    return@post
                }
                inFlight = false
                when {
                    r != null && !r.optBoolean("ok") &&
                        r.optString("error") == "auth_failed" -> {
                        cancel()
                        onAuthFailed()
                    }

                    else -> {
                        val ok = handle(r)
                        // If pollNow ran during the request, the next tick comes at 0 ms.
                        // Otherwise it comes after 2500 ms when the reply was ok, or after 10000
                        // ms for a null or non-ok reply.
                        val nxt = if (again) {
                            again = false
                            0L
                        } else if (ok) {
                            POLL_MS
                        } else {
                            RETRY_MS
                        }
                        schedule(nxt)
                    }
                }
            }
        }.start()
    }

    private fun handle(res: JSONObject?): Boolean {
        if (res == null) {
            onStatus(false, "PC Sync: no internet")
            return false
        }
        if (!res.optBoolean("ok")) {
            onStatus(false, "PC Sync: " + res.optString("error", "server error"))
            return false
        }
        onStatus(true, "PC Sync connected")
        if (res.has("list")) {
            val arr = res.optJSONArray("list")
            val nums = ArrayList<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val n = arr.optString(i, "").trim()
                    if (n.isNotEmpty()) nums.add(n)
                }
            }
            // An absent or empty list is not passed to onList, and list_ver is saved anyway.
            if (nums.isNotEmpty()) {
                onList(nums, res.optString("list_name", ""))
            }
        }
        prefs.edit().putLong("sync_list_ver", res.optLong("list_ver", -1L)).apply()
        res.optJSONObject("cmd")?.let { c ->
            if (c.optLong("age", 0L) <= MAX_CMD_AGE_SEC) {
                onCommand(c.optString("action", ""), c.optJSONObject("opts") ?: JSONObject())
            }
        }
        // The command cursor is saved after the command has been handed on.
        prefs.edit().putLong("sync_cmd_seq", res.optLong("cmd_seq", -1L)).apply()
        return true
    }
}
