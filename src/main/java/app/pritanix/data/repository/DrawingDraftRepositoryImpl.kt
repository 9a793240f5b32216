/*
 * Persists drawing drafts through the DAO, with every call switched onto the injected dispatcher
 * and each outcome wrapped in an AppResult. Saving encodes the draft into an envelope and upserts
 * it under its key, and both loaders reverse that step. Each public method has an outer
 * runCatching that turns any exception into a storage failure.
 */
package app.pritanix.data.repository

import app.pritanix.data.drawing.DraftEnvelopeDto
import app.pritanix.data.drawing.draftJson
import app.pritanix.data.drawing.toDomain
import app.pritanix.data.drawing.toEnvelope
import app.pritanix.data.local.dao.DrawingDraftDao
import app.pritanix.data.local.entity.DrawingDraftEntity
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Implementation of [DrawingDraftRepository] that stores each draft as one envelope JSON row
 * per draft key, encoded as a [DraftEnvelopeDto].
 *
 * Payloads that fail to decode are treated as absent; all other errors surface as
 * [DomainError.Storage].
 */
@Singleton
class DrawingDraftRepositoryImpl @Inject constructor(
    private val dao: DrawingDraftDao,
    private val io: CoroutineDispatcher,
) : DrawingDraftRepository {

    /**
     * The inner runCatching turns a payload that fails to decode into Success(null), the same
     * result as a missing row, so only a throwing DAO call yields Failure.
     */
    override suspend fun load(draftKey: String): AppResult<DrawingDraft?> = withContext(io) {
        runCatching {
            dao.find(draftKey)?.let { entity ->
                runCatching { draftJson.decodeFromString<DraftEnvelopeDto>(entity.payload).toDomain() }
                    .getOrNull()
            }
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(DomainError.Storage) },
        )
    }

    /**
     * The returned map holds only keys whose rows exist and decode, so callers must treat absent
     * keys as having no draft. An empty collection runs no query and returns an empty map.
     */
    override suspend fun loadAll(draftKeys: Collection<String>): AppResult<Map<String, DrawingDraft>> =
        withContext(io) {
            runCatching {
                // Query the distinct keys in chunks of at most DraftQueryChunk.
                draftKeys.distinct().chunked(DraftQueryChunk)
                    .flatMap { dao.findAll(it) }
                    .mapNotNull { entity ->
                        runCatching { draftJson.decodeFromString<DraftEnvelopeDto>(entity.payload).toDomain() }
                            .getOrNull()
                            ?.let { entity.draftKey to it }
                    }.toMap()
            }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = { AppResult.Failure(DomainError.Storage) },
            )
        }

    /**
     * The timestamp is wall-clock milliseconds taken at save time.
     */
    override suspend fun save(draftKey: String, draft: DrawingDraft): AppResult<Unit> = withContext(io) {
        // Encoding runs inside runCatching, so a serialization error is reported as a storage
        // failure, just like a DAO error.
        runCatching {
            val payload = draftJson.encodeToString(DraftEnvelopeDto.serializer(), draft.toEnvelope())
            dao.upsert(
                DrawingDraftEntity(
                    draftKey = draftKey,
                    payload = payload,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }.fold(
            onSuccess = { AppResult.Success(Unit) },
            onFailure = { AppResult.Failure(DomainError.Storage) },
        )
    }

    override suspend fun clear(draftKey: String): AppResult<Unit> = withContext(io) {
        // The result is Success whenever the delete call returns without throwing.
        runCatching { dao.delete(draftKey) }.fold(
            onSuccess = { AppResult.Success(Unit) },
            onFailure = { AppResult.Failure(DomainError.Storage) },
        )
    }
}

/** Maximum number of keys passed to a single findAll query. */
private const val DraftQueryChunk = 500
