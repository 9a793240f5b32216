/*
 * Converts written text between the domain WrittenText and the wire PlacedTextDto carried in
 * sticker envelopes, sending the font as its integer wire value.
 */
package app.pritanix.feature.live

import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.WrittenText
import app.pritanix.feature.live.wire.PlacedTextDto

/**
 * Text and both colours are copied unchanged, so only the font changes form.
 */
internal fun WrittenText.toDto(): PlacedTextDto =
    PlacedTextDto(text = text, font = font.toWire(), textArgb = textArgb, backgroundArgb = backgroundArgb)

// Empty text decodes to no written text at all.
internal fun PlacedTextDto.toDomain(): WrittenText? =
    if (text.isEmpty()) null
    else WrittenText(
        text = text,
        font = font.toTextFont(),
        textArgb = textArgb,
        backgroundArgb = backgroundArgb,
    )

private fun TextFont.toWire(): Int = wire

private fun Int.toTextFont(): TextFont = TextFont.fromWire(this)
