/*
 * Robolectric tests of MainActivity's connect form and its server discovery, plus two helpers that
 * ViewerActivityTest also uses. Each test launches the activity, types into fields by id and
 * clicks buttons. It then checks the status text, the SharedPreferences file "suport", and the
 * extras of the ViewerActivity intent the click started. Discovery tests start the test Centrala,
 * which answers UDP probes and WebSocket joins, and shut it down in finally so the ports are free
 * for later tests.
 */
package ro.dranetro.suport

import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds, for work that finishes on another thread. */
fun waitFor(done: () -> Boolean) {
    // Ten-second deadline, checked before every poll.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Throws IllegalStateException with "timed out" instead of hanging the test run.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Robolectric's main looper does not run posted work on its own, so runOnUiThread calls
        // from socket or discovery threads only take effect when it is idled here.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Types each text into the field with its id. */
fun MainActivity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The same preferences file the tests seed before launching and read back after a click.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("suport", Context.MODE_PRIVATE)

    /**
     * setup() drives the activity through create, start and resume, so its views exist and its
     * saved fields are already restored.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The seven extras of the ViewerActivity that the last click opened, or null when it opened nothing. */
    private fun MainActivity.openedViewer(): List<String?>? = shadowOf(this).nextStartedActivity?.let { started ->
        assertEquals(ViewerActivity::class.java.name, started.component?.className)
        // Each call pops the next started intent, so the list order fixes which extra maps to
        // which position in the assertions.
        listOf("server", "code", "pin", "deviceId", "aclKey", "totp", "name").map { started.getStringExtra(it) }
    }

    @Test
    fun launchRestoresSavedFieldsOrLeavesThemEmpty() {
        // Robolectric gives each test a fresh application, so with nothing stored all three fields
        // start empty.
        launch().apply { assertEquals(listOf("", "", ""), listOf(text(R.id.etServer), text(R.id.etName), text(R.id.etDevice))) }
        // commit() writes synchronously, so the next launch reads these values.
        prefs.edit().putString("server", "10.1.1.5").putString("name", "Ana").putString("lastDevice", "PC42").commit()
        launch().apply { assertEquals(listOf("10.1.1.5", "Ana", "PC42"), listOf(text(R.id.etServer), text(R.id.etName), text(R.id.etDevice))) }
    }

    @Test
    fun connectToSession() {
        val activity = launch()
        activity.type(R.id.etCode to "abcd")
        activity.click(R.id.btnConnect)
        // A missing server is reported before the code is checked, even though a code was typed.
        assertEquals("introdu adresa serverului sau apasă „Găsește serverul”", activity.text(R.id.tvStatus))
        activity.type(R.id.etServer to "127.0.0.1:8080", R.id.etCode to " ab ")
        activity.click(R.id.btnConnect)
        // " ab " is only two characters after trimming, so it is rejected and no viewer is started
        // by either click.
        assertEquals("cod invalid — cere codul de la gazdă", activity.text(R.id.tvStatus))
        assertNull(activity.openedViewer())

        activity.type(R.id.etCode to " abcd ", R.id.etName to " Ana ", R.id.etAclKey to "k1", R.id.etTotp to "123456")
        activity.click(R.id.btnConnect)
        // The code is trimmed and upper-cased, " abcd " becomes "ABCD", and the name is trimmed.
        // The device fields stay empty, and the typed TOTP is not passed on a session join.
        assertEquals(listOf("127.0.0.1:8080", "ABCD", "", "", "k1", "", "Ana"), activity.openedViewer())
        // Only a successful connect saves the server and the name.
        assertEquals(listOf("127.0.0.1:8080", "Ana"), listOf(prefs.getString("server", null), prefs.getString("name", null)))
    }

    @Test
    fun connectToDevice() {
        prefs.edit().putString("lastDevice", "PC42").commit()
        val activity = launch()
        activity.type(R.id.etServer to "127.0.0.1", R.id.etDevice to "ab1")
        activity.click(R.id.btnConnectDevice)
        // "ab1" is rejected as a device code, and the previously saved lastDevice stays unchanged.
        assertEquals("cod de dispozitiv invalid", activity.text(R.id.tvStatus))
        assertEquals("PC42", prefs.getString("lastDevice", null))
        assertNull(activity.openedViewer())

        activity.type(R.id.etDevice to " dev1 ", R.id.etPin to " 1234 ", R.id.etAclKey to "k1", R.id.etTotp to "654321", R.id.etName to "Ana")
        activity.click(R.id.btnConnectDevice)
        // On a device join the id is trimmed and upper-cased, the PIN is trimmed and the TOTP is
        // passed on, while the session code is sent empty.
        assertEquals(listOf("127.0.0.1", "", "1234", "DEV1", "k1", "654321", "Ana"), activity.openedViewer())
        assertEquals("DEV1", prefs.getString("lastDevice", null))
    }

    @Test
    fun discoveryFindsTheCentralaOrSaysNoneAnswered() {
        val activity = launch()
        activity.click(R.id.btnDiscover)
        // Waits until the searching text is replaced, which happens only after the probe finishes.
        waitFor { activity.text(R.id.tvStatus) != "caut servere…" }
        assertEquals("niciun server găsit — verifică rețeaua", activity.text(R.id.tvStatus))

        val centrala = Centrala(code = "ABCD", deviceId = "DEV1", pin = "1234").up()
        try {
            activity.click(R.id.btnDiscover)
            waitFor { activity.text(R.id.tvStatus) != "caut servere…" }
            // The status reports the responder's name and its session count, which is 0 because
            // nothing has joined yet.
            assertEquals("server găsit: Centrala de test (0 sesiuni)", activity.text(R.id.tvStatus))
            // The discovered ws URL fills the server field as it is and is saved.
            assertEquals(centrala.ws, activity.text(R.id.etServer))
            assertEquals(centrala.ws, prefs.getString("server", null))

            // The viewer joins the found URL as it is.
            activity.type(R.id.etCode to "ABCD")
            activity.click(R.id.btnConnect)
            val viewer = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val status = viewer.findViewById<TextView>(R.id.tvStatus)
            waitFor { status.text.toString() != "conectare…" }
            // An empty status means onOpen ran, so the join reached the server through the full
            // URL.
            assertEquals("", status.text.toString())
        } finally {
            centrala.down()
        }
    }

    @Test
    fun candidatesPutPreferredFirstThenHostsThenLoopbackWithoutRepeats() {
        val r = SuportDiscovery.Result(
            ws = "ws://192.168.5.10:8080/ws", http = "", name = "C", sessions = 0,
            candidates = listOf("ws://10.9.0.3:8080/ws", "ws://192.168.5.10:8080/ws"),
        )
        // Expected order: the preferred ws URL first, then the other candidate, with the duplicate
        // of the preferred URL dropped, and the loopback URL appended last.
        assertEquals(
            listOf("ws://192.168.5.10:8080/ws", "ws://10.9.0.3:8080/ws", "ws://127.0.0.1:8080/ws"),
            SuportDiscovery.candidatesOf(r),
        )
    }
}
