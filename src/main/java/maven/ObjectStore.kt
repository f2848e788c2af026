package maven

interface ObjectStore {
    /**
     * Returns null when no object exists at the key.
     */
    fun get(key: String): StoredObject?
    fun list(prefix: String): List<String>
    fun put(key: String, bytes: ByteArray, previous: StoredObject?)
    fun delete(key: String)
}

/**
 * An object's content with the ETag that a conditional write of the same key must match.
 */
class StoredObject(val bytes: ByteArray, val etag: String)
