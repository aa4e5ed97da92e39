/*
 * Names the sources of a video change, each carrying its lowercase wire string.
 */
package expo.modules.callkittelecom.conversations

enum class VideoChangeSource(val wire: String) {
  APP("app"),
  SERVER("server"),
  SYSTEM("system")
}
