// Sustituto del almacén de claves de Android ("AndroidKeyStore"), que Robolectric no trae:
// un proveedor JCA con el KeyStore y el generador AES, con las claves en memoria.
package es.dallato.app.anfitrion

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AlmacenAndroid : Provider("AndroidKeyStore", "1.0", "Almacén de claves en memoria") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", GeneradorAes::class.java.name)
    }

    companion object {
        val claves = ConcurrentHashMap<String, Key>()
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = claves[alias]
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(claves.keys.toList())
        override fun engineSize() = claves.size
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            claves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Como en Android: la clave generada queda guardada en el almacén con el alias del spec. */
    class GeneradorAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Falta KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { azar = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Generador sin iniciar")
            val bits = if (s.keySize > 0) s.keySize else 256
            val clave = SecretKeySpec(ByteArray(bits / 8).also { azar.nextBytes(it) }, "AES")
            claves[s.keystoreAlias] = clave
            return clave
        }
    }
}
