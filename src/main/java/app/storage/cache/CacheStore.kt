/*
 * Keys must match exactly, so get needs the same full path given to put. A later put replaces the
 * bytes, and an unknown path gives null.
 */
package app.storage.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory files for the HttpServer, keyed by their full path (the server's root followed by the
 * request path, e.g. "/web/public_html/index.html"). Safe to fill while the server reads it.
 */
class CacheStore {
    private val entries = ConcurrentHashMap<String, ByteArray>()

    fun get(path: String): ByteArray? = entries[path]

    fun put(path: String, bytes: ByteArray) {
        entries[path] = bytes
    }
}
