/*
 * Lets the user open ViewerActivity in one of two ways: by a session code, or by a device ID with
 * a PIN, ACL key and TOTP. Input is checked first, then the server, name and last device are saved
 * to private SharedPreferences and passed on as Intent extras. Server discovery runs
 * asynchronously and fills in the server field. All view fields are bound in onCreate, so the
 * other methods can only run after it.
 */
package ro.dranetro.suport

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Ecranul principal: conectare la o sesiune prin cod de acces
 * sau la un dispozitiv prin ID-ul lui.
 * Serverul + numele se salvează (ca să nu le retastezi).
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds three keys, "server", "name" and "lastDevice", which onCreate reads back into the
     * fields.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var etServer: EditText
    private lateinit var etCode: EditText
    private lateinit var etName: EditText
    private lateinit var etDevice: EditText
    private lateinit var etPin: EditText
    private lateinit var etAclKey: EditText
    private lateinit var etTotp: EditText
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("suport", Context.MODE_PRIVATE)
        etServer = findViewById(R.id.etServer)
        etCode = findViewById(R.id.etCode)
        etName = findViewById(R.id.etName)
        etDevice = findViewById(R.id.etDevice)
        etPin = findViewById(R.id.etPin)
        etAclKey = findViewById(R.id.etAclKey)
        etTotp = findViewById(R.id.etTotp)
        tvStatus = findViewById(R.id.tvStatus)

        // The empty-string default leaves the fields blank on first launch.
        etServer.setText(prefs.getString("server", ""))
        etName.setText(prefs.getString("name", ""))
        etDevice.setText(prefs.getString("lastDevice", ""))

        findViewById<Button>(R.id.btnDiscover).setOnClickListener { discover() }
        findViewById<Button>(R.id.btnConnect).setOnClickListener { connectSession() }
        findViewById<Button>(R.id.btnConnectDevice).setOnClickListener { connectDevice() }
    }

    /** Caută serverele disponibile și completează adresa primului găsit. */
    private fun discover() {
        tvStatus.text = "caut servere…"
        // Discovery runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val found = SuportDiscovery.discover(this@MainActivity)
            if (found.isEmpty()) {
                tvStatus.text = "niciun server găsit — verifică rețeaua"
                return@launch
            }
            // Only the first server found and its first candidate address are used; that address
            // is also saved as "server" straight away.
            val top = found.first()
            val ip = SuportDiscovery.candidatesOf(top).first()
            etServer.setText(ip)
            tvStatus.text = "server găsit: ${top.name} (${top.sessions} sesiuni)"
            prefs.edit().putString("server", ip).apply()
        }
    }

    private fun connectSession() {
        val server = etServer.text.toString().trim()
        // The code is upper-cased, so letter case does not matter; for example " ab1 " becomes
        // "AB1", which is rejected because it has fewer than 4 characters.
        val code = etCode.text.toString().trim().uppercase()
        if (server.isEmpty()) { tvStatus.text = "introdu adresa serverului sau apasă „Găsește serverul”"; return }
        if (code.length < 4) { tvStatus.text = "cod invalid — cere codul de la gazdă"; return }
        save(server)
        // Session mode sends an empty PIN and device ID, and totp keeps its empty default.
        openViewer(server = server, code = code, pin = "", deviceId = "", aclKey = etAclKey.text.toString().trim())
    }

    private fun connectDevice() {
        val server = etServer.text.toString().trim()
        val deviceId = etDevice.text.toString().trim().uppercase()
        val pin = etPin.text.toString().trim()
        if (server.isEmpty()) { tvStatus.text = "introdu adresa serverului sau apasă „Găsește serverul”"; return }
        if (deviceId.length < 4) { tvStatus.text = "cod de dispozitiv invalid"; return }
        // The device ID is saved as "lastDevice" only after both checks pass.
        save(server); prefs.edit().putString("lastDevice", deviceId).apply()
        openViewer(server = server, code = "", pin = pin, deviceId = deviceId, aclKey = etAclKey.text.toString().trim(), totp = etTotp.text.toString().trim())
    }

    private fun save(server: String) {
        prefs.edit().putString("server", server).putString("name", etName.text.toString().trim()).apply()
    }

    /**
     * Every extra is always set, and empty strings mark fields the chosen mode does not use; the
     * name is read from its field at call time.
     */
    private fun openViewer(server: String, code: String, pin: String, deviceId: String, aclKey: String = "", totp: String = "") {
        val i = Intent(this, ViewerActivity::class.java)
            .putExtra("server", server)
            .putExtra("code", code)
            .putExtra("pin", pin)
            .putExtra("deviceId", deviceId)
            .putExtra("aclKey", aclKey)
            .putExtra("totp", totp)
            .putExtra("name", etName.text.toString().trim())
        startActivity(i)
    }
}
