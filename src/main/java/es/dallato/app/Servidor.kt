package es.dallato.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Arranca dentro del propio teléfono el servidor PHP de la web y el motor de Node.
 * Cada uno escucha en su puerto de 127.0.0.1.
 */
class Servidor(
    private val ctx: Context,
    /** Puente con la app nativa; su puerto y su testigo se pasan al motor. */
    private val puente: Puente,
    /** Valor que recibe el motor como DP_DEVTOOLS. */
    private val devtools: String,
) {
    private val base = ctx.filesDir
    private val runtime = File(base, "runtime")
    private val contenido = File(base, "contenido")
    private val datos = File(base, "datos")
    private val nativas = File(ctx.applicationInfo.nativeLibraryDir)
    private val php = File(nativas, "libphp.so")
    private val node = File(nativas, "libnode.so")

    private var puertoMotor = 0
    /** Lo que se está usando esta sesión. Antes del arranque, null. */
    var enUso: Actualizaciones.Contenido? = null
        private set
    /**
     * Written by parar() and read from the output threads.
     */
    @Volatile private var parando = false
    private val procesos = mutableListOf<Process>()

    val actualizaciones = Actualizaciones(ctx)

    /** Prepara todo y arranca ambos servidores. Tarda la primera vez, luego no. */
    fun arrancar(avance: (String) -> Unit): String {
        Registro.anotar(
            "Arrancando Dental Place ${versionApp()} en Android ${Build.VERSION.RELEASE} " +
                "(${Build.SUPPORTED_ABIS.first()})."
        )
        avance("Preparando Dental Place…")
        prepararRuntime()
        prepararContenido()

        val elegido = actualizaciones.elegir()
        enUso = elegido
        Registro.anotar("Contenido ${elegido.version} (${elegido.origen}).")
        val web = File(elegido.raiz, "web")
        val phpIni = escribirPhpIni()
        // puertoMotor must be set here: escribirConfiguracion, arrancarMotor (PORT) and
        // motorOcupado all read it. Before arranque it is 0 and /health always fails.
        puertoMotor = puertoLibre()
        val puertoPhp = puertoLibre()

        // Primero el archivo de configuración; devuelve la ruta de la base de datos.
        val bd = escribirConfiguracion(web, puertoMotor)

        avance("Preparando tus datos…")
        ejecutar(
            listOf(
                php.path,
                "-c", phpIni.path,
                File(contenido, "herramientas/preparar_datos.php").path,
                web.path, bd.path, File(elegido.raiz, "datos/proveedores.json").path,
            ),
            "[datos] ",
        )

        avance("Abriendo…")
        arrancarMotor(File(elegido.raiz, "motor"))
        arrancarWeb(phpIni, web, puertoPhp)

        // PHP is waited on first, then the motor. Worst case this is 20 s + 15 s before an error.
        if (!esperarPuerto(puertoPhp, 20_000)) throw IllegalStateException("El servidor interno no responde.")
        val motorListo = esperarPuerto(puertoMotor, 15_000)
        // The motor state is logged before the throw, so a failed start still leaves its result in
        // the log.
        Registro.anotar(
            "Programa arrancado. Web en el puerto $puertoPhp · motor listo: ${if (motorListo) "sí" else "NO"}."
        )
        if (!motorListo) throw IllegalStateException("El motor de proveedores no responde.")
        return "http://127.0.0.1:$puertoPhp/"
    }

    /** La URL de la web externa (ver webUrl). */
    fun web(): String = webUrl()

    fun version(): String {
        val i = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // A missing versionName becomes "0" and is written into OASIS_APP_VERSION.
        return i.versionName ?: "0"
    }

    /** Ejecuta el actualizador del motor y devuelve su respuesta JSON. */
    fun actualizar(args: List<String>): String {
        val p = entorno(
            ProcessBuilder(listOf(node.path, File(contenido, "motor_android/actualizar.js").path) + args)
        ).directory(File(contenido, "motor_android")).start()
        // All output is read before waitFor; waiting first could deadlock on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // La respuesta es la última línea que empieza por '{'.
        return out.lines().lastOrNull { it.trim().startsWith("{") } ?: """{"error":"sin respuesta"}"""
    }

    /** ¿Tiene el motor trabajos en curso? (lo pregunta a /health). */
    fun motorOcupado(): Boolean {
        return try {
            // Any failure, including an unreachable motor or invalid JSON, counts as not busy.
            JSONObject(URL("http://127.0.0.1:$puertoMotor/health").readText()).optInt("en_curso", 0) > 0
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Para todos los procesos. A los que tienen pid legible se les manda la señal 9,
     * primero a sus descendientes y luego a ellos; a los demás, destroy() en un hilo aparte.
     */
    fun parar() {
        parando = true // así los hilos de salida no anotan la parada
        for (p in procesos) {
            val pid = pidDe(p)
            if (pid != null) {
                // The descendant list is read from /proc before any signal is sent, so children
                // that get reparented once their parent dies are still killed. The parent is
                // signalled last.
                for (h in descendientes(pid) + pid) android.os.Process.sendSignal(h, android.os.Process.SIGNAL_KILL)
                // The wait is bounded so that one process ignoring the signal cannot stall the
                // whole shutdown.
                runCatching { p.waitFor(5, TimeUnit.SECONDS) }
                if (p.isAlive) Registro.anotar("Un proceso interno no se ha cerrado a tiempo.")
                else p.destroy()
            } else {
                // Sin pid legible: destroy() en un hilo aparte para no bloquear; ese hilo
                // espera el cierre y avisa si no llega a tiempo.
                Thread {
                    p.destroy()
                    if (!p.waitFor(5, TimeUnit.SECONDS)) Registro.anotar("Un proceso interno no se ha cerrado a tiempo.")
                }.apply { isDaemon = true }.start()
            }
        }
        procesos.clear()
    }

    /** Pid de un proceso de Android (campo interno, accesible por reflexión). */
    private fun pidDe(p: Process): Int? = runCatching {
        val f = p.javaClass.getDeclaredField("pid")
        f.isAccessible = true
        f.getInt(p)
    }.getOrNull()

    /** Todos los descendientes de un pid, nivel a nivel, leyendo el ppid en /proc. */
    private fun descendientes(pid: Int): List<Int> {
        val padres = LinkedHashMap<Int, Int>()
        File("/proc").listFiles()?.forEach { d ->
            val id = d.name.toIntOrNull() ?: return@forEach
            runCatching {
                // A stat line looks like "123 (node) S 45 …". After the last ')' and trim, split
                // gives ["S", "45", …], so index 1 is the ppid 45. Taking the last ')' keeps a
                // comm containing spaces or ')' from shifting fields. Processes that vanish
                // mid-scan are skipped by runCatching.
                val stat = File(d, "stat").readText()
                // Tras "(comm)" viene el estado; el siguiente es el ppid.
                padres[id] = stat.substringAfterLast(')').trim().split(" ")[1].toInt()
            }
        }
        val res = mutableListOf<Int>()
        var nivel = listOf(pid)
        while (nivel.isNotEmpty()) {
            // Breadth-first walk over the ppid map. With 11 and 12 children of 10, and 13 a child
            // of 12, this yields [11, 12, 13]. It stops once a level has no children.
            nivel = padres.filterValues { it in nivel }.keys.toList()
            res.addAll(nivel)
        }
        return res
    }

    private fun versionApp(): String {
        val i = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return "${i.versionName} (${i.longVersionCode})"
    }

    /**
     * Huella de esta instalación: código de versión y fecha de la última instalación
     * o actualización. Si cambia, el runtime y el contenido vuelven a copiarse.
     */
    private fun huellaApp(): String {
        val i = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return "${i.longVersionCode}-${i.lastUpdateTime}"
    }

    /**
     * Copia los componentes internos desde assets: los de la primera arquitectura
     * soportada que los tenga y los comunes (runtime/comun).
     */
    private fun prepararRuntime() {
        val hecho = File(runtime, ".huella")
        // The fingerprint changes with every install or update, because lastUpdateTime changes
        // even when the version code does not.
        if (hecho.exists() && hecho.readText() == huellaApp()) return
        // ABIs are tried in the device's preference order. An ABI without a non-empty assets
        // folder is skipped.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { ctx.assets.list("runtime/$it")?.isNotEmpty() == true }
            ?: throw IllegalStateException("Este móvil no es compatible (${Build.SUPPORTED_ABIS.joinToString()}).")
        // Deleting first keeps files from an earlier build from surviving alongside the new ones.
        runtime.deleteRecursively()
        copiarAssets("runtime/$abi", runtime)
        copiarAssets("runtime/comun", runtime)
        // The fingerprint is written last. If the copy fails partway, the next start repeats it.
        hecho.writeText(huellaApp())
        Registro.anotar("Componentes internos copiados ($abi).")
    }

    /** La aplicación web, comprimida en assets como contenido.zip. */
    private fun prepararContenido() {
        val hecho = File(contenido, ".huella")
        if (hecho.exists() && hecho.readText() == huellaApp()) return
        contenido.deleteRecursively()
        contenido.mkdirs()
        ctx.assets.open("contenido.zip").use { descomprimir(it, contenido) }
        // As in prepararRuntime, the fingerprint is only written after a full extraction.
        hecho.writeText(huellaApp())
        val ver = File(contenido, "VERSION.txt").takeIf { it.exists() }?.readText()?.trim() ?: "?"
        Registro.anotar("Aplicación copiada ($ver).")
    }

    private fun copiarAssets(ruta: String, destino: File) {
        val hijos = ctx.assets.list(ruta) ?: emptyArray()
        // AssetManager.list returns an empty array for plain files, so an empty result is treated
        // as a file to copy.
        if (hijos.isEmpty()) {
            destino.parentFile?.mkdirs()
            ctx.assets.open(ruta).use { ent -> FileOutputStream(destino).use { ent.copyTo(it) } }
        } else {
            destino.mkdirs()
            for (h in hijos) copiarAssets("$ruta/$h", File(destino, h))
        }
    }

    /** Descomprime evitando el "zip slip". Los ejecutables compilados los trae
     *  como .so en jniLibs, así que no hay que restaurar bits de ejecución. */
    private fun descomprimir(zip: InputStream, destino: File) {
        // The trailing separator stops a sibling such as "contenido2" from passing the prefix
        // check. Entries resolving outside are skipped without error.
        val raiz = destino.canonicalPath + File.separator
        ZipInputStream(zip.buffered()).use { flujo ->
            var e = flujo.nextEntry
            while (e != null) {
                val salida = File(destino, e.name)
                if (salida.canonicalPath.startsWith(raiz)) {
                    if (e.isDirectory) salida.mkdirs() else {
                        salida.parentFile?.mkdirs()
                        // copyTo on a ZipInputStream reads only up to the end of the current
                        // entry.
                        FileOutputStream(salida).use { flujo.copyTo(it) }
                    }
                }
                e = flujo.nextEntry
            }
        }
    }

    private fun escribirPhpIni(): File {
        // The PHP temp folder lives under cacheDir and is recreated on each start in case the
        // system cleared it.
        val tmp = File(ctx.cacheDir, "php").apply { mkdirs() }
        val cert = File(runtime, "cert.pem").path
        val ini = File(base, "php.ini")
        ini.writeText(
            """
                ; Generado por Dental Place al arrancar. No editar.
                display_errors = 0
                log_errors = 1
                error_reporting = E_ALL & ~E_DEPRECATED & ~E_STRICT
                memory_limit = 256M
                max_execution_time = 360
                date.timezone = Europe/Madrid
                sys_temp_dir = "${tmp.path}"
                upload_tmp_dir = "${tmp.path}"
                curl.cainfo = "$cert"
                openssl.cafile = "$cert"
                default_charset = "UTF-8"
                ; Sin esto PHP busca su carpeta temporal en la ruta de Termux, que no existe en la app.
                opcache.lockfile_path = "${tmp.path}"
                opcache.file_cache = ""
            """.trimIndent() + "\n"
        )
        return ini
    }

    /**
     * Escribe el .env.php de esta instalación en la carpeta de la web y devuelve
     * el archivo de la base de datos SQLite.
     */
    private fun escribirConfiguracion(web: File, puertoMotor: Int): File {
        datos.mkdirs()
        val bd = File(datos, "oasisdental.sqlite")
        // Literal PHP entre comillas simples, con barras y apóstrofos escapados.
        fun php(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"
        File(web, ".env.php").writeText(
            """
            <?php
            // Generado por la app Dental Place para Android. No editar a mano: se reescribe en cada arranque.

            define('APP_NAME', 'Dental Place');
            define('MODO_ESCRITORIO', true);          // sin pantalla de acceso: la clínica ya está en su aparato
            define('MODO_MOVIL', true);               // la misma aplicación, dentro de la app de Android
            define('USUARIO_LOCAL_ID', 1);
            define('DP_NOMBRE_APARATO', ${php(nombreAparato())});   // para la lista de aparatos de la clínica

            define('DB_DRIVER', 'sqlite');
            define('SQLITE_PATH', ${php(bd.path)});
            define('DB_HOST', 'localhost');
            define('DB_NAME', '');
            define('DB_USER', '');
            define('DB_PASS', '');

            // Clave de cifrado propia de ESTA instalación, guardada con el almacén seguro de Android.
            define('SECRET_KEY_TO_ENCRYPT', ${php(Clave.deEstaInstalacion(ctx))});

            define('PLAYWRIGHT_HOST', '127.0.0.1');
            define('PLAYWRIGHT_PORT', $puertoMotor);
            define('PLAYWRIGHT_WORKERS', json_encode([$puertoMotor]));

            define('OASIS_WEB_URL', ${php(webUrl())});
            define('OASIS_APP_VERSION', ${php(version())});
            define('OASIS_MODO_PRUEBA_DEFECTO', '0');

            define('SESSION_NAME', 'DallaToMovil');
            define('ADMIN_EMAIL', '');
            define('OPENAI_API_KEY', '');

            date_default_timezone_set('Europe/Madrid');
            """.trimIndent() + "\n"
        )
        return bd
    }

    /** Cómo se llama el aparato, legible: "Samsung SM-S928B", "Google Pixel 9"… */
    private fun nombreAparato(): String {
        // El nombre que tiene el propio teléfono en sus ajustes.
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        // Si no hay, fabricante con mayúscula inicial y modelo.
        val marca = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$marca ${Build.MODEL}"
    }

    /** URL de la web externa. Solo en una compilación depurable se puede
     *  sustituir con un archivo web_url.txt. */
    private fun webUrl(): String {
        // FLAG_DEBUGGABLE comes from the installed package, so release builds always return the
        // fixed URL.
        val debug = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val f = File(base, "web_url.txt")
        return if (debug && f.exists()) f.readText().trim()
        else "https://www.app-web.example"
    }

    // ---------- procesos ----------

    private fun entorno(pb: ProcessBuilder): ProcessBuilder {
        pb.environment().apply {
            put("LD_LIBRARY_PATH", File(runtime, "lib").path)
            put("HOME", base.path)
            put("TMPDIR", ctx.cacheDir.path)
            put("SSL_CERT_FILE", File(runtime, "cert.pem").path)
            put("LANG", "es_ES.UTF-8")
        }
        // stderr is merged into stdout so that one reader drains both. An undrained pipe can block
        // the child once it fills.
        pb.redirectErrorStream(true)
        return pb
    }

    private fun ejecutar(orden: List<String>, prefijo: String) {
        val p = entorno(ProcessBuilder(orden)).directory(contenido).start()
        // This blocks until the data-preparation script exits, logging each line as it arrives.
        p.inputStream.bufferedReader().forEachLine { Registro.anotar(prefijo + it) }
        val code = p.waitFor()
        // A non-zero exit is only logged; the start continues and the web is launched anyway.
        if (code != 0) Registro.anotar("${prefijo}terminó con código $code")
    }

    private fun arrancarWeb(ini: File, web: File, puerto: Int) {
        val pb = entorno(
            ProcessBuilder(
                php.path, "-c", ini.path,
                "-S", "127.0.0.1:$puerto",
                "-t", web.path,
                File(contenido, "src/entrada.php").path,
            )
        ).directory(web)
        // Varios trabajadores: una petición lenta no bloquea las demás.
        pb.environment()["PHP_CLI_SERVER_WORKERS"] = "4"
        val p = pb.start()
        // Only the web and motor servers are tracked for parar(). Processes from ejecutar and
        // actualizar are not added here.
        procesos.add(p)
        Thread {
            p.inputStream.bufferedReader().forEachLine {
                // El servidor embebido anota cada petición; solo se guardan los demás mensajes.
                if (!it.contains(Regex("""127\.0\.0\.1:\d+ (Accepted|Closing|\[\d{3}\])|Development Server"""))) {
                    Registro.anotar("[web] $it")
                }
            }
            // parando is volatile so this thread sees the flag set by parar() and stays quiet
            // during an intended stop.
            if (!parando) Registro.anotar("[web] el servidor interno se ha parado (código ${runCatching { p.exitValue() }.getOrNull()}).")
        }.apply { isDaemon = true }.start()
    }

    private fun arrancarMotor(motor: File) {
        val motorAndroid = File(contenido, "motor_android")
        val pb = entorno(ProcessBuilder(node.path, File(motor, "server.js").path))
            .directory(motor)
        pb.environment().apply {
            // sustitutos is listed before node_modules, so a module present in both resolves to
            // the sustitutos copy.
            put("NODE_PATH", listOf(File(motorAndroid, "sustitutos").path, File(motorAndroid, "node_modules").path).joinToString(":"))
            put("NODE_ENV", "production")
            put("PORT", "$puertoMotor")
            put("HOST", "127.0.0.1")
            put("BROWSER_COUNT", "1")
            put("MAX_CONCURRENT", "3")
            // El puente con la app nativa y su testigo.
            put("DP_PUENTE", "http://127.0.0.1:${puente.puerto}")
            put("DP_PUENTE_TOKEN", puente.testigo)
            put("DP_DEVTOOLS", devtools)
        }
        val p = pb.start()
        procesos.add(p)
        Thread {
            p.inputStream.bufferedReader().forEachLine { Registro.anotar("[motor] $it") }
            if (!parando) Registro.anotar("[motor] se ha parado (código ${runCatching { p.exitValue() }.getOrNull()}).")
        }.apply { isDaemon = true }.start()
    }

    private fun puertoLibre(): Int =
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun esperarPuerto(puerto: Int, ms: Long): Boolean {
        val limite = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < limite) {
            try {
                // Each attempt costs up to 300 ms of connect plus 200 ms of sleep, so about 40
                // attempts fit in 20 s.
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", puerto), 300) }
                return true
            } catch (e: Exception) {
                Thread.sleep(200)
            }
        }
        return false
    }
}
