/*
 * Turns uploaded bytes, either a ZIP archive or a single Markdown text, into one or more skill
 * bundles, one for each SKILL.md found. ZIP entries go through strict checks on names, local
 * headers, entry types and sizes before their text is collected into a path-to-content map. Each
 * SKILL.md then claims the files under its directory, minus any nested skill's directory. Its
 * optional YAML front matter gives name and description, and the body and file list decide the
 * host-specific flag. The file contents also feed a digest. Any failure anywhere ends in one
 * SkillImportException.
 */
package com.norveren.gadgetwatch

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import org.apache.commons.compress.archivers.zip.AsiExtraField
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object SkillImports {
    const val MAX_BYTES = 5 * 1024 * 1024
    const val MAX_FILES = 100
    const val MAX_TEXT = 256 * 1024

    /**
     * Caps apply at several levels: the input is at most MAX_BYTES, there are at most MAX_FILES
     * entries, each file is at most MAX_TEXT, and the decompressed total is also held to
     * MAX_BYTES.
     */
    fun read(bytes: ByteArray, source: String): List<SkillBundle> = try {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES)
        val files = linkedMapOf<String, String>()
        // A leading "PK" marks a ZIP archive. Anything else is treated as one pasted SKILL.md.
        if (bytes.size >= 4 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B) {
            ZipFile.builder().setSeekableByteChannel(SeekableInMemoryByteChannel(bytes)).get().use { zip ->
                val entryNames = mutableSetOf<String>()
                var entryCount = 0
                var totalBytes = 0L
                val entries = zip.entries
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Decode the raw name strictly so it must agree with the name the library reports.
                    val rawName = utf8(entry.rawName)
                    // Directory names end in '/', so that slash is trimmed before the path rules
                    // apply. Without this, every directory would fail the empty-segment check.
                    require(rawName == entry.name && safePath(rawName.trimEnd('/')))
                    // The local header must be a valid, unencrypted header that stores the same raw name.
                    val headerOffset = entry.localHeaderOffset
                    // This bound makes sure the 30-byte fixed local header lies inside the input
                    // before its fields are read.
                    require(headerOffset >= 0 && headerOffset + 30 <= bytes.size)
                    val local = headerOffset.toInt()
                    require(word(bytes, local) == 0x4b50 && word(bytes, local + 2) == 0x0403)
                    // Rejects any header whose flag word has one of the bits in 0x2041 set.
                    require(word(bytes, local + 6) and 0x2041 == 0)
                    val nameEnd = local + 30 + word(bytes, local + 26)
                    require(nameEnd <= bytes.size)
                    require(bytes.copyOfRange(local + 30, nameEnd).contentEquals(entry.rawName))
                    require(entry.extraFields.none { (it as? AsiExtraField)?.isLink == true })
                    // The count includes directories, so MAX_FILES limits all entries and not just
                    // files.
                    require(++entryCount <= MAX_FILES)
                    val name = entry.name
                    val stored = name.trimEnd('/')
                    // Duplicate names are rejected after the trailing slash is trimmed, so "a" and
                    // "a/" clash.
                    require(safePath(stored) && entryNames.add(stored))
                    // Only regular files and directories are accepted; links and encrypted entries are rejected.
                    require(!entry.isUnixSymlink && !entry.generalPurposeBit.usesEncryption())
                    val mode = entry.unixMode and 61440
                    // A zero file-type field is also accepted, alongside regular files and
                    // directories.
                    require(mode == 0 || mode in listOf(32768, 16384))
                    require(zip.canReadEntryData(entry))
                    if (entry.isDirectory) continue
                    require(entry.size in 0L..MAX_TEXT)
                    val content = zip.getInputStream(entry).use {
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        while (true) {
                            val n = it.read(buffer)
                            if (n < 0) break
                            // This is checked while reading, so an entry that claims a small size
                            // but inflates to more is stopped at MAX_TEXT.
                            require(out.size() + n <= MAX_TEXT)
                            out.write(buffer, 0, n)
                        }
                        out.toByteArray()
                    }
                    // The decompressed length must equal the declared size exactly. A truncated or
                    // padded stream fails here.
                    require(content.size <= MAX_TEXT && content.size.toLong() == entry.size)
                    totalBytes += content.size.toLong()
                    require(totalBytes <= MAX_BYTES)
                    files[entry.name] = utf8(content)
                }
            }
        } else {
            require(bytes.size <= MAX_TEXT)
            files["SKILL.md"] = utf8(bytes)
        }
        // A SKILL.md at any depth becomes a root. A pasted text yields the single root "SKILL.md"
        // with prefix "".
        val roots = files.keys.filter { it.substringAfterLast('/') == "SKILL.md" }
        require(roots.isNotEmpty())
        roots.map { root ->
            val prefix = root.removeSuffix("SKILL.md")
            val content = files.getValue(root).replace("\r\n", "\n")
            val skillLocalFiles = files
                .filterKeys { it.startsWith(prefix) && roots.none { other -> other != root && other.startsWith(prefix) && it.startsWith(other.removeSuffix("SKILL.md")) } }
                .mapKeys { it.key.removePrefix(prefix) }
            val (frontmatter, body) = parse(content)
            val name = frontmatter["name"] as? String
                ?: if (frontmatter.isEmpty()) "pasted-instructions" else error("name")
            val description = frontmatter["description"] as? String
                ?: if (frontmatter.isEmpty()) body.lineSequence().firstOrNull { it.isNotBlank() }?.take(160).orEmpty()
                else error("description")
            require(Regex("").matches(name) && name.length <= 64)
            require(description.isNotBlank() && description.length <= 1024 && body.isNotBlank())
            // A skill is host specific when it ships scripts or matching files, links to missing or
            // unsafe local paths, mentions support paths it does not ship, or contains shell-like code blocks.
            var behavioral = skillLocalFiles.keys.any { it.startsWith("scripts/") || it.substringAfterLast('.').lowercase(Locale.ROOT) in setOf("", "", "", "", "") }
            Regex("").findAll(body).forEach { match ->
                val target = match.groupValues[1].substringBefore(' ').substringBefore('#')
                if (target.isNotBlank() && "://" !in target && !target.startsWith("mailto:")) {
                    // A local link target that fails safePath or is not among the skill's shipped
                    // files marks the skill behavioral.
                    if (!safePath(target) || target !in skillLocalFiles) behavioral = true
                }
            }
            Regex("""(?<![A-Za-z0-9])(?:scripts|references|assets)/[A-Za-z0-9_./-]+""").findAll(body).forEach { match ->
                val target = match.value.trimEnd('/')
                // A mention of a shipped non-script support file is harmless.
                if (!target.startsWith("scripts/") && target in skillLocalFiles) return@forEach
                behavioral = true
            }
            if (Regex("""```(?:bash|sh|shell|python|javascript|powershell)\b""", RegexOption.IGNORE_CASE).containsMatchIn(body)) behavioral = true
            // requires-host counts only when it is exactly the boolean true. compatibility counts
            // when it has any non-null value.
            val hostSpecific = frontmatter["requires-host"] == true || frontmatter["compatibility"] != null || behavioral
            // Keys are sorted and each part is length-prefixed, so the encoding is unambiguous.
            // For example, "a.md" with "hi" encodes as "4:a.md2:hi".
            val identity = skillLocalFiles.toSortedMap().entries.joinToString("") {
                "${it.key.length}:${it.key}${it.value.toByteArray(Charsets.UTF_8).size}:${it.value}"
            }.toByteArray(Charsets.UTF_8)
            SkillBundle(name, name, description, body, safeSource(source), digest(identity), skillLocalFiles, hostSpecific)
        }.also { require(it.map(SkillBundle::id).distinct().size == it.size) }
    } catch (_: Exception) {
        // The cause is discarded, so callers cannot tell which check failed.
        throw SkillImportException()
    }

    // Little-endian 16-bit value at the given offset.
    private fun word(bytes: ByteArray, offset: Int) =
        (bytes[offset].toInt() and 255) or ((bytes[offset + 1].toInt() and 255) shl 8)

    private fun parse(content: String): Pair<Map<String, Any?>, String> {
        // Content that does not start with "---\n" has no front matter, and all of it becomes the
        // body.
        if (!content.startsWith("---\n")) return emptyMap<String, Any?>() to content
        // The search starts at index 4 so that the opening delimiter cannot also serve as the
        // closing one.
        val end = content.indexOf("\n---\n", 4)
        require(end >= 0)
        val options = LoaderOptions().apply {
            isAllowDuplicateKeys = false
            // Disallowing aliases and capping depth and size bounds how large a small YAML text
            // can expand.
            maxAliasesForCollections = 0
            nestingDepthLimit = 16
            codePointLimit = MAX_TEXT
        }
        val metadata = Yaml(SafeConstructor(options)).load<Any?>(content.substring(4, end)) as? Map<*, *>
            ?: error("metadata")
        // Only string keys are allowed, which makes the unchecked cast below hold.
        require(metadata.keys.all { it is String })
        return (metadata as Map<String, Any?>) to content.substring(end + 5)
    }

    /**
     * Rejects absolute paths, backslashes, colons, control characters, and empty, ".", ".." or
     * over-255-byte segments. The empty-segment rule also rejects "a//b" and trailing slashes.
     */
    internal fun safePath(path: String) = path.isNotEmpty() && path.length <= 4096 && !path.startsWith('/') &&
        '\\' !in path && ':' !in path && path.none { it.code < 32 } && path.split('/').all {
            it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 255 && it != "." && it != ".."
        }

    // Strict UTF-8 decoding that also rejects NUL characters.
    private fun utf8(bytes: ByteArray): String {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return decoder.decode(ByteBuffer.wrap(bytes)).toString().also { require('\u0000' !in it) }
    }

    private fun safeSource(source: String) = if ("://" in source) try {
        val uri = URI(source)
        URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toString()
    } catch (_: Exception) {
        "import"
    } else source.take(512)

    /**
     * The hash covers the given bytes with SHA-256, and each digest byte is then formatted and
     * joined.
     */
    internal fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "".format(it) }
}
