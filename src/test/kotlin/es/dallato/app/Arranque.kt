package es.dallato.app

import android.webkit.WebView
import android.widget.TextView
import es.dallato.app.anfitrion.Anfitrion
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** La orden de arranque del README: abre la app, enseña su pantalla, su registro y la página. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        val app = Anfitrion.abrir()
        val v = Anfitrion.vista(app.get())
        println("== Pantalla")
        println(if (v is WebView) "WebView: ${shadowOf(v).lastLoadedUrl}" else (v as TextView).text)
        println("== Registro")
        ShadowLog.getLogsForTag("DentalPlace").forEach { println(it.msg) }
        if (v is WebView) {
            println("== Página")
            println(URL(shadowOf(v).lastLoadedUrl).readText())
        }
        app.pause().stop().destroy()
    }
}
