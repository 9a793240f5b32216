package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.Tool

/** How far above the resting thumb the bottom row's apex stands. */
internal const val FAN_FIRST_ROW_UP = 126f

internal const val FAN_TOOLS_UP = 48f

/**
 * The rows a wheel item bears, top row first.
 */
internal fun fanRowsFor(item: WheelItem): List<FanRow> = when (item) {
    WheelItem.Write -> listOf(FanRow.FONTS, FanRow.BOX_COLOUR, FanRow.TEXT_COLOUR, FanRow.BOX_OPACITY)
    WheelItem.Image -> listOf(FanRow.BORDER_COLOUR, FanRow.BORDER_WIDTH, FanRow.CORNER_RADIUS)
    is WheelItem.Brush -> when (item.tool) {
        Tool.ERASER -> listOf(FanRow.SIZE)
        Tool.FILL -> listOf(FanRow.INK, FanRow.OPACITY)
        else -> listOf(FanRow.INK, FanRow.SIZE, FanRow.OPACITY)
    }
}

/**
 * Where each row's apex sits above the thumb. The bottom row starts at
 * [FAN_FIRST_ROW_UP]; each row above stands higher by its own half plus the half
 * of the row below it.
 */
internal fun fanRowApexes(rows: List<FanRow>): Map<FanRow, Float> {
    // Insertion order stays bottom row first.
    val placed = LinkedHashMap<FanRow, Float>()
    var below: FanRow? = null
    var apex = FAN_FIRST_ROW_UP
    for (row in rows.asReversed()) {
        // For INK, SIZE, OPACITY: OPACITY 126, SIZE 126+27+27=180, INK 180+27+35=242.
        below?.let { apex += it.half + row.half }
        placed[row] = apex
        below = row
    }
    return placed
}

/**
 * The pile's full height above the thumb: the top row's apex plus its top margin.
 */
internal fun fanHeight(rows: List<FanRow>): Float {
    val apexes = fanRowApexes(rows)
    // With no rows, the height is the bottom apex alone.
    val outermost = rows.firstOrNull() ?: return FAN_FIRST_ROW_UP
    // For INK, SIZE, OPACITY: 242+30=272.
    return apexes.getValue(outermost) + outermost.topMargin
}

/**
 * Where the hairlines lie, bottom first: the first 98 above the thumb, then one
 * below each further row's apex by that row's half.
 */
internal fun fanHairlines(rows: List<FanRow>): List<Float> {
    // The first hairline is always 98, whatever the bottom row; for INK, SIZE, OPACITY the rest
    // are 180-27=153 and 242-35=207.
    val apexes = fanRowApexes(rows)
    return rows.asReversed().mapIndexed { i, row ->
        if (i == 0) FAN_FIRST_ROW_UP - 28f
        else apexes.getValue(row) - row.half
    }
}
