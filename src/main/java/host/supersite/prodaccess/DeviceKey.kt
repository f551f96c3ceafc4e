/*
 * Keeps one P-256 EC signing key in Android KeyStore under a fixed alias. publicKey creates the
 * key on first use and exports only its public part. sign shows a strong-biometric prompt that
 * unlocks that key for a single signature. Because sign only loads an existing key, publicKey has
 * to have run once before it. Neither keeps the key in memory; each call opens the store afresh,
 * so the alias entry is the only shared state.
 */
package host.supersite.prodaccess

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 设备密钥：Android KeyStore 中的 EC 签名密钥，每次签名前弹生物识别。
 * 对外只提供公钥。
 */
object DeviceKey {
    /**
     * The one entry that both publicKey and sign address.
     */
    private const val ALIAS = "prod-access-device-v1"

    /**
     * load(null) initialises the provider-backed store; a new instance is made on every call.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** 取（或首次生成）设备密钥的公钥（X.509 的 Base64） */
    fun publicKey(): String {
        val ks = store()
        // Generation happens only when the alias is absent, so repeated calls export the same key.
        if (!ks.containsAlias(ALIAS)) {
            val gen =
                    KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_EC,
                            "AndroidKeyStore"
                    )
            gen.initialize(
                    KeyGenParameterSpec.Builder(
                                    ALIAS,
                                    KeyProperties.PURPOSE_SIGN
                            )
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            // 每次签名都要现场生物识别（时间窗 0）；录入新指纹后密钥作废
                            .setUserAuthenticationRequired(true)
                            .setUserAuthenticationParameters(
                                    0,
                                    KeyProperties.AUTH_BIOMETRIC_STRONG
                            )
                            .setInvalidatedByBiometricEnrollment(true)
                            .build()
            )
            // The returned pair is discarded; the key is read back from the store below.
            gen.generateKeyPair()
        }
        // 硬件保护断言：密钥不在安全硬件内时直接失败
        val key = ks.getKey(ALIAS, null)
        // If KeyInfo reports the key outside secure hardware, check throws, and the generated key
        // stays stored.
        val hw =
                KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                        .getKeySpec(key, KeyInfo::class.java)
                        .isInsideSecureHardware
        check(hw) { "设备没有可用的硬件密钥保护，不能配对" }
        // Exports the certificate's public key in X.509 encoding as single-line Base64.
        return Base64.encodeToString(ks.getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)
    }

    /** 触发生物识别后用设备密钥签名，返回签名的 Base64 */
    suspend fun sign(
            activity: FragmentActivity,
            bytes: ByteArray,
            title: String,
            subtitle: String
    ): String = suspendCancellableCoroutine { cont ->
        val mgr = BiometricManager.from(activity)
        // Without an enrolled strong biometric the coroutine fails at once and no prompt is shown.
        if (mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
                        BiometricManager.BIOMETRIC_SUCCESS
        ) {
            cont.resumeWithException(IllegalStateException("请先在系统设置中录入指纹"))
            return@suspendCancellableCoroutine
        }
        try {
            val sig = Signature.getInstance("SHA256withECDSA")
            // A missing key makes this cast throw, which the outer catch turns into a failed
            // result. With a zero-second window, sig stays unusable until the prompt succeeds.
            sig.initSign(store().getKey(ALIAS, null) as PrivateKey)
            val prompt =
                    BiometricPrompt(
                            activity,
                            ContextCompat.getMainExecutor(activity),
                            object : BiometricPrompt.AuthenticationCallback() {
                                override fun onAuthenticationSucceeded(
                                        result: BiometricPrompt.AuthenticationResult
                                ) {
                                    // Guards against resuming a coroutine that was already
                                    // cancelled.
                                    if (!cont.isActive) return
                                    try {
                                        val authSig =
                                                requireNotNull(result.cryptoObject?.signature)
                                        authSig.update(bytes)
                                        cont.resume(
                                                Base64.encodeToString(
                                                        authSig.sign(),
                                                        Base64.NO_WRAP
                                                )
                                        )
                                    } catch (e: Exception) {
                                        cont.resumeWithException(e)
                                    }
                                }
                                // Receives errors such as the negative button, timeout or lockout,
                                // and their text becomes the exception message. A rejected
                                // fingerprint is not handled here, so the prompt stays open.
                                override fun onAuthenticationError(
                                        errorCode: Int,
                                        errString: CharSequence
                                ) {
                                    if (cont.isActive)
                                            cont.resumeWithException(
                                                    IllegalStateException(errString.toString())
                                            )
                                }
                            }
                    )
            // Cancelling the caller's coroutine dismisses the prompt.
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
            // The CryptoObject ties this prompt to sig, so success unlocks exactly that signature.
            prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                            .setNegativeButtonText("取消")
                            .build(),
                    BiometricPrompt.CryptoObject(sig)
            )
        } catch (e: Exception) {
            // Guarded so that an earlier resume is not repeated.
            if (cont.isActive) cont.resumeWithException(e)
        }
    }
}
