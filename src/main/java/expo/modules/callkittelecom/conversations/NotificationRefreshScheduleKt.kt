package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Job

internal fun cancelNotificationRefreshJobs(jobs: MutableMap<Int, Job>) {
    // Copies, then clears, so cancelling never iterates the live map.
    val pending = jobs.values.toList()
    jobs.clear()
    pending.forEach { it.cancel() }
}
