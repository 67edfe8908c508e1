/*
 * Backs up the phone's images and videos, and optionally its contacts, to a server through Api as
 * a WorkManager job. doWork holds a process-wide lock for the whole sync, so overlapping runs wait
 * rather than upload the same files twice. It tries to become a foreground service, then sinkron
 * reads MediaStore via bacaMedia, asks the server in batches which items are missing and streams
 * each one. Every outcome is written to prefs.status; a 401 clears the token and fails, while
 * other server or network errors ask WorkManager to retry.
 */
package id.obrelin.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

/** Membandingkan media di ponsel dengan cadangan, mengunggah yang kurang. */
class SyncWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    private val prefs = Prefs(ctx)
    private val resolver: ContentResolver get() = applicationContext.contentResolver

    override fun doWork(): Result {
        // Without a token nothing can be sent, and returning success keeps WorkManager from
        // rescheduling this run.
        val token = prefs.token ?: return Result.success()
        val api = Api(prefs.server, token)
        // The lock is taken before the try, so the finally block only unlocks a lock this thread
        // actually holds.
        kunci.lock()
        val result = try {
            latarDepan()
            sinkron(api)
        } catch (e: Api.Galat) {
            // Only HTTP 401 is final. Clearing the token makes later runs stop at the token check
            // until the user signs in again.
            if (e.kode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                prefs.token = null
                prefs.status = "Sesi berakhir. Masuk lagi."
                Result.failure()
            } else {
                prefs.status = "Gagal: ${e.message}"
                Result.retry()
            }
        } catch (e: IOException) {
            prefs.status = "Server tidak terjangkau, dicoba lagi nanti"
            Result.retry()
        } finally {
            kunci.unlock()
        }
        // This runs after every outcome. A run tagged "pemicu" enqueues the next one with
        // APPEND_OR_REPLACE and reports success even when result was retry or failure.
        if (tags.contains("pemicu")) {
            Jadwal.pemicu(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
            return Result.success()
        }
        return result
    }

    private fun sinkron(api: Api): Result {
        val media = bacaMedia()
        var terunggah = 0
        var gagal = 0
        var galatBeruntun = 0
        // Path and size pairs go to api.kurang in slices of 500, so 1,234 items make three
        // requests of 500, 500 and 234.
        for (potong in media.chunked(500)) {
            if (isStopped) break
            val kandidat = potong.map { it.jalur to it.ukuran }
            // The returned values index into this slice, not the full list, so each must lie in 0
            // until potong.size.
            for (i in api.kurang(kandidat)) {
                if (isStopped) break
                val butir = potong[i]
                prefs.status = "Mengunggah ${butir.jalur.substringAfterLast('/')} (${terunggah + 1})"
                try {
                    // When buka returns null, nothing is sent, yet the item still counts as
                    // uploaded.
                    buka(butir.uri)?.use { ins ->
                        api.unggah(butir.jalur, butir.ukuran, butir.mtime, false, ins)
                    }
                    terunggah++
                    galatBeruntun = 0
                } catch (e: Api.Galat) {
                    // A 401 leaves the loop at once so doWork can clear the token, while other
                    // server errors only raise the failure count.
                    if (e.kode == HttpURLConnection.HTTP_UNAUTHORIZED) throw e
                    gagal++
                } catch (e: IOException) {
                    gagal++
                    // Lima galat jaringan beruntun: berhenti, biar dicoba lagi nanti.
                    if (++galatBeruntun >= 5) throw e
                } catch (e: RuntimeException) {
                    // Any other runtime error with one file is counted, and the loop moves on to
                    // the next item.
                    gagal++
                }
            }
        }
        if (prefs.kontak && !isStopped) cadangKontak(api)
        val jam = SimpleDateFormat("d MMM HH.mm", Locale("id")).format(Date())
        prefs.status = "Terakhir $jam: ${media.size} foto dan video di ponsel, $terunggah baru diunggah" +
            (if (gagal > 0) ", $gagal gagal (dicoba lagi nanti)" else "") +
            (if (media.isEmpty()) ". Izin foto belum diberikan?" else "")
        // Stopping early or any failed item gives retry, so the whole comparison runs again later.
        return if (isStopped || gagal > 0) Result.retry() else Result.success()
    }

    /**
     * jalur is the remote path, ukuran the size in bytes and mtime the DATE_MODIFIED value in
     * seconds.
     */
    private class Butir(val uri: Uri, val jalur: String, val ukuran: Long, val mtime: Long)

    private fun bacaMedia(): List<Butir> {
        val hasil = mutableListOf<Butir>()
        val proyeksi = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
        /**
         * Images are read before videos, each newest first, so the combined list is not ordered by
         * date overall.
         */
        for (koleksi in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            resolver.query(koleksi, proyeksi, null, null, "date_modified DESC")?.use { c ->
                while (c.moveToNext()) {
                    val nama = c.getString(1) ?: continue
                    val ukuran = c.getLong(3)
                    if (ukuran <= 0) continue
                    val uri = Uri.withAppendedPath(koleksi, c.getLong(0).toString())
                    // RELATIVE_PATH yang null dianggap kosong
                    val jalur = "${prefs.perangkat}/${c.getString(2) ?: ""}$nama"
                    hasil += Butir(uri, jalur, ukuran, c.getLong(4))
                }
            }
        }
        return hasil
    }

    private fun buka(uri: Uri): InputStream? {
        // With ACCESS_MEDIA_LOCATION granted, the original file is opened, keeping location
        // metadata that MediaStore otherwise redacts.
        if (applicationContext.checkSelfPermission(android.Manifest.permission.ACCESS_MEDIA_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) return resolver.openInputStream(MediaStore.setRequireOriginal(uri))
        return resolver.openInputStream(uri)
    }

    private fun cadangKontak(api: Api) {
        if (applicationContext.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val lookup = mutableListOf<String>()
        // Sorting by lookup key keeps the vCard output in a stable order, so unchanged contacts
        // hash the same.
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.LOOKUP_KEY),
            null, null, ContactsContract.Contacts.LOOKUP_KEY,
        )?.use { c -> while (c.moveToNext()) c.getString(0)?.let { lookup += it } }
        if (lookup.isEmpty()) return
        val keluar = ByteArrayOutputStream()
        // Keys are joined with ':' in groups of 100 per multi-vCard URI, so 250 contacts give
        // reads of 100, 100 and 50, all appended to one buffer.
        for (potong in lookup.chunked(100)) {
            val uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI, Uri.encode(potong.joinToString(":")),
            )
            resolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                afd.createInputStream().use { it.copyTo(keluar) }
            }
        }
        val bytes = keluar.toByteArray()
        val sidik = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // An empty export, or one whose SHA-256 hex matches the last uploaded one, is not sent
        // again.
        if (bytes.isEmpty() || sidik == prefs.sidikKontak) return
        api.unggah("${prefs.perangkat}/Kontak/kontak.vcf", bytes.size.toLong(),
            System.currentTimeMillis() / 1000, true, bytes.inputStream())
        // The hash is saved only after unggah returns, so a failed upload is tried again next run.
        prefs.sidikKontak = sidik
    }

    // Menjadikan pekerjaan ini layanan latar depan; kegagalannya diabaikan.
    private fun latarDepan() {
        val kanal = "sinkron"
        applicationContext.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(kanal, "Sinkronisasi", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(applicationContext, kanal)
            .setContentTitle("alcasync").setContentText("Mencadangkan foto dan video")
            .setSmallIcon(R.drawable.ic_sync).setOngoing(true).build()
        try {
            // get() blocks until the foreground request finishes, using notification id 1 and the
            // data sync service type.
            setForegroundAsync(ForegroundInfo(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)).get()
        } catch (_: Exception) {}
    }

    companion object {
        // Mencegah dua sinkron berjalan bersamaan
        private val kunci = ReentrantLock()
    }
}
