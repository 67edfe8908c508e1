// Stand-in for the user's own sync server, which is not part of this project and is served
// nowhere: a small working server written from Api.kt's calls. One account; uploads are stored on
// disk in <data folder>/<account>/<path>.
package id.obrelin.sync.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ServerTiruan(data: File, private val user: String, private val pass: String, port: Int = 0) {
    private val akun = File(data, user)
    private val token = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val alamat: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                layani(ex)
            } catch (e: Exception) {
                jawab(ex, 400, JSONObject().put("galat", e.message ?: e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun jawab(ex: HttpExchange, kode: Int, isi: Any, jenis: String = "application/json") {
        val bytes = isi.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", jenis)
        ex.sendResponseHeaders(kode, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // A path inside the account's folder; anything leading out of it is refused.
    private fun berkas(jalur: String) = File(akun, jalur).also {
        require(it.canonicalPath.startsWith(akun.canonicalPath + File.separator)) { "Jalur tidak sah" }
    }

    private fun layani(ex: HttpExchange) {
        val jalur = ex.requestURI.rawPath
        val metode = ex.requestMethod
        if (metode == "GET" && jalur == "/") return galeri(ex)
        if (metode == "POST" && jalur == "/api/login") {
            val j = JSONObject(ex.requestBody.readBytes().decodeToString())
            if (j.optString("user") != user || j.optString("pass") != pass) {
                return jawab(ex, 401, JSONObject().put("galat", "Akun atau sandi salah"))
            }
            val baru = UUID.randomUUID().toString()
            token += baru
            return jawab(ex, 200, JSONObject().put("token", baru))
        }
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (t == null || t !in token) return jawab(ex, 401, JSONObject().put("galat", "Sesi tidak berlaku"))
        when {
            metode == "POST" && jalur == "/api/logout" -> {
                token -= t
                jawab(ex, 200, JSONObject())
            }
            metode == "POST" && jalur == "/api/have" -> {
                val daftar = JSONArray(ex.requestBody.readBytes().decodeToString())
                val kurang = JSONArray()
                for (i in 0 until daftar.length()) {
                    val butir = daftar.getJSONObject(i)
                    val f = berkas(butir.getString("path"))
                    if (!f.isFile || f.length() != butir.getLong("size")) kurang.put(i)
                }
                jawab(ex, 200, JSONObject().put("kurang", kurang))
            }
            metode == "PUT" && jalur.startsWith("/api/f/") -> {
                val f = berkas(jalur.removePrefix("/api/f/").split("/").joinToString("/") {
                    URLDecoder.decode(it, "UTF-8")
                })
                val ada = f.exists()
                if (ada && ex.requestHeaders.getFirst("X-Timpa") != "1") {
                    ex.requestBody.readBytes()
                } else {
                    f.parentFile.mkdirs()
                    val sementara = File(f.parentFile, ".${f.name}.part")
                    sementara.outputStream().use { ex.requestBody.copyTo(it) }
                    ex.requestHeaders.getFirst("X-Mtime")?.let { sementara.setLastModified(it.toLong() * 1000) }
                    sementara.renameTo(f)
                }
                jawab(ex, 200, JSONObject().put("baru", !ada))
            }
            else -> jawab(ex, 404, JSONObject().put("galat", "Tidak ada"))
        }
    }

    // The web gallery: a plain page listing the stored files.
    private fun galeri(ex: HttpExchange) {
        val daftar = akun.walk().filter { it.isFile }.map { it.relativeTo(akun).path }.sorted()
        val isi = daftar.joinToString("") { "<li>" + it.replace("&", "&amp;").replace("<", "&lt;") + "</li>" }
        jawab(ex, 200, "<!DOCTYPE html><title>alcasync</title><h1>$user</h1><ul>$isi</ul>", "text/html; charset=utf-8")
    }
}

/** Starts the stand-in: <port> <data folder> <account> <password>. */
fun main(args: Array<String>) {
    val s = ServerTiruan(File(args[1]), args[2], args[3], args[0].toInt()).start()
    println("ServerTiruan: ${s.alamat}")
}
