package com.norveren.gadgetwatch

/** Uniform rejection: the message never exposes skill content. */
class SkillImportException : IllegalArgumentException("Skill import rejected: invalid or unsafe content.")
