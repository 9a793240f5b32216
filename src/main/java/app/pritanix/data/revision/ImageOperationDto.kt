/*
 * Holds one image operation as a protobuf record, pairing the image and its author's user and
 * device with a part index and placement geometry.
 */
package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Decoding matches fields by their ProtoNumber tags, not by names, so changing a tag breaks
 * reading data that was already stored. Absent fields decode to their defaults.
 */
@Serializable
internal data class ImageOperationDto(
    @ProtoNumber(1)
    val imageId: String = "",
    @ProtoNumber(2)
    val authorUserId: String = "",
    @ProtoNumber(3)
    val authorDeviceId: String = "",
    @ProtoNumber(4)
    val partIndex: Int = 0,
    @ProtoNumber(5)
    val center: PointDto? = null,
    @ProtoNumber(6)
    val width: Float = 0f,
    @ProtoNumber(7)
    val rotationDegrees: Float = 0f,
    @ProtoNumber(8)
    val aspectRatio: Float = 0f,
    @ProtoNumber(9)
    val frame: ImageFrameDto? = null,
)
