/*
 * Carries a stroke, image or text operation for protobuf encoding under field numbers 1 to 3; any
 * absent kind stays null.
 */
package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
internal data class OperationDto(
    @ProtoNumber(1) val stroke: StrokeOperationDto? = null,
    @ProtoNumber(2) val image: ImageOperationDto? = null,
    @ProtoNumber(3) val text: TextOperationDto? = null,
)
