// Stand-in for Firebase Auth, for running the app under Robolectric: signs in in-process from a Google
// ID token (a JWT), giving a uid derived stably from the token's "sub".
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.util.Base64

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseUser internal constructor(val uid: String)

interface AuthResult {
    val user: FirebaseUser?
}

abstract class AuthCredential internal constructor()

class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential()

class GoogleAuthProvider private constructor() {
    companion object {
        /**
         * accessToken is ignored, so a credential built from an access token alone fails sign-in
         * in this stub with "No Google ID token".
         */
        @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
            GoogleAuthCredential(idToken)
    }
}

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    /**
     * Completes at once and never checks the token's signature, unlike Firebase; the uid comes
     * from hashing "sub" rather than being assigned by a Firebase project.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val signedIn = userFrom(credential)
        currentUser = signedIn
        Tasks.forResult(object : AuthResult { override val user = signedIn })
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    // Reads "sub" from the token's payload; the uid is the first 28 hex chars of SHA-256(sub).
    private fun userFrom(credential: AuthCredential): FirebaseUser {
        fun invalid(why: String): Nothing = throw FirebaseAuthException(why)
        val token = (credential as? GoogleAuthCredential)?.idToken ?: invalid("No Google ID token")
        val parts = token.split('.')
        if (parts.size != 3) invalid("The Google ID token is not a JWT")
        val payload = try {
            String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            invalid("The Google ID token's payload is not base64url")
        }
        val sub = Regex("\"sub\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(payload)?.groupValues?.get(1)
            ?.takeIf { it.isNotEmpty() } ?: invalid("The Google ID token has no sub")
        val hash = MessageDigest.getInstance("SHA-256").digest(sub.toByteArray()).joinToString("") { "%02x".format(it) }
        return FirebaseUser(hash.take(28))
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}
