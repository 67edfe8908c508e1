// Stand-in for the phone's media store (a device's). Robolectric's own FakeMediaProvider keeps the
// rows and the files, but answers every collection with all of its rows; this keeps the images and
// the video collections to their own type, by MIME type, as a phone does.
package id.obrelin.sync.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.fakes.FakeMediaProvider

class MediaTiruan : ContentProvider() {
    private val asli = FakeMediaProvider()

    override fun onCreate() = true.also { asli.attachInfo(context, null) }

    override fun query(uri: Uri, proyeksi: Array<out String>?, pilih: String?, arg: Array<out String>?, urutan: String?) =
        when (uri) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI -> "image/%"
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI -> "video/%"
            else -> null
        }?.let { jenis ->
            val syarat = listOfNotNull(pilih?.let { "($it)" }, "mime_type LIKE ?").joinToString(" AND ")
            asli.query(uri, proyeksi, syarat, arrayOf(*arg.orEmpty(), jenis), urutan)
        } ?: asli.query(uri, proyeksi, pilih, arg, urutan)

    override fun openFile(uri: Uri, mode: String) = asli.openFile(uri, mode)
    override fun getType(uri: Uri) = asli.getType(uri)
    override fun insert(uri: Uri, v: ContentValues?) = asli.insert(uri, v)
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = asli.delete(uri, s, a)
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = asli.update(uri, v, s, a)
}
