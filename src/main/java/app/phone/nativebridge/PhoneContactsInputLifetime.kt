package app.phone.nativebridge

/**
 * Tracks the current input owner. An owner is only admitted for the first positive native tag
 * seen; any other tag retires the lifetime.
 */
internal class PhoneContactsInputLifetime {
  var owner: PhoneContactsInputOwner? = null
    private set

  private var capturedTag: Int? = null
  private var highestGeneration: Long = 0
  private var retired: Boolean = false

  fun select(next: PhoneContactsInputOwner?): Boolean {
    if (retired || next == owner) {
      return false
    }

    // Generations must strictly increase. Clearing to null keeps highestGeneration, so an owner
    // with an older or equal generation can never return.
    if (next != null && next.inputGeneration <= highestGeneration) {
      return false
    }

    next?.let { highestGeneration = it.inputGeneration }
    owner = next
    return true
  }

  fun admits(nativeTag: Int): Boolean {
    if (capturedTag == null && nativeTag > 0) {
      capturedTag = nativeTag
    }

    // Once a tag is captured, any different tag, even a non-positive one, retires permanently.
    capturedTag?.takeIf { it != nativeTag }?.let { retire() }

    return !retired && nativeTag > 0 && capturedTag == nativeTag && owner != null
  }

  fun retire() {
    retired = true
    owner = null
  }
}
