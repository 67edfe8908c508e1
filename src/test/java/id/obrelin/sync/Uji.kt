package id.obrelin.sync

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import id.obrelin.sync.stubs.ServerTiruan
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests: WorkManager set up for Robolectric, the server stand-in on a free port,
 * MainActivity started as the launcher does, and its views found by their text.
 */
abstract class Uji {
    @get:Rule val folder = TemporaryFolder()
    lateinit var server: ServerTiruan
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new Prefs object is built on every access.
     */
    val prefs get() = Prefs(app)
    val izin = arrayOf(ACCESS_MEDIA_LOCATION, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, POST_NOTIFICATIONS, READ_CONTACTS)

    @Before
    fun siapkan() {
        // Workers run on one background thread, so tests wait for their results with tunggu
        // instead of seeing them at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // The port defaults to 0, so the system picks a free one, and alamat reads back the bound
        // port.
        server = ServerTiruan(folder.root, "budi", "rahasia").start()
    }

    @After
    fun tutup() = server.stop()

    /**
     * setup drives the activity through create, start, resume and making it visible, as a launch
     * would.
     */
    fun mulai(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun pohon(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { pohon(v.getChildAt(it)) } else listOf()

    inline fun <reified T : View> semua(a: Activity): List<T> = pohon(a.window.decorView).filterIsInstance<T>()

    fun teks(a: Activity) = semua<TextView>(a).map { it.text.toString() }

    /**
     * first throws if no button has exactly that label.
     */
    fun tombol(a: Activity, label: String) = semua<Button>(a).first { it.text == label }

    /** Idles the main looper until [syarat] holds, as the app's background threads finish. */
    fun tunggu(syarat: () -> Boolean) {
        // At most 1000 tries about 10 ms apart, so roughly ten seconds plus idling time before the
        // timeout.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (syarat()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Fills the login form and presses "Masuk". */
    fun isi(a: Activity, alamat: String, nama: String, sandi: String) {
        // Fields are taken in view-tree order: address, account name, password.
        val f = semua<EditText>(a)
        f[0].setText(alamat)
        f[1].setText(nama)
        f[2].setText(sandi)
        tombol(a, "Masuk").performClick()
    }

    fun masuk(a: MainActivity = mulai()): MainActivity {
        isi(a, server.alamat, "budi", "rahasia")
        tunggu { "Keluar" in teks(a) }
        return a
    }

    /**
     * Lists every job WorkManager still keeps under that unique name, including finished or
     * cancelled ones.
     */
    fun kerja(nama: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(nama).get()
}
