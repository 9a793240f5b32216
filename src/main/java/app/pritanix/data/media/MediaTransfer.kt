/*
 * Moves media blobs over HTTP with the injected OkHttp client and computes SHA-256 digests. upload
 * PUTs a file with caller-supplied headers and throws IOException on any non-success status.
 * download streams the body into a sibling ".partial" file, compares its digest when one is
 * expected, then moves it onto the destination. downloadUnverified is download with a null digest.
 * The companion's sha256Of also serves MediaCache's re-verification.
 */
package app.pritanix.data.media

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Byte transfer and integrity for media blobs.
 */
@Singleton
class MediaTransfer
    @Inject
    constructor(private val client: OkHttpClient) {
        /**
         * PUT [file] to [url] with the given [headers].
         */
        fun upload(
            url: String,
            headers: Map<String, String>,
            file: File,
            mimeType: String,
        ) {
            val request =
                Request.Builder()
                    .url(url)
                    .put(file.asRequestBody(mimeType.toMediaType()))
                    .apply { headers.forEach { (name, value) -> header(name, value) } }
                    .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Upload rejected with status ${response.code}.")
            }
        }

        /**
         * Download [url] to [destination] without any digest comparison.
         */
        fun downloadUnverified(
            url: String,
            destination: File,
        ) = download(url, destination, expectedSha256 = null)

        /**
         * Stream [url] to a temp file, verify its SHA-256 digest when
         * [expectedSha256] is given, then move it to [destination]. The temp
         * file never survives the call.
         */
        fun download(
            url: String,
            destination: File,
            expectedSha256: String?,
        ) {
            // Staging in a sibling temp file means the destination is only written after the whole
            // body arrived and passed the digest check, so a failed download leaves any existing
            // destination as it was.
            val partial = File(destination.parentFile, "${destination.name}.partial")
            partial.parentFile?.mkdirs()
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Download failed with status ${response.code}.")
                    val body = response.body ?: throw IOException("Empty download body.")
                    partial.outputStream().use { body.byteStream().copyTo(it) }
                }
                if (expectedSha256 != null) {
                    if (!sha256Of(partial).equals(expectedSha256, ignoreCase = true)) {
                        throw IOException("Downloaded bytes did not match the expected digest.")
                    }
                }
                // When renameTo returns false, the verified bytes are copied over any existing
                // destination instead.
                if (!partial.renameTo(destination)) {
                    partial.copyTo(destination, overwrite = true)
                }
            } finally {
                // After a successful rename this delete finds nothing; after a copy or any
                // exception it removes the leftover temp file.
                partial.delete()
            }
        }

        companion object {
            fun sha256Of(file: File): String = file.inputStream().use { sha256Of(it) }

            /** Lowercase hex SHA-256 of the rest of [stream]; the stream is not closed. */
            fun sha256Of(stream: InputStream): String {
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    // A 64 KiB buffer only yields -1 at end of stream, which ends the loop.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
                // Each digest byte becomes two lowercase hex characters, giving 64 characters for
                // the 32-byte digest.
                return digest.digest().joinToString("") { "%02x".format(it) }
            }
        }
    }
