/*
 * Updates a Maven artifact-level metadata document for one published or deleted version. metadata
 * parses the previous XML with parseXml and checks the root element and the coordinates. It then
 * edits the version list through child and set, recomputes latest, release and lastUpdated, and
 * serializes the DOM back to bytes. Versions are grouped by whether GenCalVersion or SemVerVersion
 * can parse them, and GenCal versions take precedence over SemVer when latest and release are
 * chosen.
 */
package maven

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The parser refuses DOCTYPE declarations, external entities, external DTDs and schemas, and
 * XInclude, so the input bytes cannot pull in outside content.
 */
fun parseXml(bytes: ByteArray): Document = DocumentBuilderFactory.newInstance().apply {
    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    setFeature("http://xml.org/sax/features/external-general-entities", false)
    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
    setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
    isXIncludeAware = false
    isExpandEntityReferences = false
}.newDocumentBuilder().parse(ByteArrayInputStream(bytes))

/**
 * Looks only at direct children, skipping text and comment nodes, and returns the first element
 * whose tag matches, or null.
 */
fun Element.child(name: String) = (0 until childNodes.length).map { childNodes.item(it) }
    .filterIsInstance<Element>().firstOrNull { it.tagName == name }
/**
 * The JVM name childOf keeps this function from clashing with the extension, which compiles to the
 * same static signature.
 */
@JvmName("childOf") fun child(element: Element, name: String) = element.child(name)

/**
 * A null value removes the first matching child; otherwise that child's text is replaced, or a new
 * child is appended at the end.
 */
fun Element.set(name: String, value: String?) {
    if (value == null) child(name)?.let(this::removeChild)
    else (child(name) ?: ownerDocument.createElement(name).also(this::appendChild)).setTextContent(value)
}

/**
 * A null old starts from an empty metadata root; operation "delete" removes payload.version, and
 * any other operation adds it if it is absent.
 */
fun metadata(old: ByteArray?, payload: MavenPayload, now: Instant): ByteArray {
    val doc = parseXml(old ?: "<metadata/>".toByteArray())
    val root = doc.documentElement
    require(root.tagName == "metadata") { "Invalid Maven metadata root" }
    listOf("groupId" to payload.groupId, "artifactId" to payload.artifactId).forEach { (name, value) ->
        val current = root.child(name)?.textContent
        require(current == null || current == value) { "Metadata coordinate mismatch" }
        root.set(name, value)
    }
    // A version element at the root marks per-version metadata, which this builder rejects.
    require(root.child("version") == null) { "Expected artifact-level metadata" }
    val versioning = root.child("versioning") ?: doc.createElement("versioning").also(root::appendChild)
    val versions = versioning.child("versions") ?: doc.createElement("versions").also(versioning::appendChild)
    val values = (0 until versions.childNodes.length).map { versions.childNodes.item(it) }
        .filterIsInstance<Element>().filter { it.tagName == "version" }.map { it.textContent }.toMutableList()
    val previousLatest = versioning.child("latest")?.textContent
    val previousRelease = versioning.child("release")?.textContent
    // Computed before the edit so that the later branches know whether this call introduced the
    // version.
    val newlyAdded = values.none { it == payload.version }
    if (payload.operation == "delete") values.removeAll { it == payload.version } else if (newlyAdded) values += payload.version
    // The list is emptied and rebuilt below, so the output order comes only from grouping and
    // sorting, not from the input.
    while (versions.hasChildNodes()) versions.removeChild(versions.firstChild)
    val genCal = values.distinct().mapNotNull { value -> GenCalVersion.parse(value)?.let { value to it } }
    val semantic = values.distinct().mapNotNull { value -> SemVerVersion.parse(value)?.let { value to it } }
    val recognized = (genCal.map(Pair<String, GenCalVersion>::first) + semantic.map { it.first }).toSet()
    val legacy = values.distinct().filterNot(recognized::contains)
    // Unrecognized versions first, then SemVer, then GenCal, each group in ascending order
    (legacy + semantic.sortedWith { a, b -> compareValues(a.second, b.second) }
        .map(Pair<String, SemVerVersion>::first) + genCal.sortedWith { a, b -> compareValues(a.second, b.second) }
        .map(Pair<String, GenCalVersion>::first)).forEach { value ->
            doc.createElement("version").also { it.textContent = value }.let(versions::appendChild)
        }

    // On a compareTo tie, the previously chosen string is kept if it is among the tied entries;
    // otherwise maxByOrNull returns the first maximum in values order.
    fun <T : Comparable<T>> highest(candidates: List<Pair<String, T>>, previous: String?) =
        candidates.maxByOrNull { it.second }?.let { best ->
            candidates.firstOrNull { it.first == previous && it.second.compareTo(best.second) == 0 }?.first
                ?: best.first
        }

    // When nothing parsed, a newly added version wins; failing that, the previous latest if it is
    // still listed, else the last entry of values in insertion order.
    val latest = when {
        genCal.isNotEmpty() -> highest(genCal, previousLatest)
        semantic.isNotEmpty() -> highest(semantic, previousLatest)
        payload.operation != "delete" && newlyAdded -> payload.version
        previousLatest?.takeIf(values::contains) != null -> previousLatest
        else -> values.lastOrNull()
    }
    // Only stable parsed versions qualify here; failing those, an unrecognized version that does
    // not end in -SNAPSHOT is used.
    val release = when {
        genCal.isNotEmpty() || semantic.isNotEmpty() ->
            highest(genCal.filter { it.second.stable }, previousRelease)
                ?: highest(semantic.filter { it.second.stable }, previousRelease)
                ?: previousRelease?.takeIf { it in legacy && !it.endsWith("-SNAPSHOT") }
                ?: legacy.lastOrNull { !it.endsWith("-SNAPSHOT") }

        // Reached only when no version parsed; here payload.snapshot, rather than the suffix,
        // decides whether the new version can become the release.
        payload.operation != "delete" && newlyAdded && !payload.snapshot -> payload.version
        else -> previousRelease?.takeIf(values::contains) ?: values.lastOrNull { !it.endsWith("-SNAPSHOT") }
    }
    versioning.set("latest", latest)
    versioning.set("release", release)
    // Fourteen-digit timestamp in UTC, independent of the system time zone.
    versioning.set("lastUpdated", DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(now))
    // The serializer also blocks external DTD and stylesheet access.
    val transformer = TransformerFactory.newInstance().apply {
        setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
        setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "")
    }.newTransformer()
    return ByteArrayOutputStream().also { transformer.transform(DOMSource(doc), StreamResult(it)) }.toByteArray()
}
