/*
 * Translates failures thrown by Retrofit, Firebase Auth, JSON decoding and I/O into DomainError
 * values, so callers handle a single error type. HTTP failures keep their status code and add a
 * service code that serviceCode pulls from the JSON error body, while Firebase auth failures get
 * fixed status and code pairs.
 */
package app.pritanix.data.repository

import app.pritanix.data.remote.ReauthenticationRequiredException
import app.pritanix.domain.error.DomainError

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

import java.io.IOException

import kotlin.io.use

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import retrofit2.HttpException

private const val MAX_ERROR_BODY = 4096L

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Branches are tried from top to bottom and the first type match wins; any throwable not listed
 * here becomes Unknown.
 */
internal fun Throwable.toDomainError(): DomainError = when (this) {
    is HttpException -> DomainError.Service(code(), serviceCode())
    is FirebaseNetworkException -> DomainError.Offline
    is FirebaseTooManyRequestsException -> DomainError.Service(429, null)
    is FirebaseAuthUserCollisionException -> DomainError.Service(409, "EMAIL_IN_USE")
    is FirebaseAuthWeakPasswordException -> DomainError.Service(400, "VALIDATION_ERROR")
    is FirebaseAuthInvalidUserException, is FirebaseAuthInvalidCredentialsException ->
        DomainError.Service(401, "INVALID_LOGIN")
    is ReauthenticationRequiredException ->
        DomainError.Service(401, "REAUTHENTICATION_REQUIRED")
    is SerializationException -> DomainError.Malformed
    is IOException -> DomainError.Offline
    else -> DomainError.Unknown
}

// Reads "error.code" from the error body; bodies larger than MAX_ERROR_BODY are ignored.
private fun HttpException.serviceCode(): String? = runCatching {
    val body = response()?.errorBody() ?: return null
    val raw = body.use { responseBody ->
        val source = responseBody.source()
        // request returns true only when at least MAX_ERROR_BODY + 1 bytes are buffered, so a
        // 5000-byte body yields null, while a 300-byte body returns false with all 300 bytes
        // already in the buffer; the return exits serviceCode itself because runCatching is
        // inline.
        if (source.request(MAX_ERROR_BODY + 1)) return null
        source.buffer.readUtf8()
    }
    // A body such as {"error":{"code":"X"}} gives X, while a numeric code, a missing key or
    // unparsable text gives null.
    val error = errorJson.parseToJsonElement(raw).jsonObject["error"] as? JsonObject
    (error?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content
}.getOrNull()
