package app.pritanix.core.ui.nibi

import app.pritanix.core.R

/**
 * The Nibi mascot expressions, each backed by a drawable resource.
 */
enum class NibiMascotKind(internal val res: Int) {
    /**
     * The internal res lets outside modules pick an expression but not the drawable id.
     */
    Hey(R.drawable.nibi_mascot_hey),
    Writing(R.drawable.nibi_mascot_writing),
    Love(R.drawable.nibi_mascot_love),
    Question(R.drawable.nibi_mascot_question),
    Surprised(R.drawable.nibi_mascot_surprised),
    Wink(R.drawable.nibi_mascot_wink),
}
