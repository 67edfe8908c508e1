package id.obrelin.sync

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric

/** Shared by the tests: starts MainActivity as the launcher does and finds its views. */
abstract class Uji {

    fun mulai(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun pohon(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { pohon(v.getChildAt(it)) } else listOf()

    inline fun <reified T : View> semua(a: Activity): List<T> = pohon(a.window.decorView).filterIsInstance<T>()
}
