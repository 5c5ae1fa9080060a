// Lo que en un teléfono hace Android y bajo Robolectric falta: la carpeta de bibliotecas
// nativas (stubs/jniLibs), el almacén de claves, y el lanzador que abre la app y atiende
// su hilo principal.
package es.dallato.app.anfitrion

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import es.dallato.app.Inicio
import java.io.File
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Anfitrion {
    fun preparar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AlmacenAndroid())
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir =
            File("stubs/jniLibs/armeabi-v7a").absolutePath
    }

    /** Abre la app como el lanzador, hasta que muestra la web o un error. */
    fun abrir(): ActivityController<Inicio> {
        preparar()
        val c = Robolectric.buildActivity(Inicio::class.java).setup()
        val limite = System.currentTimeMillis() + 90_000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = vista(c.get())
            if (v is WebView && shadowOf(v).lastLoadedUrl != null) break
            if (v is TextView && v.text.isNotEmpty() && !v.text.endsWith("…")) break
            Thread.sleep(50)
        }
        return c
    }

    fun vista(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
}
