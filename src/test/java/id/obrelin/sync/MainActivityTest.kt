/*
 * Drives MainActivity under Robolectric against the HTTP server that Uji starts, checking the
 * login form, what login stores in Prefs, the switches, the WorkManager jobs they schedule and the
 * intents the buttons start. Each test either opens a fresh activity with mulai or logs in with
 * masuk, then reads the screen back through teks and tombol. teks returns a list of whole view
 * texts, so `in teks(a)` matches one complete text, not a substring. tunggu is used wherever the
 * screen changes only after work on another thread.
 */
package id.obrelin.sync

import android.Manifest.permission.READ_CONTACTS
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import androidx.work.NetworkType
import androidx.work.WorkInfo
import java.io.File
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Uji() {

    @Test
    fun startShowsLoginScreen() {
        val a = mulai()
        assertEquals("id.obrelin.sync", a.packageName)
        assertEquals(0xFF2E7D32.toInt(), a.getColor(R.color.hijau))
        // The login screen is expected to hold exactly three text fields, which isi fills in tree
        // order as address, account name and password.
        assertEquals(3, semua<EditText>(a).size)
        assertEquals(listOf("Masuk"), semua<Button>(a).map { it.text.toString() })
    }

    @Test
    fun loginStoresAccountAndShowsMainScreen() {
        val a = mulai()
        // The address ends in a slash and the name has spaces and a capital letter, so the checks
        // below expect the name to be trimmed and lowercased before it is stored, and the shown
        // account line to use the address without the slash.
        isi(a, "${server.alamat}/", "  Budi ", "rahasia")
        tunggu { "Keluar" in teks(a) }
        assertEquals("budi", prefs.user)
        assertTrue("budi di ${server.alamat}\nFolder ponsel ini di server: ${prefs.perangkat}" in teks(a))
    }

    @Test
    fun loginFailuresShowServerTextOrUnreachable() {
        val a = mulai()
        isi(a, server.alamat, "budi", "salah")
        tunggu { "Akun atau sandi salah" in teks(a) }
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // nothing listening there, so this login must fail as unreachable rather than as a wrong
        // password.
        val mati = ServerSocket(0).use { it.localPort }
        isi(a, "127.0.0.1:$mati", "budi", "rahasia")
        tunggu { "Server tidak terjangkau. Periksa alamat dan sambungan internet." in teks(a) }
        // After both failures the button is expected to be usable again, and no token is stored.
        assertTrue(tombol(a, "Masuk").isEnabled)
        assertNull(prefs.token)
    }

    @Test
    fun syncNowAsksForMissingPermissionsElseEnqueues() {
        masuk()
        // Every permission in izin except READ_CONTACTS is granted, so pressing sync should
        // request only that one.
        shadowOf(app).grantPermissions(*izin.filter { it != READ_CONTACTS }.toTypedArray())
        val a = mulai() // reopened, so the login's permission request is no longer pending
        tombol(a, "Sinkronkan sekarang").performClick()
        assertEquals(listOf(READ_CONTACTS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // With a permission missing nothing is enqueued under sekarang, and the status is the
        // Wi-Fi variant because the Wi-Fi-only switch starts on.
        assertTrue(kerja("sekarang").isEmpty())
        assertTrue("Menunggu giliran sinkron (butuh Wi-Fi)" in teks(a))

        shadowOf(app).grantPermissions(READ_CONTACTS)
        // Wi-Fi-only is switched off first, which is why the later status text has no Wi-Fi
        // suffix.
        tombol(a, "Hanya lewat Wi-Fi").performClick()
        tombol(a, "Sinkronkan sekarang").performClick()
        assertEquals(1, kerja("sekarang").size)
        assertTrue("Menunggu giliran sinkron" in teks(a))
    }

    @Test
    fun switchesAreStoredAndWifiSetsTheSchedule() {
        val a = masuk()
        // Reads the network constraint of the single periodic job; it is called again after the
        // click so the new schedule is seen.
        fun jaringan() = kerja("berkala").single().constraints.requiredNetworkType
        // The Wi-Fi-only switch starts on, giving UNMETERED; switching it off stores false and the
        // schedule then needs only CONNECTED.
        assertEquals(NetworkType.UNMETERED, jaringan())
        tombol(a, "Hanya lewat Wi-Fi").performClick()
        assertFalse(prefs.wifiSaja)
        assertEquals(NetworkType.CONNECTED, jaringan())
        tombol(a, "Cadangkan kontak").performClick()
        assertFalse(prefs.kontak)
    }

    @Test
    fun galleryOpensTheServerPage() {
        val a = masuk()
        // Writes a file straight into the server's data folder under the account, so the gallery
        // page should list it by its path relative to that account folder.
        File(folder.root, "budi/robolectric/DCIM/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        tombol(a, "Buka galeri web").performClick()
        val buka = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, buka.action)
        assertEquals(server.alamat, buka.dataString)
        // The page at the opened URL is fetched over real HTTP, and the file is expected as a list
        // item.
        assertTrue("<li>robolectric/DCIM/a.jpg</li>" in URL(buka.dataString).readText())
    }

    @Test
    fun batteryButtonOnlyWhileOptimised() {
        val a = masuk()
        tombol(a, "Izinkan berjalan di latar belakang").performClick()
        val buka = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, buka.action)
        assertEquals("package:id.obrelin.sync", buka.dataString)
        // Once the shadow PowerManager reports the app as exempt, a freshly started activity is
        // expected not to show the button.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertFalse("Izinkan berjalan di latar belakang" in teks(mulai()))
    }

    @Test
    fun logoutForgetsTokenCancelsWorkAndShowsLogin() {
        val a = masuk()
        val lama = prefs.token
        tombol(a, "Keluar").performClick()
        assertTrue("Masuk" in teks(a))
        assertNull(prefs.token)
        // Both the periodic and the trigger jobs are expected to be cancelled, with no other state
        // among them.
        assertEquals(setOf(WorkInfo.State.CANCELLED), (kerja("berkala") + kerja("pemicu")).map { it.state }.toSet())
        // The old token is used in an authenticated call until it throws Api.Galat with code 401;
        // tunggu retries so the check holds whenever the logout reaches the server.
        tunggu { (runCatching { Api(server.alamat, lama).kurang(listOf()) }.exceptionOrNull() as? Api.Galat)?.kode == 401 }
    }
}
