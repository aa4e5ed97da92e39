/*
 * Supplies contact photos for ids of the form "android:<digits>", returning nothing when
 * READ_CONTACTS is not granted. load decodes on a two-thread pool, merges concurrent requests for
 * the same id into one decode, and calls back on the main thread. dataUri decodes on the caller's
 * thread and returns a PNG data URI. Both share one LRU cache and a generation counter that
 * clear() bumps, so decodes running across a clear neither fill the cache nor return a bitmap.
 */
package app.phone.nativebridge

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Base64
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

object PhoneContactPhotos {
    private const val PREFIX = "android:"
    private const val MAX_PIXELS = 160

    // Cached for ids that have no photo, so they are not decoded again.
    private val none = Any()

    // Bumped by clear() so results of loads started earlier are dropped.
    @Volatile
    private var generation = 0
    /**
     * The cache capacity is in bytes. A bitmap counts its byteCount, and the no-photo marker
     * counts 64, so remembered misses also use space.
     */
    private val cache = object : LruCache<String, Any>(6 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Any) =
            (value as? Bitmap)?.byteCount ?: 64
    }
    /**
     * Maps an id to the callbacks awaiting its decode. A present key means a decode is in flight,
     * and the map is only touched while synchronized on itself.
     */
    private val waiting = LinkedHashMap<String, MutableList<(Bitmap?) -> Unit>>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Daemon threads below normal priority do not keep the process alive and yield to other work.
     */
    private val worker = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "phone-contact-photos").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }

    /**
     * "android:123" passes, while "android:" and "android:-5" fail. Digit strings too long for a
     * Long pass here but decode to null.
     */
    fun applies(id: String) =
        id.startsWith(PREFIX) &&
            id.length > PREFIX.length &&
            id.substring(PREFIX.length).all { it in '0'..'9' }

    fun cached(id: String) =
        synchronized(cache) { cache.get(id) as? Bitmap }

    private fun known(id: String) =
        synchronized(cache) { cache.get(id) != null }

    fun load(context: Context, id: String, done: (Bitmap?) -> Unit) {
        if (!applies(id) || !granted(context)) return done(null)
        // known() is true for the no-photo marker too, so a remembered miss calls back with null
        // without decoding again.
        if (known(id)) return done(cached(id))
        // Only the first caller for an id starts a decode, and later callers just append their
        // callback until the result is posted.
        val start = synchronized(waiting) {
            val callbacks = waiting[id]
            if (callbacks != null) {
                callbacks += done
                false
            } else {
                waiting[id] = mutableListOf(done)
                true
            }
        }
        if (!start) return
        val app = context.applicationContext
        // If clear() runs during the decode, the result becomes null and is not cached, but
        // waiting callbacks are still called with null.
        val expected = generation
        worker.execute {
            val bitmap = try {
                decode(app, id)
            } catch (e: Exception) {
                // Any failure while querying or decoding is treated the same as a contact without
                // a photo.
                null
            }.takeIf { expected == generation }
            synchronized(cache) {
                if (expected == generation) cache.put(id, bitmap ?: none)
            }
            main.post {
                // Removing the entry on the main thread hands the result to every callback queued
                // up to that point. A later request then finds the cache entry or starts a new
                // decode.
                val callbacks = synchronized(waiting) { waiting.remove(id).orEmpty() }
                callbacks.forEach { it(bitmap) }
            }
        }
    }

    fun clear() {
        generation++
        synchronized(cache) { cache.evictAll() }
    }

    fun dataUri(context: Context, id: String): String? {
        if (!applies(id) || !granted(context)) return null
        val expected = generation
        // cached() ignores the no-photo marker, so an id already known to have no photo is queried
        // and decoded again here.
        val bitmap = cached(id) ?: decode(context.applicationContext, id)?.also {
            synchronized(cache) {
                if (expected == generation) cache.put(id, it)
            }
        } ?: return null
        // Checked after the decode as well, so a clear() that happens during a synchronous decode
        // yields null.
        if (expected != generation) return null
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        val encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        return "data:image/png;base64,$encoded"
    }

    private fun granted(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Resolves the raw contact id to its aggregate contact id, opens that contact's photo stream
     * without asking for the high-resolution version, then reads only the bounds before the
     * sampled decode.
     */
    private fun decode(context: Context, id: String): Bitmap? {
        val rawId = id.substring(PREFIX.length).toLongOrNull() ?: return null
        val resolver = context.contentResolver
        val contactId = resolver.query(
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
            arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) return null
            cursor.getLong(0)
        } ?: return null
        val contactUri = ContentUris.withAppendedId(
            ContactsContract.Contacts.CONTENT_URI,
            contactId,
        )
        val stream = ContactsContract
            .Contacts
            .openContactPhotoInputStream(resolver, contactUri, false)
            ?: return null
        val bytes = stream.use { it.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Largest power-of-two downsampling that keeps the short side at MAX_PIXELS or more.
        var sample = 1
        // For a 1000x800 photo, 800/2 = 400 and 800/4 = 200 are both at least 160 but 800/8 = 100
        // is not, so the sample is 4, giving about 250x200. A 300-pixel short side stays at a
        // sample of 1.
        while (minOf(bounds.outWidth, bounds.outHeight) / sample / 2 >= MAX_PIXELS) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
