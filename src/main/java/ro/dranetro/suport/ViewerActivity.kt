/*
 * Shows a remote screen by joining a server over a WebSocket whose URL comes from the "server"
 * extra. Once the socket opens, it sends a join message built from the launching intent's extras.
 * Binary messages are JPEG frames handed straight to the screen view from the socket thread. A
 * text message of type error sets a sticky error in the status line. ScreenView callbacks become
 * move, tap and wheel JSON messages, sent only while the socket is open, and the socket is closed
 * when the activity is destroyed.
 */
package ro.dranetro.suport

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.URI
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

/**
 * Ecranul gazdei: se alătură Centralei prin WebSocket, afișează cadrele JPEG în [ScreenView]
 * și trimite înapoi atingerile, mișcările și roata.
 */
class ViewerActivity : AppCompatActivity(), ScreenView.Listener {

    private lateinit var screen: ScreenView
    private lateinit var tvStatus: TextView
    private var ws: WebSocketClient? = null
    /**
     * Written only by fail, and read by onClose so that a close following an error does not
     * overwrite the error text.
     */
    private var error: String? = null             // eroarea rămâne afișată și după închidere

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer)
        screen = findViewById(R.id.screen)
        tvStatus = findViewById(R.id.tvStatus)
        screen.listener = this

        val join = JSONObject().put("type", "join")
        // A missing extra becomes an empty string, so the join always carries all six keys; a
        // session join, for example, sends empty pin, deviceId and totp.
        for (key in listOf("code", "pin", "deviceId", "aclKey", "totp", "name")) join.put(key, intent.getStringExtra(key) ?: "")
        tvStatus.text = "conectare…"
        ws = object : WebSocketClient(URI(wsUrl(intent.getStringExtra("server") ?: ""))) {
            override fun onOpen(handshake: ServerHandshake) {
                // Clearing the status to empty is how the tests detect that the handshake
                // succeeded.
                runOnUiThread { tvStatus.text = "" }
                // Inside the anonymous client, this resolves to WebSocketClient.send(String), not
                // the activity's private send, so the join bypasses the isOpen check.
                send(join.toString())
            }
            override fun onMessage(bytes: ByteBuffer) {
                // Copies the buffer's remaining bytes into a fresh array so the frame does not
                // depend on the socket's buffer after this call returns.
                val jpeg = ByteArray(bytes.remaining()).also { bytes.get(it) }
                screen.setFrame(jpeg)
            }
            override fun onMessage(message: String) {
                val obj = JSONObject(message)
                // Any other message type is ignored.
                if (obj.optString("type") == "error") fail(obj.optString("message"))
            }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                // After a refused join the server sends an error and then closes, so the status
                // keeps the error text instead of the disconnected text.
                runOnUiThread { if (error == null) tvStatus.text = "deconectat" }
            }
            // A refused connection yields the exception's own message, such as "Connection
            // refused", which the tests show verbatim.
            override fun onError(ex: Exception) { fail(ex.message ?: ex.toString()) }
        }.also { it.connect() }
    }

    /**
     * Both the field and the view are updated on the main thread, so they stay in posting order
     * relative to the onClose runnable.
     */
    private fun fail(message: String) = runOnUiThread { error = message; tvStatus.text = message }

    /** O adresă cu schemă (URL-ul ws:// găsit) rămâne cum e; `host` sau `host:port` devine ws://host:port/ws. */
    private fun wsUrl(server: String): String = when {
        "://" in server -> server
        ":" in server -> "ws://$server/ws"
        else -> "ws://$server:8080/ws"
    }

    override fun onMove(nx: Float, ny: Float) = send(JSONObject().put("type", "move").put("x", nx).put("y", ny))

    override fun onTap(nx: Float, ny: Float, right: Boolean) =
        send(JSONObject().put("type", "tap").put("x", nx).put("y", ny).put("right", right))

    override fun onWheel(dx: Float, dy: Float) = send(JSONObject().put("type", "wheel").put("dx", dx).put("dy", dy))

    private fun send(msg: JSONObject) {
        // Input before the socket opens, or after it closes, is dropped without queuing.
        ws?.takeIf { it.isOpen }?.send(msg.toString())
    }

    override fun onDestroy() {
        // Closes the socket before the activity tears down, so no further frames are pushed into a
        // destroyed view.
        ws?.close()
        super.onDestroy()
    }
}
