/*
 * Wraps one private SharedPreferences file in typed properties, each read straight from it and
 * written with apply(), so new values are visible in memory at once and saved in the background.
 * The raw sp is exposed so callers can register change listeners, which match on keys used here
 * such as "status" and "token". The device folder name replaces every character outside letters,
 * digits, underscore and hyphen with an underscore, so a model "AB C.1" gives "AB_C_1", and an
 * empty model gives "android".
 */
package id.obrelin.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

class Prefs(ctx: Context) {
    val sp: SharedPreferences = ctx.getSharedPreferences("alcasync", Context.MODE_PRIVATE)

    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v).apply()

    var user: String
        get() = sp.getString("user", "") ?: ""
        set(v) = sp.edit().putString("user", v).apply()

    /**
     * Setting null removes the key, which the signed-out checks rely on.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * Both switches default to on until they are first changed.
     */
    var wifiSaja: Boolean
        get() = sp.getBoolean("wifi", true)
        set(v) = sp.edit().putBoolean("wifi", v).apply()

    var kontak: Boolean
        get() = sp.getBoolean("kontak", true)
        set(v) = sp.edit().putBoolean("kontak", v).apply()

    var sidikKontak: String
        get() = sp.getString("sidikKontak", "") ?: ""
        set(v) = sp.edit().putString("sidikKontak", v).apply()

    /**
     * Until a status is saved, this returns the never-synced text.
     */
    var status: String
        get() = sp.getString("status", "Belum pernah sinkron") ?: ""
        set(v) = sp.edit().putString("status", v).apply()

    // Nama folder di server, diturunkan dari model ponsel.
    val perangkat: String get() = Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "android" }
}
