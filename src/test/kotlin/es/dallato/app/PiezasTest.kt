package es.dallato.app

import es.dallato.app.anfitrion.Anfitrion
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PiezasTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun claveIgualEnCadaLlamadaYGuardadaCifrada() {
        Anfitrion.preparar()
        val clave = Clave.deEstaInstalacion(app)
        assertEquals(64, clave.length)
        assertEquals(clave, Clave.deEstaInstalacion(app))
        assertFalse(app.getSharedPreferences("clave", 0).all.values.any { it.toString().contains(clave) })
    }

    @Test
    fun eligeElContenidoMasNuevoYElDeLaAppSiEmpatan() {
        fun contenido(ruta: String, version: String) = File(app.filesDir, ruta).apply {
            File(this, "web").mkdirs()
            File(this, "VERSION.txt").writeText("$version\n")
        }
        contenido("contenido", "1.9.0")
        contenido("actualizaciones/1.8.5", "1.8.5")
        contenido("actualizaciones/1.9.0", "1.9.0")
        assertEquals("app", Actualizaciones(app).elegir().origen)

        val nueva = contenido("actualizaciones/1.10.0", "1.10.0")
        val elegido = Actualizaciones(app).elegir()
        assertEquals("1.10.0", elegido.version)
        assertEquals(nueva, elegido.raiz)
    }

    @Test
    fun puenteSoloAtiendeConSuTestigo() = Puente().use { puente ->
        fun estado(autorizacion: String?) =
            (URL("http://127.0.0.1:${puente.puerto}/algo").openConnection() as HttpURLConnection).run {
                autorizacion?.let { setRequestProperty("Authorization", it) }
                responseCode
            }
        assertEquals(403, estado(null))
        assertEquals(403, estado("Bearer otro"))
        assertEquals(404, estado("Bearer ${puente.testigo}"))
    }
}
