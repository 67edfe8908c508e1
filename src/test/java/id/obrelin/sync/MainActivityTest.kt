package id.obrelin.sync

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Uji() {

    @Test
    fun startShowsLoginScreen() {
        val a = mulai()
        assertEquals("id.obrelin.sync", a.packageName)
        assertEquals(0xFF2E7D32.toInt(), a.getColor(R.color.hijau))
        assertEquals(3, semua<EditText>(a).size)
        assertEquals(listOf("Masuk"), semua<Button>(a).map { it.text.toString() })
    }
}
