/*
 * Runs the sync work end to end: photos and videos go into the media provider registered at
 * MediaStore.AUTHORITY, the WorkManager test driver releases the queued job, and results are
 * checked in the server's data folder and in the activity's status text. jalankan picks the first
 * unfinished job under a unique name, marks its constraints as met and polls until it ends or
 * comes back to ENQUEUED after a run. siap grants every permission first, so the sync that login
 * asks for can be run at once with jalankan("sekarang").
 */
package id.obrelin.sync

import android.app.Notification
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import id.obrelin.sync.stubs.KontakTiruan
import id.obrelin.sync.stubs.MediaTiruan
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest : Uji() {

    @Before
    fun media() {
        // Registered before each test so that content resolver calls for MediaStore reach
        // MediaTiruan; JUnit runs the base class's @Before first, so the server and WorkManager
        // already exist.
        Robolectric.setupContentProvider(MediaTiruan::class.java, MediaStore.AUTHORITY)
    }

    /** Saves a photo or video as a camera app would. */
    fun simpan(koleksi: Uri, nama: String, jalur: String, isi: ByteArray, waktu: Long, ukuran: Long = isi.size.toLong()) {
        // The non-null assertion fails the test at once if the provider refuses the row; the bytes
        // are then written through the returned URI, and SIZE comes from ukuran, which may differ
        // from the bytes written.
        val uri = app.contentResolver.insert(koleksi, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, nama)
            put(MediaColumns.RELATIVE_PATH, jalur)
            put(MediaColumns.SIZE, ukuran)
            put(MediaColumns.DATE_MODIFIED, waktu)
        })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(isi) }
    }

    /** Lets WorkManager run the pending work of that name; returns once the run has ended. */
    fun jalankan(nama: String): WorkInfo {
        // first throws NoSuchElementException when no job under that name is waiting, so callers
        // must have enqueued one.
        val id = kerja(nama).first { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        lateinit var info: WorkInfo
        tunggu {
            info = WorkManager.getInstance(app).getWorkInfoById(id).get()!!
            // ENQUEUED with a run count above zero means the worker ran and asked for a retry;
            // without this case a retried job would make tunggu time out.
            info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0
        }
        return info
    }

    /** Logs in with every permission granted; the login already asks for a sync now. */
    fun siap(): MainActivity {
        shadowOf(app).grantPermissions(*izin)
        return masuk()
    }

    fun sinkron(a: MainActivity): WorkInfo {
        tombol(a, "Sinkronkan sekarang").performClick()
        return jalankan("sekarang")
    }

    /**
     * A synced file sits under the account folder, then the device folder stored in Prefs, then
     * the phone's relative path.
     */
    fun diServer(jalur: String) = File(folder.root, "budi/${prefs.perangkat}/$jalur")

    @Test
    fun mediaBackupUploadsEachPhotoAndVideoOnce() {
        val a = siap()
        // 70,000 bytes of a repeating 0..250 pattern, so a cut-off or reordered upload does not
        // compare equal.
        val foto = ByteArray(70_000) { (it % 251).toByte() }
        simpan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a b.jpg", "DCIM/Camera/", foto, 1_700_000_000)
        simpan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "Movies/", byteArrayOf(1, 2, 3), 1_700_000_100)
        // The empty file is expected to be neither uploaded nor counted, which is why the status
        // below says 2 and not 3.
        simpan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "kosong.jpg", "DCIM/", byteArrayOf(), 1_700_000_200)
        assertEquals(WorkInfo.State.SUCCEEDED, jalankan("sekarang").state)
        assertArrayEquals(foto, diServer("DCIM/Camera/a b.jpg").readBytes())
        // DATE_MODIFIED is in seconds and the server's file time is in milliseconds, so
        // 1_700_000_000 s is expected as 1_700_000_000_000 ms.
        assertEquals(1_700_000_000_000, diServer("DCIM/Camera/a b.jpg").lastModified())
        assertArrayEquals(byteArrayOf(1, 2, 3), diServer("Movies/v.mp4").readBytes())
        assertFalse(diServer("DCIM/kosong.jpg").exists())
        tunggu { teks(a).any { Regex("Terakhir .+: 2 foto dan video di ponsel, 2 baru diunggah").matches(it) } }

        sinkron(a)
        // The second run finds both files already on the server with matching sizes, so nothing
        // new is uploaded.
        tunggu { teks(a).any { it.endsWith(": 2 foto dan video di ponsel, 0 baru diunggah") } }

        // With the server stopped, the run is expected to ask for a retry, back to ENQUEUED after
        // one attempt.
        server.stop()
        val info = sinkron(a)
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        tunggu { "Server tidak terjangkau, dicoba lagi nanti" in teks(a) }
    }

    @Test
    fun failedItemsAskForRetryAndFiveNetworkErrorsInARowStop() {
        val a = siap()
        simpan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "baik.jpg", "DCIM/", byteArrayOf(7), 1_600_000_000)
        // A size larger than the bytes makes that one upload fail with an IOException.
        fun rusak(n: Int) =
            simpan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "rusak$n.jpg", "DCIM/", byteArrayOf(1), 1_700_000_000L + n, 10)
        (1..4).forEach(::rusak)
        // One good file uploads and the four broken ones fail; the work asks for a retry instead
        // of failing outright.
        assertEquals(WorkInfo.State.ENQUEUED, jalankan("sekarang").state)
        assertTrue(diServer("DCIM/baik.jpg").exists())
        tunggu { teks(a).any { it.endsWith("1 baru diunggah, 4 gagal (dicoba lagi nanti)") } }

        // A fifth broken item makes five failures in one run, and the trigger run is then expected
        // to report the server as unreachable even though the server is still answering.
        rusak(5)
        jalankan("pemicu")
        tunggu { "Server tidak terjangkau, dicoba lagi nanti" in teks(a) }
    }

    @Test
    fun refusedTokenEndsTheSessionAndShowsLogin() {
        val a = masuk()
        shadowOf(app).grantPermissions(*izin)
        simpan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "DCIM/", byteArrayOf(1), 1_700_000_000)
        // The token is logged out directly at the server, so the next run meets a 401.
        Api(server.alamat, prefs.token).keluar()
        // A refused token is expected to make the work FAILED, not retried, and to clear the
        // stored token.
        assertEquals(WorkInfo.State.FAILED, sinkron(a).state)
        assertNull(prefs.token)
        tunggu { "Masuk" in teks(a) && "Sesi berakhir. Masuk lagi." in teks(a) }
    }

    @Test
    fun contactsAreSentOnlyWhenChangedAndSwitchedOn() {
        // setupContentProvider returns the provider instance, so the test edits its contact map
        // directly.
        val kontak = Robolectric.setupContentProvider(KontakTiruan::class.java, ContactsContract.AUTHORITY).kontak
        kontak["k2"] = "Siti"
        kontak["k1"] = "Andi"
        val a = siap()
        jalankan("sekarang")
        val vcf = diServer("Kontak/kontak.vcf")
        // The map is sorted by lookup key, so k1 comes before k2 in the vCard whatever the
        // insertion order.
        assertEquals(listOf("FN:Andi", "FN:Siti"), vcf.readLines().filter { it.startsWith("FN:") })

        // Setting the file time to 0 shows whether the next run rewrites the file; it must stay 0
        // because no contact changed.
        vcf.setLastModified(0)
        sinkron(a)
        assertEquals(0, vcf.lastModified())

        kontak["k1"] = "Andika"
        sinkron(a)
        assertTrue("FN:Andika" in vcf.readLines())

        // With contact backup switched off, the later rename is not sent, so the file keeps the
        // earlier name.
        tombol(a, "Cadangkan kontak").performClick()
        kontak["k1"] = "Budi"
        sinkron(a)
        assertTrue("FN:Andika" in vcf.readLines())
    }

    @Test
    fun scheduleIsHourlyAndTheTriggerRearmsItself() {
        masuk()
        // 3_600_000 ms is one hour.
        assertEquals(3_600_000, kerja("berkala").single().periodicityInfo!!.repeatIntervalMillis)
        // The trigger job is expected to watch exactly the image and video collections through
        // content URI triggers.
        val pemicu = kerja("pemicu").single().constraints.contentUriTriggers.map { it.uri }
        assertEquals(setOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), pemicu.toSet())

        server.stop() // a failed run still reports success and arms the trigger again
        assertEquals(WorkInfo.State.SUCCEEDED, jalankan("pemicu").state)
        // After the trigger run ends, a new trigger job under the same name is expected to be
        // ENQUEUED.
        tunggu { kerja("pemicu").any { it.state == WorkInfo.State.ENQUEUED } }
    }

    @Test
    fun syncRunsInTheForegroundWithItsNotification() {
        sinkron(siap())
        // Reads started services until one carries KEY_NOTIFICATION; the sequence ends at the
        // first null, so first throws if none has it.
        val mulai = generateSequence { shadowOf(app).nextStartedService }
            .first { it.hasExtra("KEY_NOTIFICATION") }
        val n = mulai.getParcelableExtra("KEY_NOTIFICATION", Notification::class.java)!!
        assertEquals("alcasync", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_sync, n.smallIcon.resId)
    }
}
