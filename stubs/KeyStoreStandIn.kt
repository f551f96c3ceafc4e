/*
 * One provider object owns the map of held pairs, and its store, generator and factory engines all
 * share that map, so a pair the generator makes is the one the store and factory later find by
 * alias.
 */
package host.supersite.prodaccess.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the phone's secure key store, a device that Robolectric lacks: a JCA provider named "AndroidKeyStore"
 * (KeyStore, KeyPairGenerator "EC", KeyFactory "EC") that keeps its keys in memory. The keys themselves are made by
 * the first other provider that makes EC keys, and it reports them as held in secure hardware, as a phone with such
 * hardware does. [install] it inside the Robolectric sandbox before the app runs; each install starts empty.
 */
class KeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "stand-in for the phone's key store") {
    val held = mutableMapOf<String, KeyPair>()

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "EC") { Generator() }
        service("KeyFactory", "EC") { Factory() }
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, KeyStoreStandIn::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = make()
        })

    /** The certificate that the key store keeps beside a key; only its public key is read. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "stand-in certificate for $key"
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in held
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineAliases() = Collections.enumeration(held.keys.toList())
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = alias in held
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        /**
         * This gives no creation date, where the phone's key store records when each key was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun generateKeyPair(): KeyPair {
            val maker = Security.getProviders("KeyPairGenerator.EC").first { it !== this@KeyStoreStandIn }
            val pair = KeyPairGenerator.getInstance("EC", maker).apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            // Only the alias and curve of the spec are used. The phone's key store stores and
            // enforces the purposes and user-authentication settings, but here the private key
            // works without any fingerprint.
            held[spec.keystoreAlias] = pair
            return pair
        }
    }

    private inner class Factory : KeyFactorySpi() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = held.entries.first { it.value.private == key }.key
            val types = listOf(String::class.java, Boolean::class.java, Int::class.java, Int::class.java, Date::class.java,
                Date::class.java, Date::class.java, Int::class.java, Array<String>::class.java, Array<String>::class.java,
                Array<String>::class.java, Array<String>::class.java, Boolean::class.java, Int::class.java, Int::class.java,
                Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java,
                Boolean::class.java, Int::class.java, Int::class.java)
            // Alias, then inside secure hardware; the rest keep their defaults.
            val values = types.mapIndexed { index, type ->
                when {
                    index == 0 -> alias
                    index == 1 -> true
                    // Every later field comes back false, zero or empty here, while the phone's
                    // key store reports the settings the key was made with.
                    type == Boolean::class.java -> false
                    type == Int::class.java -> 0
                    type == Array<String>::class.java -> arrayOf<String>()
                    else -> null
                }
            }
            return ReflectionHelpers.callConstructor(KeyInfo::class.java,
                *types.zip(values).map { (type, value) -> ClassParameter.from(type, value) }.toTypedArray()) as T
        }
        override fun engineGeneratePublic(keySpec: KeySpec?) = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?) = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?) = throw UnsupportedOperationException()
    }

    companion object {
        /** Puts a new, empty key store in place of any earlier one (the class belongs to one sandbox's loader). */
        fun install(): KeyStoreStandIn {
            Security.removeProvider("AndroidKeyStore")
            return KeyStoreStandIn().also { Security.addProvider(it) }
        }
    }
}
