/*
 * Host stand-in for the device key store ("AndroidKeyStore" provider: KeyStore and AES KeyGenerator),
 * which the JVM lacks. Keys are plain JDK AES keys kept in memory for the life of the process, under the
 * alias the KeyGenParameterSpec names. Installed before each Robolectric test environment sets up the
 * application (TestEnvironmentLifecyclePlugin, registered in META-INF/services). Test class path only.
 */
package com.velvatro.app.stubs.keystore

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
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

private val keys = ConcurrentHashMap<String, SecretKey>()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "host stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
    }
}

class StandInKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on each call rather than the moment the key was stored, unlike
     * Android's key store.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases() = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Does nothing and keys are never persisted, whereas Android's key store throws
     * UnsupportedOperationException on store.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** Takes the alias and size from a KeyGenParameterSpec (read by reflection: the spec comes from the sandbox's class loader). */
class StandInAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
    }
    override fun engineGenerateKey(): SecretKey {
        val name = checkNotNull(alias) { "not initialised" }
        // Makes an ordinary exportable JDK key whose getEncoded() returns the key bytes, unlike
        // Android key store keys, which return null. The spec's purposes and block modes are not
        // enforced.
        return KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[name] = it }
    }
}

class AndroidKeyStoreStandIn : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = install()

    companion object {
        @JvmStatic
        fun install() {
            synchronized(Security::class.java) {
                if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
            }
        }
    }
}
