package host.supersite.prodaccess.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the fingerprint sensor: Robolectric's BiometricPrompt shadow, which hands the app no CryptoObject on
 * success, extended so that [touch] (the enrolled finger) succeeds with the CryptoObject the prompt was given, as
 * the key store unlocks it. An error (cancel) goes through ShadowBiometricPrompt.authenticateCurrentSessionWithError.
 * Apply it with @Config(shadows = [Fingerprint::class]).
 */
@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = Build.VERSION_CODES.P, isInAndroidSdk = false)
class Fingerprint : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        super.authenticate(crypto, cancel, executor, callback)
        finger = {
            val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.java, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            executor.execute { callback.onAuthenticationSucceeded(result) }
        }
    }

    companion object {
        private var finger: (() -> Unit)? = null

        /** The enrolled finger on the sensor: the prompt that shows now succeeds and closes. */
        fun touch() {
            val succeed = checkNotNull(finger) { "no prompt shows" }
            finger = null
            reset()
            succeed()
        }
    }
}
