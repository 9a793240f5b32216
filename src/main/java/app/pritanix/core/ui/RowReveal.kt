package app.pritanix.core.ui

/** Which end of a row, if any, is revealed. */
enum class RowReveal { NONE, LEADING, TRAILING }
