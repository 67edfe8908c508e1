package id.obrelin.sync

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klien tipis untuk API sync. Satu instansi = satu server.
 */
class Api(server: String, private val token: String? = null) {

    // Server boleh diisi tanpa skema; anggap HTTPS bila tidak disebut.
    val dasar: String = run {
        val s = server.trim().trimEnd('/')
        if (!s.contains("://")) "https://$s" else s
    }

    class Galat(val kode: Int, pesan: String) : IOException(pesan)

    private fun buka(metode: String, jalur: String): HttpURLConnection =
        (URL(dasar + jalur).openConnection() as HttpURLConnection).apply {
            requestMethod = metode
            connectTimeout = 20_000
            readTimeout = 120_000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun selesai(c: HttpURLConnection): JSONObject = try {
        val kode = c.responseCode
        val tubuh = (if (kode >= 400) c.errorStream else c.inputStream)
            ?.bufferedReader()?.use(BufferedReader::readText) ?: ""
        val json = runCatching { JSONObject(tubuh) }.getOrDefault(JSONObject())
        if (kode >= 400) throw Galat(kode, json.optString("galat", "Server menjawab $kode"))
        json
    } finally {
        c.disconnect()
    }

    private fun kirim(jalur: String, isi: String): JSONObject {
        val c = buka("POST", jalur)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(isi.toByteArray()) }
        return selesai(c)
    }

    /** Tukar akun+sandi dengan token. Melempar Galat bila ditolak server. */
    fun masuk(user: String, sandi: String, perangkat: String): String =
        kirim(
            "/api/login",
            JSONObject().put("user", user).put("pass", sandi).put("device", perangkat).toString(),
        ).getString("token")

    fun keluar() {
        kirim("/api/logout", "{}")
    }

    /**
     * Kirim ceklis jalur dan ukuran setiap berkas. Balikan: indeks berkas yang
     * belum ada di server.
     */
    fun kurang(daftar: List<Pair<String, Long>>): List<Int> {
        val arr = JSONArray()
        for ((jalur, ukuran) in daftar) {
            arr.put(JSONObject().put("path", jalur).put("size", ukuran))
        }
        val hasil = kirim("/api/have", arr.toString()).getJSONArray("kurang")
        return List(hasil.length()) { i -> hasil.getInt(i) }
    }

    /**
     * Unggah satu berkas. Aliran disalin langsung ke soket tanpa pernah
     * utuh di memori. `timpa` menambahkan header X-Timpa.
     */
    fun unggah(jalur: String, ukuran: Long, mtime: Long, timpa: Boolean, isi: InputStream): Boolean {
        val path = jalur.split("/").joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
        val c = buka("PUT", "/api/f/$path")
        c.doOutput = true
        c.setFixedLengthStreamingMode(ukuran) // body tak pernah masuk memori
        c.setRequestProperty("X-Mtime", mtime.toString())
        if (timpa) c.setRequestProperty("X-Timpa", "1")
        try {
            c.outputStream.use { isi.copyTo(it, 64 * 1024) }
        } catch (e: IOException) {
            c.disconnect()
            throw e
        }
        return selesai(c).optBoolean("baru")
    }
}
