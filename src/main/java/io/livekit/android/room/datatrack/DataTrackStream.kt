package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

/**
 * A stream of [DataTrackFrame]s for a data track.
 *
 * This class wraps the platform specific implementation and converts frames into
 * kotlin types.
 *
 */
class DataTrackStream(
    private val impl: DataTrackStreamInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    /**
     * Closing this scope stops the shared reader below.
     */
    private val coroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())

    /**
     * Stays true once set, so collectors that attach after close still end.
     */
    private val closed = MutableStateFlow(false)

    private sealed interface DrainItem {
        object Started : DrainItem
        class Frame(val frame: DataTrackFrame) : DrainItem
        object Ended : DrainItem
    }

    // A single shared reader: the only caller of impl.next(). Consumers
    // attach to this instead of each calling impl.next() themselves.
    private val drainItems = flow {
        // Index 0 of each collector is the replayed item or Started, never a new frame.
        emit(DrainItem.Started)
        while (true) {
            // A null from next() ends the loop, so Ended always follows the last frame.
            emit(next()?.let { DrainItem.Frame(it) } ?: break)
        }
        emit(DrainItem.Ended)
    }.shareIn(
        scope = coroutineScope,
        started = SharingStarted.WhileSubscribed(),
        replay = 1,
    )

    // A null value marks the end of the stream, either drained or closed.
    val flow: Flow<DataTrackFrame> = merge(
        drainItems.withIndex().transform<IndexedValue<DrainItem>, DataTrackFrame?> { (index, item) ->
            when (item) {
                is DrainItem.Started -> Unit
                // A frame at index 0 is a replayed one that was already delivered.
                is DrainItem.Frame -> if (index > 0) emit(item.frame)
                is DrainItem.Ended -> emit(null)
            }
        },
        closed.filter { it }.map<Boolean, DataTrackFrame?> { null },
    ).takeWhile { it != null }
        .filterNotNull()

    /** Returns the next frame, or null if the stream has ended. */
    suspend fun next(): DataTrackFrame? {
        val frame = impl.next()
        if (frame != null) {
            return DataTrackFrame(frame)
        }
        return null
    }

    override fun close() {
        // This flag is what ends collectors. A shared flow never completes, so cancelling the
        // scope alone would leave them waiting.
        closed.value = true
        coroutineScope.close()
        (impl as? AutoCloseable)?.close()
    }
}
