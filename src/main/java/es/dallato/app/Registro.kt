package es.dallato.app

import android.util.Log

/** El registro de la app (logcat). */
object Registro {
    fun anotar(texto: String) {
        Log.i("DentalPlace", texto)
    }
}
