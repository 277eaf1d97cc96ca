package ro.dranetro.suport

import android.content.Context
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Descoperire automată a Centralei pe LAN.
 *
 * Trimite un datagram UDP cu [MAGIC] către broadcast-ul local, pe portul [PORT]. Centrala
 * răspunde cu un JSON care conține URL-ul WebSocket și numele centralei.
 */
object SuportDiscovery {

    private const val TAG = "SuportDisc"
    const val MAGIC = "SUPORT-DISCOVER/1"
    const val PORT = 8090
    const val TIMEOUT_MS = 1200

    data class Result(
        val ws: String,         // ws://host:port/ws — URL preferat al Centralei
        val http: String,       // http://… pentru browser
        val name: String,       // numele centralei
        val sessions: Int,       // nr. sesiuni active la raport
        val candidates: List<String> = emptyList() // URL-uri ws:// alternative, câte unul pentru fiecare host raportat
    )

    /** Lista candidaților de conectare pentru o descoperire: URL-ul preferat
     *  + restul prin care Centrala e alternativ accesibilă + fallback-uri
     *  pentru emulator/adb forward. Fiecare e un string ws:// candidat. */
    fun candidatesOf(r: Result): List<String> {
        val out = mutableListOf<String>()
        out.add(r.ws)
        out.addAll(r.candidates)
        // Pe emulatorul Android → 10.0.2.2 (host) în loc de localhost.
        if (isEmulator()) {
            out.add(r.ws.replace("://127.0.0.1", "://10.0.2.2"))
        }
        // adb forward local → ws://127.0.0.1 (ultima opțiune).
        out.add(r.ws.replace(Regex("^ws://[^/:]+"), "ws://127.0.0.1"))
        /**
         * distinct keeps the first occurrence, so the preferred URL stays first.
         */
        return out.distinct()
    }

    private fun isEmulator(): Boolean {
        return try {
            val fp = android.os.Build.FINGERPRINT ?: ""
            val model = android.os.Build.MODEL ?: ""
            fp.startsWith("generic") ||
                model.contains("sdk", ignoreCase = true) ||
                model.contains("Emulator", ignoreCase = true) ||
                model.contains("Android SDK built for", ignoreCase = true)
        } catch (_: Exception) { false }
    }

    /** Scanează rețeaua ~2.5 s și returnează centralele găsite (poate fi gol). */
    suspend fun discover(context: Context): List<Result> = withContext(Dispatchers.IO) {
        val results = mutableListOf<Result>()
        try {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                sock.soTimeout = TIMEOUT_MS
                val payload = MAGIC.toByteArray()
                // Trimite spre mai multe target-uri: broadcast global, loopback (emulator
                // SLIRP-loopback), 10.0.2.2 (host din emulator) + fiecare adresă IPv4
                // locală. Centrala (pe telefon real) prinde broadcast-ul; pe
                // emulator, 10.0.2.2 ajunge la host.
                val targets = linkedSetOf<InetAddress>()
                for (name in listOf("255.255.255.255", "127.0.0.1", "10.0.2.2")) {
                    runCatching { InetAddress.getByName(name) }.getOrNull()?.let(targets::add)
                }
                for (ip in localIPv4()) {
                    runCatching { InetAddress.getByName(ip) }.getOrNull()?.let(targets::add)
                }
                for (t in targets) {
                    // A failed send is only logged, so the remaining targets are still tried.
                    runCatching { sock.send(DatagramPacket(payload, payload.size, t, PORT)) }
                        .onFailure { Log.w(TAG, "trimitere catre $t: ${it.message}") }
                }
                Log.i(TAG, "am trimis spre $targets")
                // Citește răspunsuri timp de ~2.4 s.
                val buf = ByteArray(2048)
                // The deadline is checked only before each receive, so one started just before it
                // can still block for up to TIMEOUT_MS more.
                val deadline = System.currentTimeMillis() + 2400
                while (System.currentTimeMillis() < deadline) {
                    val pkt = DatagramPacket(buf, buf.size)
                    // Each receive times out after TIMEOUT_MS and throws, which counts as a miss;
                    // the loop then waits again until the deadline, so silence costs two or so
                    // receive attempts.
                    val got = runCatching { sock.receive(pkt) }.isSuccess
                    if (!got) continue
                    val body = String(pkt.data, 0, pkt.length)
                    if (!body.contains(MAGIC)) continue
                    // A reply that is not valid JSON throws here, which ends the whole scan, but
                    // replies already collected are still returned.
                    val obj = JSONObject(body)
                    // JSON-ul conține "ws"=ws://192.168.5.10:8080/ws + hosts[].
                    // Păstrăm ambele: "ws" ca preferat, "hosts" pentru a prinde fallback-uri.
                    val hostsArr = obj.optJSONArray("hosts")
                    val hosts = if (hostsArr != null) {
                        (0 until hostsArr.length()).map { hostsArr.optString(it) }
                    } else emptyList()
                    // Înlocuim host-ul din URL-ul /ws cu fiecare candidat din hosts.
                    val wsUrl = obj.optString("ws")
                    val basePort = wsUrl.substringAfterLast(':', "8080").substringBefore('/')
                    val wsCandidates = hosts.map { "ws://$it:$basePort/ws" }
                    results.add(
                        Result(
                            ws = obj.optString("ws"),
                            http = obj.optString("http"),
                            name = obj.optString("name"),
                            sessions = obj.optInt("sessions"),
                            candidates = wsCandidates,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // ignoră — discovery e best-effort
        }
        Log.i(TAG, "rezultate: ${results.size} -> $results")
        // The same Centrala can answer through several targets, so replies are merged by their ws
        // URL and the first one is kept.
        results.distinctBy { it.ws }
    }

    /** Toate adresele IPv4 ne-loopback, pe interfețe active (Wi-Fi/eth). */
    private fun localIPv4(): List<String> {
        val out = mutableListOf<String>()
        try {
            val nis = NetworkInterface.getNetworkInterfaces()
            while (nis != null && nis.hasMoreElements()) {
                val ni = nis.nextElement()
                if (ni.isLoopback || !ni.isUp) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val a = addrs.nextElement()
                    if (a is Inet4Address) {
                        // Addresses without a text form are skipped.
                        out.add(a.hostAddress ?: continue)
                    }
                }
            }
        } catch (_: Exception) { /* ignoră */ }
        return out
    }
}
