/*
 * Registers an in-memory JCA provider under the AndroidKeyStore name so SecurePrefs can create and
 * find AES keys under Robolectric. Generator makes a plain AES key of the requested size and puts
 * it in the shared keys map under the spec's alias. Store answers lookups, alias checks and
 * deletes from that same map. install must run before the app asks for keys, and each call starts
 * from an empty map.
 */
package com.example

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * What a device has and Robolectric leaves out: the "AndroidKeyStore" provider, here holding the
 * app's AES keys in memory, so SecurePrefs encrypts as on a device. [install] starts it empty,
 * as a new device's keystore is.
 */
class FakeAndroidKeyStore : Provider(NAME, 1.0, "in-memory AndroidKeyStore") {
    init {
        // JCA creates these classes by reflection when a KeyStore or AES KeyGenerator is requested
        // from this provider.
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Takes a snapshot of the aliases, so later changes to the map do not affect the
         * enumeration.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        /**
         * Nothing to load: the keys live only in the companion's map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        /**
         * Only a KeyGenParameterSpec is accepted; any other spec makes the cast throw.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * With no provider named, getInstance picks the highest-priority AES provider. install
         * appends this one last, so the JDK's generator makes the key, not this class. The result
         * is then stored under the spec's alias.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey().also { keys[spec.keystoreAlias] = it }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Shared by every Store and Generator and by all tests in the JVM, which is why install
         * clears it.
         */
        val keys = HashMap<String, SecretKey>()

        fun install() {
            keys.clear()
            // Removing first matters because addProvider does nothing while a provider with this
            // name is registered.
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
