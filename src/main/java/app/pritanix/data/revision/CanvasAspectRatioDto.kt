package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Proto DTO for a canvas aspect ratio. */
@Serializable
internal data class CanvasAspectRatioDto(
    @ProtoNumber(1) val width: Int = 0,
    @ProtoNumber(2) val height: Int = 0,
)
