/*
 * Stand-in for Google Play services' credential provider (no device here has Play services). It
 * is registered in the manifest the way credentials-play-services-auth registers its provider,
 * and answers a GetGoogleIdOption with a Google ID token credential for the device's Google
 * account. The account is the system property google.account (default parent@example.com); an
 * empty value means a device without accounts, which gets NoCredentialException. The token is an
 * unsigned JWT whose "sub" is derived from the e-mail, so one account always gets one identity.
 */
package com.google.android.gms.auth.stub

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.concurrent.Executor

class GoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = System.getProperty("google.account", "parent@example.com")
        executor.execute {
            when {
                option == null -> callback.onError(GetCredentialUnsupportedException("Only Google ID tokens"))
                email.isEmpty() -> callback.onError(NoCredentialException("No Google account on this device"))
                else -> callback.onResult(GetCredentialResponse(
                    GoogleIdTokenCredential.Builder().setId(email).setIdToken(token(email, option.serverClientId)).build()
                ))
            }
        }
    }

    private fun token(email: String, audience: String): String {
        val sub = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(21)
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part("""{"alg":"none"}""") + "." + part("""{"sub":"$sub","email":"$email","aud":"$audience"}""") + "."
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException()
}
