package app.pritanix.feature.canvas

import app.pritanix.core.R

/**
 * Transições da câmera — juntas, testáveis. O aviso de erro mora no [CameraStep.Viewfinder] ou na
 * [CameraStep.Review] que a transição devolve.
 */
internal object CameraFlow {
    /** Dispara SO com o enquadramento diante do olho: em qualquer outro passo nada muda. */
    fun shoot(step: CameraStep): CameraStep =
        if (step is CameraStep.Viewfinder) CameraStep.Capturing else step

    /** A foto foi gravada em [path]: abre a revisão. */
    fun captured(path: String): CameraStep = CameraStep.Review(path)

    /** A foto não foi gravada: volta ao enquadramento com o aviso de erro. */
    fun captureFailed(): CameraStep = CameraStep.Viewfinder(message = R.string.camera_take_failed)

    /** Refaz a foto: solta a revisão e volta ao visor pedindo outra. */
    fun retake(step: CameraStep): CameraStep =
        if (step is CameraStep.Review) CameraStep.Viewfinder() else step

    /** Usar a foto FALHOU: a revisão fica, agora com o aviso. */
    fun importFailed(step: CameraStep): CameraStep =
        if (step is CameraStep.Review) {
            // copy keeps path and sets only the warning, replacing any earlier one.
            step.copy(message = R.string.camera_use_failed)
        } else {
            // If the step has already left Review, the failure changes nothing.
            step
        }

    /** O aparelho não oferece câmera. */
    fun unavailable(): CameraStep = CameraStep.Unavailable
}
