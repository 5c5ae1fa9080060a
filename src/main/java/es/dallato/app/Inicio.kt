package es.dallato.app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.widget.TextView

/** La pantalla de la app: arranca los servidores internos y muestra la web. */
class Inicio : Activity() {
    private lateinit var puente: Puente
    lateinit var servidor: Servidor
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val aviso = TextView(this).apply { gravity = Gravity.CENTER; textSize = 18f }
        setContentView(aviso)
        val depurable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        puente = Puente()
        servidor = Servidor(this, puente, if (depurable) "1" else "0")
        Thread {
            try {
                val url = servidor.arrancar { texto -> runOnUiThread { aviso.text = texto } }
                runOnUiThread {
                    val web = WebView(this)
                    web.settings.javaScriptEnabled = true
                    setContentView(web)
                    web.loadUrl(url)
                }
            } catch (e: Exception) {
                Registro.anotar("No se ha podido arrancar: $e")
                runOnUiThread { aviso.text = e.message ?: e.toString() }
            }
        }.start()
    }

    override fun onDestroy() {
        servidor.parar()
        puente.close()
        super.onDestroy()
    }
}
