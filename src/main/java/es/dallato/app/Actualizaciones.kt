package es.dallato.app

import android.content.Context
import java.io.File

/**
 * Elige el contenido que se usa: el que trae la app (filesDir/contenido) o uno que haya
 * dejado el actualizador en filesDir/actualizaciones/<versión>. Gana el más nuevo; si
 * empatan, el de la app.
 */
class Actualizaciones(private val ctx: Context) {

    /** Un contenido: [raiz] tiene web/, motor/ y datos/proveedores.json. */
    class Contenido(val version: String, val origen: String, val raiz: File)

    fun elegir(): Contenido {
        val incluido = File(ctx.filesDir, "contenido")
        val bajados = File(ctx.filesDir, "actualizaciones").listFiles().orEmpty()
            .filter { File(it, "VERSION.txt").isFile && File(it, "web").isDirectory }
            .sortedBy { it.name }
            .map { Contenido(version(it), "actualización", it) }
        return bajados.fold(Contenido(version(incluido), "app", incluido)) { mejor, c ->
            if (comparar(c.version, mejor.version) > 0) c else mejor
        }
    }

    private fun version(raiz: File) =
        File(raiz, "VERSION.txt").takeIf { it.isFile }?.readText()?.trim() ?: "0"

    /** Compara versiones por sus números: 1.10 es más nueva que 1.9. */
    private fun comparar(a: String, b: String): Int {
        val x = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }
}
