/*
 * Listens to OkHttp events, noting when request headers start and which connection was acquired,
 * so discard can close that socket and evict pooled connections.
 */
package app.phone.nativebridge

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.OkHttpClient

open class PhoneNativeRequestAttempt : EventListener() {
    @Volatile
    private var connection: Connection? = null

    @Volatile
    var writeStarted: Boolean = false
        private set

    override fun requestHeadersStart(call: Call) {
        writeStarted = true
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        this.connection = connection
    }

    fun discard(client: OkHttpClient) {
        // runCatching swallows a close failure so evictAll still runs.
        runCatching { connection?.socket()?.close() }
        client.connectionPool.evictAll()
    }
}
