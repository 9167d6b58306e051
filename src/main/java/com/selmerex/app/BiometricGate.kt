/*
 * The app lock: a switch in SharedPreferences, locked when on and the device can authenticate,
 * and a biometric or device-credential prompt that calls onOk on success and onFail on an error
 * or cancel.
 */
package com.selmerex.app

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricGate {
    private const val AUTH = BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("applock", Context.MODE_PRIVATE)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("on", on).apply()
    }

    fun shouldLock(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false) &&
        BiometricManager.from(ctx).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS

    fun prompt(activity: FragmentActivity, onOk: () -> Unit, onFail: () -> Unit) {
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFail()
            }
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("퀀스 잠금 해제")
                .setAllowedAuthenticators(AUTH)
                .build()
        )
    }
}
