package id.obrelin.sync

import android.content.Context
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Pemicu sync:
 *   - berkala tiap jam,
 *   - observer konten: foto/video baru memicu sync,
 *   - sync segera atas permintaan.
 */
object Jadwal {

    private fun jaringan(ctx: Context) =
        if (Prefs(ctx).wifiSaja) NetworkType.UNMETERED else NetworkType.CONNECTED

    fun pasang(ctx: Context) {
        val wajib = Constraints.Builder()
            .setRequiredNetworkType(jaringan(ctx))
            .build()

        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "berkala",
            ExistingPeriodicWorkPolicy.UPDATE, // aman dipanggil berulang
            PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(wajib)
                .build(),
        )

        // Pasang juga pemicu konten, menggantikan yang lama.
        pemicu(ctx, ExistingWorkPolicy.REPLACE)
    }

    /**
     * Daftarkan observer konten foto dan video MediaStore. Sync menunggu
     * 10 detik tanpa perubahan baru, paling lama 1 menit.
     */
    fun pemicu(ctx: Context, kebijakan: ExistingWorkPolicy) {
        val wajib = Constraints.Builder()
            .setRequiredNetworkType(jaringan(ctx))
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(10, TimeUnit.SECONDS)
            .setTriggerContentMaxDelay(1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "pemicu",
            kebijakan,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(wajib).addTag("pemicu").build(),
        )
    }

    /** Sync segera: tanpa constraint konten. */
    fun sekarang(ctx: Context) {
        val wajib = Constraints.Builder()
            .setRequiredNetworkType(jaringan(ctx))
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "sekarang",
            ExistingWorkPolicy.KEEP, // permintaan beruntun tidak menumpuk
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(wajib).build(),
        )
    }

    fun batal(ctx: Context) {
        WorkManager.getInstance(ctx).cancelAllWork()
    }
}
