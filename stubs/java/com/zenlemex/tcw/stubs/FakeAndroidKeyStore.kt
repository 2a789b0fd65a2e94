/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
 * name whose KeyStore holds keys in memory and whose AES KeyGenerator takes a KeyGenParameterSpec
 * and stores the key under its alias, as WidgetStore uses them. The start and the tests add it
 * with install(); the app's own code never does.
 */
package com.zenlemex.tcw.stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Keys sit in one static in-memory map shared by every Store and generator, so they vanish with
 * the process and their raw bytes stay readable, unlike AndroidKeyStore, which persists keys and
 * keeps them unexportable.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
        override fun engineGenerateKey(): SecretKey {
            // Always 256-bit, ignoring the spec's key size, modes and purposes, which
            // AndroidKeyStore enforces.
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            keys[requireNotNull(alias) { "init with a KeyGenParameterSpec first" }] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")

        /** Replaces any copy that another Robolectric sandbox's class loader added. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
