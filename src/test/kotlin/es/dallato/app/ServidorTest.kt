package es.dallato.app

import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import es.dallato.app.anfitrion.Anfitrion
import java.io.File
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ServidorTest {
    private val app = RuntimeEnvironment.getApplication()
    private var abierta: ActivityController<Inicio>? = null

    /** Abre la app y devuelve la URL que carga su WebView. */
    private fun abrir(): String {
        val v = Anfitrion.vista(Anfitrion.abrir().also { abierta = it }.get())
        assertTrue("Pantalla: ${(v as? TextView)?.text}", v is WebView)
        return shadowOf(v as WebView).lastLoadedUrl
    }

    private fun servidor() = abierta!!.get().servidor

    @After
    fun cerrar() {
        abierta?.pause()?.stop()?.destroy()
        abierta = null
    }

    private fun puertoMotor() = Regex("""PLAYWRIGHT_PORT', (\d+)""")
        .find(File(servidor().enUso!!.raiz, "web/.env.php").readText())!!.groupValues[1].toInt()

    private fun responde(puerto: Int) = runCatching { Socket("127.0.0.1", puerto).close() }.isSuccess

    private fun esperar(condicion: () -> Boolean): Boolean {
        val limite = System.currentTimeMillis() + 10_000
        while (!condicion()) if (System.currentTimeMillis() > limite) return false else Thread.sleep(50)
        return true
    }

    @Test
    fun arrancaYMuestraLaWebConSusDatos() {
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Consulta d'Ana")
        val pagina = URL(abrir()).readText()
        for (texto in listOf("Dental Place 1.0", "Aparato: Consulta d'Ana", "Depósito Dental del Sur", "Ortodoncia Norte")) {
            assertTrue("Falta «$texto» en:\n$pagina", pagina.contains(texto))
        }
    }

    @Test
    fun unMovilNoCompatibleLoDiceEnPantalla() {
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val aviso = Anfitrion.vista(Anfitrion.abrir().also { abierta = it }.get()) as TextView
        assertEquals("Este móvil no es compatible (x86_64).", aviso.text.toString())
    }

    @Test
    fun pararCierraLosPuertosYTodosSusProcesos() {
        val web = URL(abrir()).port
        val motor = puertoMotor()
        val procesos = ProcessHandle.current().descendants().toList()
        assertTrue(procesos.size >= 6) // php, sus 4 trabajadores y node
        cerrar()
        assertTrue(esperar { procesos.none { it.isAlive } })
        assertFalse(responde(web))
        assertFalse(responde(motor))
    }

    @Test
    fun motorOcupadoMientrasTieneUnTrabajo() {
        abrir()
        assertFalse(servidor().motorOcupado())
        val trabajo = thread { URL("http://127.0.0.1:${puertoMotor()}/buscar?ms=1500").readText() }
        assertTrue(esperar { servidor().motorOcupado() })
        trabajo.join()
        assertFalse(servidor().motorOcupado())
    }

    @Test
    fun actualizarYElSiguienteArranqueUsaLoNuevo() {
        abrir()
        val nueva = File(app.cacheDir, "nueva")
        File(app.filesDir, "contenido").copyRecursively(nueva)
        File(nueva, "VERSION.txt").writeText("2.0.0\n")
        File(nueva, "web/index.php").appendText("<p>Contenido nuevo</p>\n")
        assertEquals("2.0.0", JSONObject(servidor().actualizar(listOf(nueva.path))).getString("version"))
        assertTrue(JSONObject(servidor().actualizar(listOf(File(nueva, "web").path))).has("error"))
        cerrar()

        val pagina = URL(abrir()).readText()
        assertEquals("2.0.0", servidor().enUso!!.version)
        assertEquals("actualización", servidor().enUso!!.origen)
        assertTrue(pagina.contains("Contenido nuevo"))
    }

    @Test
    fun versionDelPaqueteOCeroSiFalta() = Puente().use { puente ->
        Anfitrion.preparar()
        val servidor = Servidor(app, puente, "0")
        assertEquals("1.0", servidor.version())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = null
        assertEquals("0", servidor.version())
    }

    @Test
    fun webUrlSoloCuentaEnUnaInstalacionDepurable() = Puente().use { puente ->
        Anfitrion.preparar()
        File(app.filesDir, "web_url.txt").writeText("https://pruebas.example/\n")
        val servidor = Servidor(app, puente, "0")
        app.applicationInfo.flags = app.applicationInfo.flags and FLAG_DEBUGGABLE.inv()
        assertEquals("https://www.app-web.example", servidor.web())
        app.applicationInfo.flags = app.applicationInfo.flags or FLAG_DEBUGGABLE
        assertEquals("https://pruebas.example/", servidor.web())
    }
}
