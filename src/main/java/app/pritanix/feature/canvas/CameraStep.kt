package app.pritanix.feature.canvas

/**
 * O que a câmera mostra. As transições ficam em [CameraFlow].
 */
internal sealed interface CameraStep {
    /** A foto gravada em [path] diante do olho; [message] carrega um aviso de erro, se houver. */
    data class Review(val path: String, val message: Int? = null) : CameraStep

    /** O aparelho não ofereceu uma câmera útil. */
    data object Unavailable : CameraStep

    /**
     * O enquadramento vivo. [message] carrega o aviso do último erro, se houver.
     */
    data class Viewfinder(val message: Int? = null) : CameraStep

    /**
     * O disparo em andamento.
     */
    data object Capturing : CameraStep
}
