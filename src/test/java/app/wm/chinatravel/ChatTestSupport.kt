package app.wm.chinatravel

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import com.github.nkzawa.socketio.client.IO
import com.squareup.picasso.Picasso
import com.github.nkzawa.socketio.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.StubServers
import stubs.servers.UserRecord
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Signed-in users, a second user's own socket and REST calls, and waiting on the main looper. */
object ChatTestSupport {

    val backend get() = StubServers.startOnce().backend()

    /** What DeviceTestApplication does not reset: the open chats, and Picasso's context. */
    fun reset() {
        MyAppSession.currentRecentFriendId = ""
        MyAppSession.currentGroupId = 0L
        try {
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build())
        } catch (e: IllegalStateException) { // set by an earlier test
        }
    }

    /** A registered, verified account with a session token. */
    fun account(name: String): Pair<UserRecord, String> {
        val u = backend.newUser(86, "139" + (10_000_000 + (Math.random() * 89_999_999).toLong()), "secret1")
        u.name = name
        u.mobileVerified = 1
        return u to backend.issueToken(u)
    }

    /** Makes the account the app's signed-in user. */
    fun signIn(name: String): Pair<UserRecord, String> {
        val acc = account(name)
        val user = User()
        user.id = acc.first.id
        user.name = name
        user.token = acc.second
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserDetails(user)
        return acc
    }

    /** A form POST (or GET with the fields as query) to the REST stand-in as the token's user; the JSON answer. */
    fun api(token: String, path: String, fields: Map<String, Any>, method: String = "POST"): JSONObject {
        val form = fields.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
        val base = backend.setting("api_base_url_v2")
        val c = URL(base + path + if (method == "GET") "?$form" else "").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (method == "POST") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(body)
    }

    /** Another signed-in user's own socket, joined to the global room, recording the events it gets. */
    class OtherClient(val user: UserRecord, vararg events: String) {
        val socket: Socket
        val got = LinkedBlockingQueue<Pair<String, JSONObject>>()

        init {
            val o = IO.Options()
            o.forceNew = true
            o.reconnection = false
            socket = IO.socket(backend.setting("socket_url"), o)
            for (e in events) socket.on(e) { args -> got.offer(e to JSONObject(args[0].toString())) }
            val joined = LinkedBlockingQueue<Any>()
            socket.on(Socket.EVENT_CONNECT) {
                socket.emit("globalUsersRoom", JSONObject().put("id", user.id).put("name", user.name), com.github.nkzawa.socketio.client.Ack { joined.offer(it.size) })
            }
            socket.connect()
            assertTrue("second user joined", joined.poll(10, TimeUnit.SECONDS) != null)
        }

        /** The next event of that name (others are skipped), within 10 s. */
        fun next(event: String): JSONObject {
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                val e = got.poll(50, TimeUnit.MILLISECONDS) ?: continue
                if (e.first == event) return e.second
            }
            throw AssertionError("no $event")
        }

        fun close() = socket.disconnect()
    }

    /** A fragment of that type anywhere under the activity. */
    inline fun <reified T : Fragment> find(activity: FragmentActivity): T {
        waitFor(T::class.java.simpleName) { all(activity.supportFragmentManager.fragments).any { it is T && it.view != null } }
        return all(activity.supportFragmentManager.fragments).filterIsInstance<T>().first()
    }

    fun all(fs: List<Fragment>): List<Fragment> = fs + fs.flatMap { all(it.childFragmentManager.fragments) }
}
