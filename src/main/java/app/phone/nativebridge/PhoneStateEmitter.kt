package app.phone.nativebridge

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts state changes and tells them, through [post], to one listener (with a snapshot of the
 * state) and to any observers.
 */
class PhoneStateEmitter(private val post: (Runnable) -> Unit) {
  private val changes = AtomicLong()
  @Volatile private var snapshot: (() -> Map<String, Any?>)? = null
  @Volatile private var listener: ((Map<String, Any?>) -> Unit)? = null
  private val observers = CopyOnWriteArrayList<() -> Unit>()

  /** Grows by one on every change. */
  val revision: Long get() = changes.get()

  fun setSnapshot(provider: () -> Map<String, Any?>) {
    snapshot = provider
  }

  fun setListener(next: ((Map<String, Any?>) -> Unit)?) {
    listener = next
  }

  /** Adds an observer; the returned function removes it. */
  fun observe(observer: () -> Unit): () -> Unit {
    observers.add(observer)
    return { observers.remove(observer) }
  }

  fun changed() {
    changes.incrementAndGet()
    post(Runnable {
      val provider = snapshot
      listener?.let { emit -> if (provider != null) emit(provider()) }
      observers.forEach { it() }
    })
  }
}
