/*
 * Builds the whole interface in code and switches between a sign-in screen and a main screen,
 * depending on whether Prefs holds a token. Sign-in runs the network call on a worker thread,
 * stores server, user, status and token, then rebuilds the screen and asks for permissions. The
 * main screen's switches write straight to Prefs, and its buttons hand work to Jadwal or clear the
 * token to sign out. A preference listener, active only between onStart and onStop, keeps the
 * status text current and returns to the sign-in screen once the token is gone.
 */
package id.obrelin.sync

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread

class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    /**
     * Set only while the main screen is shown, because tampil clears it first; this keeps the
     * listener and onStart from writing into a view from a discarded layout.
     */
    private var status: TextView? = null

    // Status diganti di latar belakang, layar ikut berubah begitu prefs berubah.
    private val dengar = SharedPreferences.OnSharedPreferenceChangeListener { _, kunci ->
        if (kunci == "status") runOnUiThread { status?.text = prefs.status }
        // Removing the token, whether from the sign-out button or elsewhere, rebuilds the screen,
        // which then shows the sign-in form.
        if (kunci == "token" && prefs.token == null) runOnUiThread { tampil() }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        prefs = Prefs(this)
        tampil()
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so updates reach the screen only while it is
        // visible; the status is read again at once because changes made while stopped were
        // missed.
        prefs.sp.registerOnSharedPreferenceChangeListener(dengar)
        status?.text = prefs.status
    }

    override fun onStop() {
        prefs.sp.unregisterOnSharedPreferenceChangeListener(dengar)
        super.onStop()
    }

    /**
     * Converts density-independent units to pixels and truncates the result, so with density 2.75,
     * dp(48) gives 132.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun teks(isi: String, ukuran: Float = 16f) = TextView(this).apply {
        text = isi
        textSize = ukuran
        setPadding(0, dp(8), 0, dp(8))
    }

    private fun isian(petunjuk: String, jenis: Int, awal: String = "") = EditText(this).apply {
        hint = petunjuk
        inputType = jenis
        setText(awal)
        minHeight = dp(48)
    }

    private fun tombol(label: String, aksi: (Button) -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        minHeight = dp(48)
        setOnClickListener { aksi(this) }
    }

    /**
     * Replaces the whole content view each time, so every call to tampil discards the previous
     * screen and its views.
     */
    private fun susun(vararg anak: View) {
        val kolom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            anak.forEach { addView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
        }
        setContentView(ScrollView(this).apply { addView(kolom) })
    }

    private fun tampil() {
        status = null
        // The stored token alone decides the screen, and a null token means signed out.
        if (prefs.token == null) layarMasuk() else layarUtama()
    }

    private fun layarMasuk() {
        val server = isian("Alamat server, mis. sync.contoh.example", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_URI, prefs.server)
        val user = isian("Nama akun", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, prefs.user)
        val sandi = isian("Sandi", InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // The sign-in screen reuses the status line as its error text only when that line begins
        // with "Sesi"; any other status stays hidden here.
        val galat = teks(if (prefs.status.startsWith("Sesi")) prefs.status else "")
        susun(
            teks("alcasync", 28f),
            teks("Foto, video, dan kontak ponsel ini dicadangkan otomatis ke server Anda sendiri."),
            server, user, sandi,
            tombol("Masuk") { tombol ->
                tombol.isEnabled = false
                galat.text = "Menghubungi server..."
                // Inputs are read on the UI thread before the worker starts; the account name is
                // trimmed and lower-cased, and the password is sent as typed.
                val alamat = server.text.toString().trim()
                val nama = user.text.toString().trim().lowercase()
                val kata = sandi.text.toString()
                // The sign-in call runs off the UI thread, and every view change it makes goes
                // back through runOnUiThread.
                thread {
                    try {
                        val token = Api(alamat).masuk(nama, kata, prefs.perangkat)
                        prefs.server = alamat
                        prefs.user = nama
                        prefs.status = "Belum pernah sinkron"
                        // The token is written last, after server, user and a reset status, so the
                        // main screen built next reads the fresh values.
                        prefs.token = token
                        runOnUiThread { tampil(); mintaIzin() }
                    } catch (e: Exception) {
                        runOnUiThread {
                            // Only Api.Galat messages are shown as they are; any other exception
                            // gets a generic unreachable-server message, and the button is enabled
                            // again for another try.
                            galat.text = if (e is Api.Galat) e.message
                                else "Server tidak terjangkau. Periksa alamat dan sambungan internet."
                            tombol.isEnabled = true
                        }
                    }
                }
            },
            galat,
        )
    }

    private fun layarUtama() {
        status = teks(prefs.status)
        val wifi = Switch(this).apply {
            text = "Hanya lewat Wi-Fi"
            minHeight = dp(48)
            isChecked = prefs.wifiSaja
            // Saves the new value first, then runs Jadwal.pasang again.
            setOnCheckedChangeListener { _, nilai -> prefs.wifiSaja = nilai; Jadwal.pasang(this@MainActivity) }
        }
        val kontak = Switch(this).apply {
            text = "Cadangkan kontak"
            minHeight = dp(48)
            isChecked = prefs.kontak
            setOnCheckedChangeListener { _, nilai -> prefs.kontak = nilai }
        }
        var anak = listOf<View>(
            teks("alcasync", 28f),
            teks("${prefs.user} di ${Api(prefs.server).dasar}\nFolder ponsel ini di server: ${prefs.perangkat}"),
            status!!,
            wifi,
            kontak,
            tombol("Sinkronkan sekarang") {
                // When permissions are missing they are requested first, and Jadwal.sekarang is
                // reached later through onRequestPermissionsResult; either way the status shows a
                // waiting message, with a suffix when Wi-Fi only is on.
                if (izinKurang().isNotEmpty()) mintaIzin() else Jadwal.sekarang(this)
                prefs.status = "Menunggu giliran sinkron" + if (prefs.wifiSaja) " (butuh Wi-Fi)" else ""
            },
            tombol("Buka galeri web") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api(prefs.server).dasar)))
            },
        )
        // Baterai: tawarkan hanya jika benar-benar masih dibatasi sistem.
        val daya = getSystemService(PowerManager::class.java)!!
        if (!daya.isIgnoringBatteryOptimizations(packageName)) anak = anak + tombol(
            "Izinkan berjalan di latar belakang"
        ) { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"))) }
        anak = anak + tombol("Keluar") {
            // The Api is built before the token is cleared, so the sign-out call still carries it;
            // that call is fire-and-forget with errors dropped, while Jadwal is cancelled and the
            // token removed locally regardless.
            val api = Api(prefs.server, prefs.token)
            thread { runCatching { api.keluar() } }
            Jadwal.batal(this)
            prefs.status = "Belum pernah sinkron"
            prefs.token = null
            tampil()
        }
        susun(*anak.toTypedArray())
        // Runs on every build of the main screen, including right after sign-in.
        Jadwal.pasang(this)
    }

    /**
     * Media and notification permissions are requested from Android 13 (TIRAMISU) on, external
     * storage below it, and contacts only when contact backup is on; the list then keeps only
     * permissions not yet granted.
     */
    private fun izinKurang(): List<String> {
        val minta = mutableListOf(android.Manifest.permission.ACCESS_MEDIA_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) minta += listOf(android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.POST_NOTIFICATIONS)
        else minta += android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (prefs.kontak) minta += android.Manifest.permission.READ_CONTACTS
        return minta.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }

    private fun mintaIzin() {
        val kurang = izinKurang()
        // With nothing missing, this schedules at once; otherwise the permission result callback
        // does it.
        if (kurang.isEmpty()) Jadwal.sekarang(this)
        else requestPermissions(kurang.toTypedArray(), 1)
    }

    // Apa pun hasil permintaan izin, sinkron tetap dijadwalkan.
    override fun onRequestPermissionsResult(kode: Int, izin: Array<out String>, hasil: IntArray) {
        Jadwal.sekarang(this)
    }
}
