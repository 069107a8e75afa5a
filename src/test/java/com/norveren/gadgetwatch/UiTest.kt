package com.norveren.gadgetwatch

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIn

/** Drives the app from MainActivity as a person would, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class UiTestBase {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun standIn() {
        StandIn.start()
    }

    fun has(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) { has(text, substring) }

    fun tap(text: String, substring: Boolean = false) = tapOn(hasText(text, substring))

    fun tapOn(matcher: SemanticsMatcher) {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(matcher).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        val field = compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst()
        runCatching { field.performScrollTo() }
        field.performTextReplacement(text)
    }

    fun field(text: String) = compose.onAllNodes(hasText(text) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    /** Saves the stand-in's OpenAI key in Settings › Answers. */
    fun setUpAnswers(key: String = "sk-ui") {
        StandIn.keys["openai"] = key
        tap("Settings")
        type("API key", key)
        tap("Save answer setup")
        waitFor("Settings saved.")
        tap("Chat")
    }

    fun ask(question: String) {
        type("Message", question)
        tap("Send")
    }

    fun started(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<GadgetApplication>()).nextStartedActivity
}

class UiTest : UiTestBase() {
    @Test fun startShowsTheChat() {
        waitFor("Ready when you are.")
        assertTrue(has("Ask from your watch."))
    }

    @Test fun askOnThePhoneShowsTheAnswer() {
        setUpAnswers()
        ask("How tall is the tower")
        waitFor("\"How tall is the tower\": 5 words asked", substring = true)
        assertTrue(has("Listen"))
    }

    @Test fun failedTurnCanBeEditedAndRetried() {
        setUpAnswers("sk-saved")
        StandIn.keys["openai"] = "sk-other"
        ask("Why is the sky blue")
        waitFor("Edit question")
        tap("Edit question")
        assertTrue(field("Why is the sky blue"))
        StandIn.keys["openai"] = "sk-saved"
        tapOn(hasText("Why is the sky blue") and !hasSetTextAction())
        tap("Retry")
        waitFor("here is a short answer", substring = true)
    }

    @Test fun historyOpensContinuesAndDeletes() {
        setUpAnswers()
        ask("Where is the harbour")
        waitFor("here is a short answer", substring = true)
        tap("New chat")
        tap("History")
        tap("Where is the harbour")
        tap("Continue this conversation")
        assertTrue(field("Where is the harbour"))
        tap("History")
        tap("Delete all")
        tap("Clear all")
        waitFor("Your conversations will be saved here.")
    }

    @Test fun answersSettingsSaveCheckAndRemoveTheKey() {
        StandIn.keys["anthropic"] = "sk-ant"
        tap("Settings")
        tap("OpenAI", substring = true)
        tap("Anthropic", substring = true)
        tap("Get an API key")
        assertEquals(Intent.ACTION_VIEW, started()?.action)
        type("API key", "sk-ant")
        tap("Save answer setup")
        waitFor("Settings saved.")
        tap("Check saved setup")
        waitFor("Success", substring = true)
        tap("Remove saved key")
        tap("Remove")
        waitFor("Required for this provider.")
    }

    @Test fun listeningSettingsSaveAndAutoRead() {
        tap("Settings")
        tap("Listening")
        StandIn.keys["openai"] = "sk-voice"
        tap("Android offline")
        tap("OpenAI - add key")
        tap("Fast")
        type("API key", "sk-voice")
        tap("Save")
        waitFor("Listening settings saved.", substring = true)
        tapOn(hasContentDescription("Auto-read watch replies"))
        waitFor("New watch replies will read aloud on the watch.", substring = true)
    }

    @Test fun reportBuildsTheMailAndHidesTheReply() {
        setUpAnswers()
        ask("Tell me a joke")
        waitFor("here is a short answer", substring = true)
        tap("Report")
        tap("Something else")
        tap("Send report")
        assertTrue(started()?.data.toString().startsWith("mailto:reports@mail.example?subject="))
        tap("Copy report")
        val clip = ApplicationProvider.getApplicationContext<GadgetApplication>().getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertTrue(clip!!.getItemAt(0).text.startsWith("To: reports@mail.example"))
        tap("Close")
        waitFor("You reported this reply. It is hidden on this phone.")
    }
}
