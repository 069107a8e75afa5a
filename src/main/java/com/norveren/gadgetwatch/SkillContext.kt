/*
 * Builds a skill's text context from its name and instructions, then walks the companion files
 * they reference breadth-first, appending each file once and following references found inside
 * appended files. Each reference resolves against the referring file's directory first, then the
 * bundle root. Missing, unsafe or scripts/ references, or text over AgentPolicy.MAX_SKILL_CONTEXT
 * bytes, raise ProviderFailure.
 */
package com.norveren.gadgetwatch

object SkillContext {
    /** Add a carefully declared supporting file only when its instruction names it. */
    fun render(skill: SkillBundle): String {
        val content = StringBuilder("Skill: ${skill.name}\n${skill.instructions}")
        // Marks files already appended, so a file is added once and reference cycles stop.
        val seen = mutableSetOf("SKILL.md")
        val queue = ArrayDeque<Pair<String, String>>()
        queue += "SKILL.md" to skill.instructions
        while (queue.isNotEmpty() && skill.files.isNotEmpty()) {
            val (owner, text) = queue.removeFirst()
            // For example "references/a/b.md" gives "references/a", while a root-level owner gives
            // "".
            val directory = owner.substringBeforeLast('/', "")
            val references = (Regex("").findAll(text).map { it.groupValues[1].substringBefore(' ').substringBefore('#').trim(*charArrayOf()) } +
                Regex("""(?<![A-Za-z0-9])(?:references|assets)/[A-Za-z0-9_./-]+""").findAll(text)
                    .map { it.value.trimEnd(*charArrayOf()) }).distinct()
            for (reference in references) {
                if (reference.isBlank() || ":" in reference || reference.startsWith('#')) continue
                val exact = if (directory.isEmpty()) reference else "$directory/$reference"
                val key = when {
                    skill.files.containsKey(exact) -> exact
                    skill.files.containsKey(reference) -> reference
                    else -> throw ProviderFailure("Skill ${skill.name} is missing a referenced file. Reimport the complete bundle or choose instructions only.")
                }
                if (!SkillImports.safePath(key) || key.startsWith("scripts/")) throw ProviderFailure("This skill reference needs a computer.")
                // The safety check runs first, so even a repeated reference is validated.
                if (!seen.add(key)) continue
                val file = skill.files.getValue(key)
                content.append("\n\nReference: ").append(key).append('\n').append(file)
                // Measures the encoded byte length of the whole accumulated text after every
                // append.
                if (content.toString().toByteArray().size > AgentPolicy.MAX_SKILL_CONTEXT) throw ProviderFailure("Selected skills exceed the 32 KiB phone context limit. Select fewer skills.")
                queue += key to file
            }
        }
        return content.toString()
    }
}
