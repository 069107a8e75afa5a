/*
 * Returns the skill bundles that SkillImports.read parses from the given bytes and source.
 */
package com.norveren.gadgetwatch

internal suspend fun AgentController.previewSkillBody(bytes: ByteArray, source: String): List<SkillBundle> =
    SkillImports.read(bytes, source)
