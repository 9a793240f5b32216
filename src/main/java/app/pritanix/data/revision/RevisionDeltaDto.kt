package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Wire shape of a revision delta. Kotlinx-serialization's protobuf format needs field
 * numbers (`@ProtoNumber`), which this DTO carries.
 */
@Serializable
internal data class RevisionDeltaDto(
    @ProtoNumber(1) val formatVersion: Int = 0,
    @ProtoNumber(2) val canvas: CanvasAspectRatioDto? = null,
    @ProtoNumber(3) val operations: List<OperationDto> = emptyList(),
)
