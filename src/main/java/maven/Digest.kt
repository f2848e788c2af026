package maven

import java.security.MessageDigest

/**
 * Lowercase hex of the named MessageDigest algorithm over the bytes.
 */
fun digest(bytes: ByteArray, algorithm: String = "SHA-256"): String =
    MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
