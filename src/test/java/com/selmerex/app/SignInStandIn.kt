/*
 * Stand-in for the Google sign-in service behind Credential Manager (sign-in is not rebuilt): a
 * Robolectric shadow of the framework CredentialManager, set for every test in
 * robolectric.properties. It answers with a Google ID token credential carrying the token of the
 * setting quans.signin_id_token, or, when that is not set, with "no credential".
 */
package com.selmerex.app

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class SignInStandIn {
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val token = System.getProperty("quans.signin_id_token")
        executor.execute {
            if (token.isNullOrBlank()) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "stand-in: no account"))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId("stand-in@localhost").setIdToken(token).build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }
}
