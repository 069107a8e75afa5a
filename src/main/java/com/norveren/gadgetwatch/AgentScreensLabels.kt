/*
 * Supplies fixed English labels as composables, each emitting one Material3 Text with a literal
 * string and holding no state. Functions declared on RowScope can only be called where a RowScope
 * receiver is in scope, such as a Material3 Button's content slot. The plain ones fit any
 * composable lambda, such as a text field's label slot. Repeated words like "Cancel", "Name" and
 * "Remove" get one function per use, so editing one leaves the others unchanged. Everything is
 * internal, so only this module can call these functions.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * With no receiver this can sit in any composable context, but the annotation still means it must
 * be called from one.
 */
@Composable
internal fun manageProfiles() = Text("Manage profiles")

/**
 * Calling this outside a RowScope fails to compile; that receiver is the only difference from a
 * plain label with the same text.
 */
@Composable
internal fun RowScope.editProfile() = Text("Edit")

@Composable
internal fun RowScope.removeProfile() = Text("Remove")

@Composable
internal fun RowScope.addProfile() = Text("Add profile")

@Composable
internal fun RowScope.revokeAllToolGrants() = Text("Revoke all tool grants")

@Composable
internal fun profile() = Text("Profile")

@Composable
internal fun profileName() = Text("Name")

@Composable
internal fun RowScope.saveProfile() = Text("Save")

@Composable
internal fun RowScope.cancelProfile() = Text("Cancel")

@Composable
internal fun RowScope.chooseFile() = Text("Choose file")

/**
 * The string is passed to Text unchanged, with no formatting or localization, so "SKILL.md"
 * appears exactly as written.
 */
@Composable
internal fun pasteSkillOrInstructions() = Text("Paste SKILL.md or instructions")

@Composable
internal fun RowScope.previewPastedSkill() = Text("Preview pasted skill")

@Composable
internal fun httpsFileUrl() = Text("HTTPS file URL")

@Composable
internal fun RowScope.downloadAndPreview() = Text("Download and preview")

@Composable
internal fun RowScope.inspect() = Text("Inspect")

@Composable
internal fun RowScope.removeSkill() = Text("Remove")

@Composable
internal fun reviewSkillImport() = Text("Review skill import")

@Composable
internal fun RowScope.importSkills() = Text("Import")

@Composable
internal fun RowScope.cancelImport() = Text("Cancel")

/**
 * The "(optional)" suffix is part of the same literal, so the wording and the suffix must be
 * edited together.
 */
@Composable
internal fun registeredClientId() = Text("Registered client ID (optional)")

@Composable
internal fun leaveBlankIfDynamic() = Text("Leave blank if the server supports dynamic registration.")

@Composable
internal fun RowScope.signInWithBrowser() = Text("Sign in with browser")

@Composable
internal fun RowScope.testConnection() = Text("Test connection")

@Composable
internal fun RowScope.editConnection() = Text("Edit")

@Composable
internal fun RowScope.removeConnection() = Text("Remove")

@Composable
internal fun RowScope.runAndAttachResult() = Text("Run and attach result")

@Composable
internal fun promptArgumentsJson() = Text("Prompt arguments (JSON object)")

@Composable
internal fun RowScope.attachPrompt() = Text("Attach prompt")

@Composable
internal fun RowScope.addMcpServer() = Text("Add MCP server")

@Composable
internal fun RowScope.forgetOnThisPhone() = Text("Forget on this phone")

@Composable
internal fun RowScope.pairAComputer() = Text("Pair a computer")

@Composable
internal fun mcpConnection() = Text("MCP connection")

@Composable
internal fun connectionName() = Text("Name")

@Composable
internal fun httpsMcpUrl() = Text("HTTPS MCP URL")

/**
 * Only the wording of the rule lives here; nothing in this function reads or keeps the secret.
 */
@Composable
internal fun secretBlankKeepsSaved() = Text("Secret (blank keeps saved value)")

@Composable
internal fun RowScope.cancelConnection() = Text("Cancel")

@Composable
internal fun RowScope.saveConnection() = Text("Save")

@Composable
internal fun argumentsJson() = Text("Arguments (JSON object)")

@Composable
internal fun RowScope.reviewCall() = Text("Review call")

@Composable
internal fun RowScope.cancelToolRun() = Text("Cancel")

@Composable
internal fun pairComputer() = Text("Pair computer")

@Composable
internal fun computerName() = Text("Name")

@Composable
internal fun httpsHostUrl() = Text("HTTPS host URL")

@Composable
internal fun pairingCode() = Text("Pairing code")

@Composable
internal fun RowScope.pair() = Text("Pair")

@Composable
internal fun RowScope.cancelPairing() = Text("Cancel")

@Composable
internal fun tasks() = Text("Tasks")

@Composable
internal fun schedules() = Text("Schedules")

@Composable
internal fun notifications() = Text("Notifications")

@Composable
internal fun RowScope.refreshTasks() = Text("Refresh")

@Composable
internal fun RowScope.connections() = Text("Connections")

@Composable
internal fun RowScope.report() = Text("Report")

/**
 * The period and "Hide" belong to one string, so this renders as a single Text rather than two
 * labels.
 */
@Composable
internal fun RowScope.reportedHide() = Text("Reported. Hide")

@Composable
internal fun RowScope.denyTask() = Text("Deny")

@Composable
internal fun RowScope.allowTaskOnce() = Text("Allow once")

@Composable
internal fun reply() = Text("Reply")

@Composable
internal fun RowScope.sendReply() = Text("Send reply")

@Composable
internal fun RowScope.cancelTaskOnComputer() = Text("Cancel task on computer")

@Composable
internal fun RowScope.runNow() = Text("Run now")

@Composable
internal fun RowScope.delete() = Text("Delete")

@Composable
internal fun RowScope.refreshSchedules() = Text("Refresh schedules")

/**
 * This has the same text as addScheduleTitle below, but it needs a RowScope receiver and that one
 * does not, so neither can replace the other at a call site.
 */
@Composable
internal fun RowScope.addSchedule() = Text("Add schedule")

@Composable
internal fun addScheduleTitle() = Text("Add schedule")

@Composable
internal fun scheduleName() = Text("Name")

/**
 * The label asks for an IANA zone ID such as "Europe/Berlin", but this function does not check
 * what is entered.
 */
@Composable
internal fun ianaTimeZone() = Text("IANA time zone")

@Composable
internal fun RowScope.cancelSchedule() = Text("Cancel")

@Composable
internal fun RowScope.saveSchedule() = Text("Save schedule")

@Composable
internal fun RowScope.allowToolOnce() = Text("Allow once")

@Composable
internal fun RowScope.allowForThisProfile() = Text("Allow for this profile")

@Composable
internal fun RowScope.denyTool() = Text("Deny")
