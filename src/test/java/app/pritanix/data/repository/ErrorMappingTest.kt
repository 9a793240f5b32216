package app.pritanix.data.repository

import app.pritanix.data.remote.ReauthenticationRequiredException
import app.pritanix.domain.error.DomainError
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import java.io.IOException
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ErrorMappingTest {
    /**
     * Builds a Retrofit HttpException with the given status and a JSON-typed body.
     */
    private fun httpError(status: Int, body: String) =
        HttpException(Response.error<Unit>(status, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun serverErrorBodyGivesStatusAndCode() {
        assertEquals(
            DomainError.Service(403, "DEVICE_NOT_REGISTERED"),
            httpError(403, """{"error":{"code":"DEVICE_NOT_REGISTERED"}}""").toDomainError(),
        )
        assertEquals(
            DomainError.Service(409, "STALE_BASE"),
            httpError(409, """{"error":{"code":"STALE_BASE","message":"x"},"extra":1}""").toDomainError(),
        )
    }

    @Test
    fun unreadableOrOversizedBodyKeepsOnlyTheStatus() {
        // A body that is not JSON keeps the status and leaves the code null.
        assertEquals(DomainError.Service(500, null), httpError(500, "oops").toDomainError())
        // A numeric code is not accepted as a code, so only the status is kept.
        assertEquals(DomainError.Service(400, null), httpError(400, """{"error":{"code":7}}""").toDomainError())
        // This body is over 5000 characters, and its well-formed code is still dropped, so bodies
        // of this length are not read for a code.
        val padded = """{"error":{"code":"GONE"},"pad":"${"x".repeat(5000)}"}"""
        assertEquals(DomainError.Service(410, null), httpError(410, padded).toDomainError())
    }

    @Test
    fun transportSignInAndDecodingFailures() {
        assertEquals(DomainError.Offline, IOException("down").toDomainError())
        assertEquals(DomainError.Malformed, SerializationException("bad").toDomainError())
        assertEquals(
            DomainError.Service(409, "EMAIL_IN_USE"),
            FirebaseAuthUserCollisionException("taken").toDomainError(),
        )
        assertEquals(
            DomainError.Service(401, "REAUTHENTICATION_REQUIRED"),
            ReauthenticationRequiredException().toDomainError(),
        )
        // An exception that matches none of the cases above maps to Unknown.
        assertEquals(DomainError.Unknown, IllegalStateException().toDomainError())
    }
}
