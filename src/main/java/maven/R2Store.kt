/*
 * Maps the four ObjectStore calls onto AWS SDK S3 requests against a single R2 bucket, with every
 * key taken relative to that bucket. A missing key reads as null, and listing walks every page
 * under a prefix. Writes are conditional: with no previous object they only create, otherwise they
 * only replace the exact version read earlier. A lost race surfaces as Conflict, so callers can
 * tell it apart from other storage errors.
 */
package maven

import java.net.URI
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.NoSuchKeyException
import software.amazon.awssdk.services.s3.model.S3Exception

/**
 * An ObjectStore over R2's S3 API. The environment setting R2_ENDPOINT, when set, replaces the
 * account's endpoint.
 */
class R2Store(accountId: String, private val bucket: String, accessKeyId: String, secretAccessKey: String) : ObjectStore {
    /**
     * Path-style addressing keeps the bucket in the URL path instead of the host name, so an
     * overridden endpoint such as a local S3 server works without per-bucket DNS; R2 expects the
     * region "auto".
     */
    private val client = S3Client.builder()
        .endpointOverride(URI.create(System.getenv("R2_ENDPOINT")?.takeIf(String::isNotBlank) ?: "https://$accountId.r2.cloudflarestorage.com"))
        .region(Region.of("auto"))
        .forcePathStyle(true)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey)))
        .build()

    override fun get(key: String): StoredObject? = try {
        client.getObjectAsBytes { it.bucket(bucket).key(key) }.let { StoredObject(it.asByteArray(), it.response().eTag()) }
    } catch (e: NoSuchKeyException) {
        null
    }

    /**
     * The paginator keeps fetching pages until the listing ends, so every key under the prefix is
     * returned, not only the first page.
     */
    override fun list(prefix: String): List<String> =
        client.listObjectsV2Paginator { it.bucket(bucket).prefix(prefix) }.contents().map { it.key() }

    /**
     * Writes only if the key is still absent (previous null) or still has previous's ETag.
     */
    override fun put(key: String, bytes: ByteArray, previous: StoredObject?) {
        try {
            // If-None-Match "*" makes the write fail when any object already sits at the key;
            // If-Match makes it fail when the ETag changed since previous was read.
            client.putObject({ it.bucket(bucket).key(key); if (previous == null) it.ifNoneMatch("*") else it.ifMatch(previous.etag) }, RequestBody.fromBytes(bytes))
        } catch (e: S3Exception) {
            // HTTP 412 means the precondition failed; every other S3 error propagates unchanged.
            if (e.statusCode() == 412) throw Conflict() else throw e
        }
    }

    override fun delete(key: String) {
        client.deleteObject { it.bucket(bucket).key(key) }
    }
}
