package com.briveren.autodialer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = ServerApi.prefs(app)

    /** The scripted server: answers each request with [answer], keeps the request bodies. */
    private val bodies = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var answer: (JSONObject) -> JSONObject = { ok() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().decodeToString())
            bodies.add(req)
            val out = answer(req).toString().toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
        System.setProperty("sync.url", "http://127.0.0.1:${address.port}/dialer-api/sync.php")
    }

    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty("sync.url")
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun error(e: String) = JSONObject().put("ok", false).put("error", e)
    private fun actions() = bodies.map { it.getString("action") }
    private fun sent(action: String) = bodies.last { it.getString("action") == action }

    private fun loggedIn() {
        prefs.edit().putString("owner_mobile", MOBILE).putString("sync_code", CODE).commit()
    }

    private fun start(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Idles the main looper until [done], while replies come back from other threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The numbers dialled since the last look. */
    private fun dialled(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }
        .filter { it.action == Intent.ACTION_CALL }.map { it.dataString }.toList()

    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))

    /** A poll reply that hands the phone the list "Leads": 555, 666. */
    private fun listReply() =
        ok().put("list_ver", 3).put("cmd_seq", 0).put("list_name", "Leads").put("list", JSONArray(listOf("555", "666")))

    @Test
    fun startShowsTodaysFigures() {
        CallDb(app).insert("555", "Connected", System.currentTimeMillis(), 12)
        val a = start()
        assertEquals("Today: 1 calls, 1 answered, 0 ringing, 0 not connected", a.counts.text)
        assertEquals(1, a.calls.adapter.count)
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).lastRequestedPermission.requestedPermissions[1])
    }

    @Test
    fun loginIsSavedAndStartsSyncOrSaysWhyItWasRefused() {
        answer = { if (it.getString("action") == "owner_login" && it.getString("code") != CODE) error("wrong mobile or code") else ok() }
        val a = start()
        a.mobile.setText(MOBILE)
        a.code.setText("wrongcode")
        a.login.performClick()
        until { a.status.text == "wrong mobile or code" }
        assertEquals("", ServerApi.code(a))
        a.code.setText(CODE)
        a.login.performClick()
        until { "phone_poll" in actions() }
        assertEquals(listOf(MOBILE, CODE), listOf(ServerApi.mobile(a), ServerApi.code(a)))
        assertEquals(CODE, sent("phone_poll").getString("code"))
    }

    @Test
    fun syncTakesTheListAndFreshCommandsOnly() {
        loggedIn()
        val cmd = JSONObject().put("action", "dial").put("opts", JSONObject().put("n", "777")).put("age", 5)
        answer = { listReply().put("cmd_seq", 7).put("cmd", cmd) }
        val a = start()
        until { a.listInfo.text == "Leads: 2 numbers" }
        assertEquals(3L, prefs.getLong("sync_list_ver", -1))
        assertEquals(7L, prefs.getLong("sync_cmd_seq", -1))
        assertEquals(listOf("tel:777"), dialled(a))
        answer = { ok().put("list_ver", 3).put("cmd_seq", 8).put("cmd", cmd.put("age", 301)) }
        nextPoll()
        until { prefs.getLong("sync_cmd_seq", -1) == 8L }
        assertEquals(listOf<String>(), dialled(a))
        assertEquals(7L, bodies.last().getLong("cmd_seq"))
    }

    @Test
    fun syncLogsInAgainOnceThenStopsWhenRefused() {
        loggedIn()
        var session = false
        var refuse = false
        answer = {
            when {
                it.getString("action") != "owner_login" -> if (session) ok() else error("login_required")
                refuse -> error("wrong mobile or code")
                else -> ok().also { session = true }
            }
        }
        val a = start()
        until { a.status.text == "PC Sync connected" }
        assertEquals(listOf("phone_poll", "owner_login", "phone_poll"), actions())
        session = false
        refuse = true
        nextPoll()
        until { a.status.text.contains("log in again") }
        val sentSoFar = bodies.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(200)
        assertEquals(sentSoFar, bodies.size)
    }

    @Test
    fun syncWithoutServerSaysNoInternet() {
        loggedIn()
        server.stop(0)
        val a = start()
        until { a.status.text == "PC Sync: no internet" }
    }

    @Test
    fun dialRecordsOutcomesWithTalkTimeAndFiguresFilter() {
        loggedIn()
        answer = { if (it.getLong("list_ver") == 3L) ok().put("list_ver", 3) else listReply() }
        val a = start()
        until { a.listInfo.text == "Leads: 2 numbers" }
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        a.call.performClick()
        assertEquals(listOf("tel:555"), dialled(a))
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(42))
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        a.outcomes[CallDb.STATUSES.indexOf("Connected")].performClick()
        a.call.performClick()
        a.outcomes[CallDb.STATUSES.indexOf("Not Connected")].performClick()
        until { sent("phone_poll").getJSONObject("state").optJSONObject("last")?.getString("n") == "666" }
        a.call.performClick()
        assertEquals("The list is used up", a.status.text)
        assertEquals(listOf("666" to 0, "555" to 42), a.db.query(0, Long.MAX_VALUE).map { it.number to it.durSec })
        assertEquals("Today: 2 calls, 1 answered, 0 ringing, 1 not connected", a.counts.text)
        a.filter.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, a.calls.adapter.count)
    }

    @Test
    fun dispositionIsSavedAndSentUnlessTheCallbackTimeIsUnreadable() {
        val ts = System.currentTimeMillis() / 1000 * 1000 + 750
        CallDb(app).insert("555", "Connected", ts, 20)
        val a = start()
        a.calls.performItemClick(null, 0, 0)
        a.disp.setSelection(CallDb.DISPS.indexOf("Call Back"))
        a.note.setText("after lunch")
        a.callback.setText("tomorrow")
        a.save.performClick()
        assertEquals("", a.db.query(0, Long.MAX_VALUE).single().disp)
        a.callback.setText("17-Dec-2026 10:00:00")
        a.save.performClick()
        until { a.status.text == "Disposition saved and sent" }
        val cb = ServerApi.parseTime("17-Dec-2026 10:00:00")!!
        val r = a.db.query(0, Long.MAX_VALUE).single()
        assertEquals(listOf("Call Back", "after lunch", cb), listOf(r.disp, r.note, r.cbAt))
        val d = sent("phone_disposition")
        assertEquals(listOf("555", ServerApi.timeText(ts), "Call Back", "after lunch", cb),
            listOf(d.getString("n"), d.getString("t"), d.getString("disp"), d.getString("note"), d.getLong("cb")))
    }

    @Test
    fun pullAppliesServerFeedbackToTheSameSecond() {
        val ts = System.currentTimeMillis() / 1000 * 1000 + 400
        CallDb(app).insert("555", "Connected", ts, 0)
        answer = {
            if (it.getString("action") != "phone_calls") ok() else ok().put("calls", JSONArray(listOf(
                JSONObject().put("n", "555").put("t", ServerApi.timeText(ts)).put("d", 33).put("disp", "Interested"),
                JSONObject().put("n", "555").put("t", "yesterday").put("d", 9).put("disp", "Busy"),
            )))
        }
        val a = start()
        a.pull.performClick()
        until { a.status.text == "1 calls updated" }
        val r = a.db.query(0, Long.MAX_VALUE).single()
        assertEquals("Interested" to 33, r.disp to r.durSec)
    }

    @Test
    fun uploadedSheetBecomesTheListAndReachesTheServer() {
        val a = start()
        val uri = Uri.parse("content://docs/leads.csv")
        shadowOf(a.contentResolver).registerInputStream(uri,
            ByteArrayInputStream("number,name,city\n555,Asha,Pune\n,Nobody,\n666,Ravi\n".toByteArray()))
        a.upload.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "text/*", pick.action to pick.type)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("leads.csv: 2 numbers", a.listInfo.text)
        until { a.status.text == "Sheet uploaded: 2 numbers" }
        val up = sent("phone_upload")
        assertEquals("leads.csv", up.getString("name"))
        assertEquals("""["555","666"]""", up.getJSONArray("numbers").toString())
        assertEquals("""{"555":{"name":"Asha","city":"Pune"},"666":{"name":"Ravi","city":""}}""",
            up.getJSONObject("contacts").toString())
    }

    companion object {
        const val MOBILE = "9876543210"
        const val CODE = "secret123"
    }
}
