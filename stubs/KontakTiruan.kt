// Stand-in for the phone's contacts provider (a device's; Robolectric has none): it holds contacts
// by lookup key, answers the lookup-key query on ContactsContract.Contacts.CONTENT_URI, and serves
// CONTENT_MULTI_VCARD_URI/<keys joined with ':'> as one multi-vCard stream built from them.
package id.obrelin.sync.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.Contacts
import java.io.File

class KontakTiruan : ContentProvider() {
    /** Lookup key to display name. */
    val kontak = sortedMapOf<String, String>()

    override fun onCreate() = true

    override fun query(uri: Uri, proyeksi: Array<out String>?, p: String?, a: Array<out String>?, urutan: String?) =
        MatrixCursor(arrayOf(Contacts.LOOKUP_KEY)).apply { kontak.keys.forEach { addRow(arrayOf(it)) } }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val vcard = uri.lastPathSegment!!.split(":").joinToString("") {
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:${kontak.getValue(it)}\r\nN:${kontak.getValue(it)};;;;\r\nEND:VCARD\r\n"
        }
        val f = File.createTempFile("kontak", ".vcf", context!!.cacheDir).apply { writeText(vcard) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length())
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
