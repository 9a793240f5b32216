/*
 * Protobuf message carrying one chunk of an image's bytes, tagged with the image id, the chunk's
 * index and the total chunk count.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class StickerImageChunkDto(
  @ProtoNumber(1) val imageId: String = "",
  @ProtoNumber(2) val index: Int = 0,
  @ProtoNumber(3) val count: Int = 0,
  @ProtoNumber(4) val data: ByteArray = ByteArray(0),
)
