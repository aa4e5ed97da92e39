/*
 * Defines a fixed set of text styles, each pairing a size, a line height, a numeric weight and
 * letter tracking.
 */
package app.phone.nativebridge

enum class DirectoryType(val size: Float, val line: Float, val weight: Int, val tracking: Float) {
    TITLE_LARGE(22f, 28f, 400, 0f),
    TITLE_MEDIUM(16f, 24f, 500, 0.15f),
    /**
     * This is the only style at weight 600; the others use 400 or 500.
     */
    TITLE_SMALL_EMPHASIZED(14f, 20f, 600, 0.1f),
    BODY_LARGE(16f, 24f, 400, 0.5f),
    BODY_MEDIUM(14f, 20f, 400, 0.25f),
    BODY_SMALL(12f, 16f, 400, 0.4f),
    LABEL_LARGE(14f, 20f, 500, 0.1f),
    LABEL_MEDIUM(12f, 16f, 500, 0.5f),
}
