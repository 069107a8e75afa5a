// Stand-in for the device's Android Keystore, which Robolectric (this app's host here) lacks: a JCE provider
// named "AndroidKeyStore" with a KeyStore of in-memory secret keys and an AES KeyGenerator that takes a
// KeyGenParameterSpec. Surefire registers it once per JVM (HostListener), before any app starts.
package hosting

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Adds the provider only when none named "AndroidKeyStore" exists, so a second run start in the
 * same JVM does not register it twice.
 */
class HostListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }
}

/**
 * Maps the KeyStore type and the AES KeyGenerator to classes by name; the JCA instantiates them
 * reflectively through their no-argument constructors.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * One map shared by every Store and Generator in the JVM, so a key generated anywhere is
         * visible to any loaded KeyStore for the rest of the run.
         */
        val keys = ConcurrentHashMap<String, SecretKey>()
    }

    class Store : KeyStoreSpi() {
        /**
         * Load and store ignore their stream and password; the map is the only storage.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * Every entry is a secret-key entry; absent aliases give null.
         */
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) = keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // A key that is not a SecretKey fails the cast with ClassCastException.
            keys[alias] = key as SecretKey
        }
        /**
         * Raw key bytes and certificate entries are refused; the certificate queries below report
         * none.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Used when the spec gives no positive size.
         */
        private var size = 256

        // The spec is Android's KeyGenParameterSpec from the app's class loader, so it is read reflectively.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            // Any non-positive key size from the spec falls back to 256.
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }
        /**
         * Both plain init forms throw, so only spec-based init works.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * A real AES key from the SunJCE provider, stored under the spec's alias and replacing any
         * earlier key there.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[alias] = it }
    }
}
