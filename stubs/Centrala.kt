/*
 * STAND-IN, nu Centrala reală. Centrala e un server care comandă alte mașini și nu se reconstruiește aici:
 * acest server simplu doar lasă codul aplicației să ruleze, în teste și la pornire, pe loopback.
 *  - WebSocket pe /ws (portul 8080 implicit): acceptă un join cu codul sesiunii, sau cu ID-ul și PIN-ul
 *    dispozitivului (și cheia ACL, când e setată); orice alt join primește {"type":"error"} și e închis.
 *    TOTP-ul doar se afișează, nu se verifică. După join și după fiecare mesaj de intrare trimite un cadru
 *    JPEG 640×360 desenat cu java.awt: fundal albastru și un semn la ultima poziție primită
 *    (galben, roșu pentru clic-dreapta).
 *  - UDP pe SuportDiscovery.PORT: răspunde la descoperire cu ws, http, name, sessions și hosts.
 */
package ro.dranetro.suport

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class Centrala(
    private val code: String,
    private val deviceId: String,
    private val pin: String,
    private val aclKey: String = "",
    private val host: String = "127.0.0.1",          // adresa dată la descoperire: loopback, ca nimic să nu iasă din mașină
    port: Int = 8080,
) : WebSocketServer(InetSocketAddress(host, port)) {

    val ws = "ws://$host:$port/ws"
    private val name = "Centrala de test"
    private val joined = mutableSetOf<WebSocket>()
    private var mark: Triple<Float, Float, Boolean>? = null
    private val started = CountDownLatch(1)
    private val udp = DatagramSocket(InetSocketAddress(host, SuportDiscovery.PORT))

    init { System.setProperty("java.awt.headless", "true"); isReuseAddr = true }

    /** Pornește ambele servere și așteaptă până ascultă. */
    fun up(): Centrala { start(); started.await(10, TimeUnit.SECONDS); return this }

    fun down() { udp.close(); stop(1000) }

    override fun onStart() {
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (true) {
                val pkt = DatagramPacket(buf, buf.size)
                runCatching { udp.receive(pkt) }.onFailure { return@thread }
                if (!String(pkt.data, 0, pkt.length).contains(SuportDiscovery.MAGIC)) continue
                val reply = JSONObject().put("magic", SuportDiscovery.MAGIC).put("ws", ws).put("http", "http://$host:$port/")
                    .put("name", name).put("sessions", synchronized(joined) { joined.size }).put("hosts", JSONArray().put(host))
                    .toString().replace("\\/", "/").toByteArray()   // org.json scrie „\/”; răspunsul conține MAGIC ca text
                udp.send(DatagramPacket(reply, reply.size, pkt.socketAddress))
            }
        }
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor != "/ws") conn.close(1008, "cale necunoscută")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        println("Centrala: primit $message")
        val msg = JSONObject(message)
        when (msg.optString("type")) {
            "join" -> {
                val byCode = code.isNotEmpty() && msg.optString("code") == code
                val byDevice = msg.optString("deviceId") == deviceId && msg.optString("pin") == pin &&
                    (aclKey.isEmpty() || msg.optString("aclKey") == aclKey)
                if (!byCode && !byDevice) {
                    conn.send(JSONObject().put("type", "error").put("message", "acces refuzat").toString())
                    conn.close()
                    return
                }
                synchronized(joined) { joined.add(conn) }
            }
            "move", "tap" -> mark = Triple(msg.getDouble("x").toFloat(), msg.getDouble("y").toFloat(), msg.optBoolean("right"))
            "wheel" -> {}
            else -> return
        }
        if (synchronized(joined) { conn in joined }) conn.send(frame())
    }

    private fun frame(): ByteArray {
        val img = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(30, 60, 150)
        g.fillRect(0, 0, 640, 360)
        mark?.let { (x, y, right) ->
            g.color = if (right) Color(220, 30, 30) else Color(255, 210, 0)
            g.fillOval((x * 640).toInt() - 20, (y * 360).toInt() - 20, 40, 40)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) { synchronized(joined) { joined.remove(conn) } }

    override fun onError(conn: WebSocket?, ex: Exception) { println("Centrala: eroare $ex") }
}
