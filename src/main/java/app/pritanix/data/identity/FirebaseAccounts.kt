/*
 * Wraps FirebaseAuth's callback-based Tasks as suspend calls for account sign-up, sign-in, email
 * verification and ID-token retrieval. Each operation starts a FirebaseAuth call and suspends in
 * awaitResult until its Task completes, so Task failures surface as thrown exceptions. All session
 * state lives in FirebaseAuth's currentUser, so reload, resendVerification, idToken and the
 * properties depend on a prior sign-in. Only idToken converts failures, through classify, into
 * AuthTokenException subtypes.
 */
package app.pritanix.data.identity

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** [AccountProvider] backed by [FirebaseAuth]. */
@Singleton
class FirebaseAccounts @Inject constructor(private val auth: FirebaseAuth) : AccountProvider {

    override suspend fun signUp(email: String, password: String, displayName: String) {
        val result = auth.createUserWithEmailAndPassword(email, password).awaitResult()
        // Throws IllegalStateException if Firebase reports success without a user.
        val user = checkNotNull(result.user)
        user.updateProfile(
            UserProfileChangeRequest.Builder().setDisplayName(displayName).build()
        ).awaitResult()
        // The account already exists by this point, so a failure here or in updateProfile is
        // thrown after creation.
        user.sendEmailVerification().awaitResult()
    }

    override suspend fun signIn(email: String, password: String): Boolean {
        val result = auth.signInWithEmailAndPassword(email, password).awaitResult()
        // Valid credentials for an unverified address still sign the user in but return false.
        return result.user?.isEmailVerified == true
    }

    override suspend fun signInWithGoogle(googleIdToken: String) {
        val credential = GoogleAuthProvider.getCredential(googleIdToken, null)
        auth.signInWithCredential(credential).awaitResult()
    }

    override suspend fun reload(): Boolean {
        val user = auth.currentUser ?: return false
        user.reload().awaitResult()
        // Reads currentUser again after reload so the verified flag reflects the refreshed server
        // state.
        return auth.currentUser?.isEmailVerified == true
    }

    override suspend fun resendVerification() {
        // Does nothing when nobody is signed in.
        auth.currentUser?.sendEmailVerification()?.awaitResult()
    }

    override val uid: String? get() = auth.currentUser?.uid

    override suspend fun idToken(forceRefresh: Boolean): String {
        val user = auth.currentUser ?: throw AuthTokenException.NotSignedIn()
        val tokenResult = try {
            user.getIdToken(forceRefresh).awaitResult()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw classify(e)
        }
        return tokenResult.token ?: throw AuthTokenException.Unavailable(IllegalStateException("no token"))
    }

    /**
     * Invalid user or credential means the session is gone; anything else is treated as temporary
     * unavailability.
     */
    private fun classify(failure: Exception): AuthTokenException = when (failure) {
        is FirebaseAuthInvalidUserException,
        is FirebaseAuthInvalidCredentialsException,
        -> AuthTokenException.SessionInvalid(failure)

        else -> AuthTokenException.Unavailable(failure)
    }

    override val displayName: String? get() = auth.currentUser?.displayName?.takeIf { it.isNotBlank() }

    override val pendingEmail: String?
        get() {
            val user = auth.currentUser ?: return null
            // An address counts as pending only while unverified.
            return if (user.isEmailVerified) null else user.email
        }

    override fun signOut() {
        auth.signOut()
    }
}

/** Suspends until the [Task] completes, returning its result or throwing its failure. */
internal suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        val exception = task.exception
        when {
            exception != null -> continuation.resumeWithException(exception)
            // A canceled Task cancels the coroutine, so the caller sees a CancellationException.
            task.isCanceled -> continuation.cancel()
            else -> continuation.resume(task.result)
        }
    }
}
