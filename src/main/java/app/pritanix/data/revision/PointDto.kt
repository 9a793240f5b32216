/*
 * Holds one protobuf-encoded point whose coordinates default to zero, while pressure and time
 * offset stay null when absent.
 */
package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class PointDto(
    @ProtoNumber(1) val x: Float = 0f,
    @ProtoNumber(2) val y: Float = 0f,
    @ProtoNumber(3) val pressure: Float? = null,
    @ProtoNumber(4) val timeOffsetMillis: Int? = null,
)
