/*
 * Names the two body kinds; each carries the text written into sample lines.
 */
package app.phone.nativebridge

internal enum class DirectoryBodyKind(val field: String) {
    UPLOAD("upload"),
    RELEASE("release"),
}
