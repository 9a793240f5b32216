package app.pritanix.data.repository

import app.pritanix.data.remote.dto.IceConfigurationDto
import app.pritanix.data.remote.dto.LiveSessionDto
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.IceServer
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession

/**
 * Members are rebuilt one for one in the DTO's order; an empty member list stays empty.
 */
private fun LiveSessionDto.toDomain(): LiveSession {
    return LiveSession(
        sessionId = sessionId,
        conversationId = conversationId,
        noteId = noteId,
        roomId = roomId,
        initiatorDeviceId = initiatorDeviceId,
        createdAt = createdAt,
        expiresAt = expiresAt,
        serverTimeMillis = serverTimeMillis,
        members = members.map { LiveMember(it.userId, it.deviceId, it.identityPublicKey) },
    )
}

/**
 * Each ICE server keeps its urls, username and credential as given.
 */
private fun IceConfigurationDto.toDomain(): IceConfiguration {
    return IceConfiguration(
        servers = iceServers.map { IceServer(it.urls, it.username, it.credential) },
        expiresAt = expiresAt,
    )
}
