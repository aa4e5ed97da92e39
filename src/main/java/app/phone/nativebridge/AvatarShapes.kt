/*
 * Holds one Morph from the Circle shape to the Cookie9Sided shape. It is built lazily on first
 * access and reused after that.
 */
package app.phone.nativebridge

import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialShapes
import androidx.graphics.shapes.Morph

internal object AvatarShapes {
  @OptIn(ExperimentalMaterial3ExpressiveApi::class)
  val morph: Morph by lazy {
    Morph(
      start = MaterialShapes.Circle,
      end = MaterialShapes.Cookie9Sided,
    )
  }
}
