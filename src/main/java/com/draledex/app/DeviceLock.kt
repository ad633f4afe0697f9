/*
 * Runs a one-shot user check before calling ok, choosing the system prompt by API level. API 30+
 * uses BiometricPrompt with weak biometrics or the device credential, 29 uses the older credential
 * flag, and earlier versions launch the keyguard confirm screen through a result launcher. ask
 * returns whether a prompt was shown, and busy stays true until success, an error, a result or a
 * failed start.
 */
package com.draledex.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

// Confirms the user with biometrics or the device passcode.
class DeviceLock(private val activity: ComponentActivity) {
    private var done: (() -> Unit)? = null
    var busy = false
        private set

    /**
     * Registered at construction because androidx requires launchers to be registered before the
     * activity is started, so DeviceLock must be created early, such as in a field initializer or
     * onCreate.
     */
    private val old: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        busy = false
        // Only RESULT_OK runs the stored callback; a cancelled screen just clears busy.
        if (it.resultCode == Activity.RESULT_OK) done?.invoke()
        done = null
    }

    fun ask(reason: String, ok: () -> Unit): Boolean {
        busy = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val auth = Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL
                val p = BiometricPrompt.Builder(activity)
                    .setTitle(reason)
                    .setAllowedAuthenticators(auth)
                    .build()
                p.authenticate(CancellationSignal(), activity.mainExecutor, callback(ok))
                return true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val p = BiometricPrompt.Builder(activity)
                    .setTitle(reason)
                    .setDeviceCredentialAllowed(true)
                    .build()
                p.authenticate(CancellationSignal(), activity.mainExecutor, callback(ok))
                return true
            }
            // Older systems have no unified prompt: fall back to the
            // passcode screen itself.
            val k = activity.getSystemService(KeyguardManager::class.java)
            @Suppress("DEPRECATION")
            val intent: Intent? = k?.createConfirmDeviceCredentialIntent(reason, null)
            // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set,
            // so ask returns false and ok never runs.
            if (intent != null) {
                done = ok
                old.launch(intent)
                return true
            }
            busy = false
            return false
        } catch (e: Exception) {
            busy = false
            done = null
            return false
        }
    }

    private fun callback(ok: () -> Unit) = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            busy = false
            ok()
        }
        // Errors, including the user cancelling, leave ok uncalled. onAuthenticationFailed is not
        // overridden, so a rejected attempt keeps the prompt open and busy true.
        override fun onAuthenticationError(code: Int, msg: CharSequence) {
            busy = false
        }
    }
}
