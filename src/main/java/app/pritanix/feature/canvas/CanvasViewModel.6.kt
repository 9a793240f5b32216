package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.PhotoCrop
import app.pritanix.domain.photo.PhotoRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CanvasViewModel(
    private val photoRepository: PhotoRepository,
    private val stickers: StickerRepository,
) : ViewModel() {
  private val _uiState = MutableStateFlow(CanvasUiState())
  /**
   * While false, each paper change also resets the ink to suit that paper.
   */
  private var userChoseInk = false
  private var authorUserId: String = ""
  private var authorDeviceId: String = ""

  fun confirmCrop(crop: PhotoCrop) {
    val pending = _uiState.value.cropping ?: return
    // A second confirm while the first is still importing is ignored, so the crop is saved once.
    if (_uiState.value.importingPhoto) return
    viewModelScope.launch {
      _uiState.update { it.copy(importingPhoto = true, error = null) }
      val saved = photoRepository.crop(pending.photo, crop)
      if (saved !is AppResult.Success) {
        _uiState.update {
          it.copy(
              importingPhoto = false,
              error = UiText.Res(R.string.canvas_photo_cut_failed),
          )
        }
        return@launch
      }
      val updated =
          _uiState.value.draft.withBackground(CanvasBackground.Photo(saved.value))
      // withBackground returns null when the draft will not take the photo background.
      if (updated == null) {
        _uiState.update {
          it.copy(
              importingPhoto = false,
              cropping = null,
              error = UiText.Res(R.string.canvas_clear_before_photo),
          )
        }
        // The draft refused the photo, so the cut copy is dropped.
        photoRepository.delete(saved.value.photoId)
        return@launch
      }
      _uiState.update {
        it.copy(
            draft = updated,
            importingPhoto = false,
            cropping = null,
        )
      }
      // Runs only once the draft holds the photo, so the saved draft and the live note both carry
      // the new background.
      persist()
      resolveBackgroundPath()
      resolveStickerPaths()
      restartLiveNote()
    }
  }

  fun cancelCrop() {
    val pending = _uiState.value.cropping ?: return
    // State is cleared before the delete starts, so the cropper closes without waiting on storage.
    _uiState.update { it.copy(cropping = null, error = null) }
    viewModelScope.launch { photoRepository.delete(pending.photo.photoId) }
  }

  fun choosePaper(argb: Int) {
    if (_uiState.value.note != null) return
    // Picking the current paper again skips the save and the live-note restart.
    if (_uiState.value.draft.background == CanvasBackground.Colour(argb)) return
    if (paperIsShared()) return
    val updated = _uiState.value.draft.withBackground(CanvasBackground.Colour(argb)) ?: return
    _uiState.update {
      it.copy(
          draft = updated,
          // Keep a pen the user picked; otherwise use the ink that suits the new paper.
          colorArgb = if (userChoseInk) it.colorArgb else inkFor(paperLuminance(argb)),
          paperPreview = null,
      )
    }
    persist()
    restartLiveNote()
  }

  fun chooseSticker(sourceRef: String) {
    // Only one sticker is placed at a time.
    if (_uiState.value.activeSticker != null) return
    _uiState.update { it.copy(importingPhoto = true, error = null) }
    viewModelScope.launch {
      val imported = stickers.import(sourceRef)
      if (imported !is AppResult.Success) {
        _uiState.update {
          it.copy(
              importingPhoto = false,
              error = UiText.Res(R.string.canvas_image_failed),
          )
        }
        return@launch
      }
      val sticker = imported.value
      // A failed path lookup does not undo the import; the sticker is placed and stickerPaths is
      // left unchanged.
      val path = (stickers.path(sticker.imageId) as? AppResult.Success)?.value
      _uiState.update {
        val ratio = it.draft.aspectRatio.ratio
        val placed =
            Sticker(
                stickerId = UUID.randomUUID().toString(),
                authorUserId = authorUserId,
                authorDeviceId = authorDeviceId,
                imageId = sticker.imageId,
                position = stickerCentre(it.imageSpot, sticker.aspectRatio, ratio),
                scale = 0.4f,
                imageAspectRatio = sticker.aspectRatio,
                // Only a visible frame carries over to the sticker.
                frame = it.imageFrame?.takeIf { frame -> frame.isVisible },
            )
        it.copy(
            importingPhoto = false,
            activeSticker = placed,
            imageFrame = it.imageFrame,
            imageSpot = null,
            stickerPaths = if (path == null) it.stickerPaths else it.stickerPaths + (sticker.imageId to path),
        )
      }
      // Called after the state update, so the newly placed sticker is the one shared.
      sharePlacement()
    }
  }

  fun moveSticker(dx: Float, dy: Float) {
    place { it.movedBy(dx, dy) }
  }

  fun transformSticker(scale: Float, rotation: Float) {
    place { it.transformed(scale, rotation) }
  }
}
