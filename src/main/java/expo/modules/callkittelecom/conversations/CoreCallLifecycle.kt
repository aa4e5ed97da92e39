package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/** Platform-bound absolute deadline for tearing down after a live call disconnects. */
const val PLATFORM_REMOVAL_DEADLINE_MILLIS: Long = 60_000L

/** Emits only changed mute values, skipping the initial one. */
fun Flow<Boolean>.coreMuteChanges(): Flow<Boolean> =
  distinctUntilChanged().drop(1)

/** Returns the bounded pre-deadline retry delay for a one-based removal attempt. */
fun coreRemovalBackoffMillis(attempt: Int): Long =
  when (attempt) {
    // Delays for attempts 1 to 6 are 100, 250, 500, 1000, 2000 and 5000 ms. Zero, negative and
    // later counts all get 5000 ms.
    1 -> 100L
    2 -> 250L
    3 -> 500L
    4 -> 1_000L
    5 -> 2_000L
    else -> 5_000L
  }

/** Returns the post-deadline retry delay for a one-based attempt counter. */
fun coreLateRemovalBackoffMillis(attempt: Int): Long =
  when (attempt) {
    // Caps at 120 seconds from the fourth attempt on.
    1 -> 10_000L
    2 -> 30_000L
    3 -> 60_000L
    else -> 120_000L
  }
