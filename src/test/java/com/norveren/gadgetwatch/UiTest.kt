/*
 * Runs the whole app from MainActivity on Robolectric and acts on it through the Compose semantics
 * tree, as a user would through the screen. UiTestBase records each Compose root created during a
 * test. It looks up nodes by their displayed text, field contents or content description, and
 * invokes their click or set-text actions directly. Every action is followed by idle so
 * recomposition and layout finish before the next lookup. Waits poll for up to 15 s. UiTest uses
 * these helpers to walk through chat, history, settings, reporting, reading aloud and watch setup,
 * against the StandIn server and PebbleStandIn.
 */
package com.norveren.gadgetwatch

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import io.beldavex.pebblekit2.client.PebbleStandIn
import standin.StandIn

/**
 * Drives the app from MainActivity as a person would, against the stand-in server. Compose's
 * ui-test artifacts are not on the registries this build reaches, so the driver reads and acts on
 * the Compose semantics tree itself, through the roots the Compose views register for tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class UiTestBase {
    /**
     * Filled by the callback installed in launch; only roots still attached to a window are
     * searched, so closed dialogs drop out.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var activity: MainActivity

    @Before fun launch() {
        StandIn.start()
        // Installed before the activity is built, so its first roots are caught.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After fun forget() {
        // The callback is static; clearing it stops later test instances' views landing in this
        // instance's list.
        ViewRootForTest.onViewCreatedCallback = null
    }

    // Compose measures on draw, which Robolectric does not run; a layout request stands in for it.
    fun idle() = repeat(3) {
        // Three passes because a change settled in one pass may only recompose and lay out in the
        // next; each pass runs the main looper for 20 ms.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.view.requestLayout() }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }

    /**
     * Merged semantics, so text inside a button counts as the button's own text.
     */
    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * A node matches by its visible text, its current field contents or its content description,
     * so a field can be found by what has been typed into it.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Without substring, a node matches only when one of its texts equals text exactly.
     */
    private fun find(text: String, substring: Boolean) = nodes().filter { node -> node.texts().any { if (substring) text in it else it == text } }

    fun has(text: String, substring: Boolean = false) = find(text, substring).isNotEmpty()

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (condition()) return
            // The condition is checked before the deadline, so it gets one last try. On failure
            // the message lists every visible text, to show what was on screen instead.
            check(System.currentTimeMillis() < end) { "No $what on screen: ${nodes().flatMap { it.texts() }}" }
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil("\"$text\"") { has(text, substring) }

    // Text fields also take clicks; a tap means a button, a row or a card.
    private fun <T : Function<Boolean>> act(text: String, substring: Boolean, action: SemanticsPropertyKey<AccessibilityAction<T>>): T {
        // For clicks, nodes that also take SetText are excluded. After "Edit question", for
        // example, the question is both a field and plain text, and tap must hit the plain text.
        // For SetText, any node carrying it fits.
        val fits = { node: SemanticsNode -> action in node.config && (action == SemanticsActions.SetText || SemanticsActions.SetText !in node.config) }
        waitUntil("control \"$text\"") { find(text, substring).any(fits) }
        // The first fitting node in tree order wins; the action's lambda is returned for the
        // caller to invoke.
        return find(text, substring).first(fits).config[action].action!!
    }

    fun tap(text: String, substring: Boolean = false) {
        act(text, substring, SemanticsActions.OnClick)()
        idle()
    }

    fun type(label: String, text: String) {
        act(label, false, SemanticsActions.SetText)(AnnotatedString(text))
        idle()
    }

    fun toggleFirst() {
        // Flips the first toggleable, clickable node in tree order, after waiting for one to
        // exist.
        waitUntil("switch") { nodes().any { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config } }
        nodes().first { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * True when a node with exactly this text accepts SetText, meaning a field currently holds it.
     */
    fun field(text: String) = find(text, false).any { SemanticsActions.SetText in it.config }

    /** Saves the stand-in's OpenAI key in Settings › Answers. */
    fun setUpAnswers(key: String = "sk-ui") {
        // The server's key is set to the value typed, so the saved key is one StandIn accepts; the
        // helper ends back on the Chat tab.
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

    /**
     * Takes the next intent from the shadow's queue; each call consumes one, and the queue returns
     * null when empty.
     */
    fun started(): Intent? = shadowOf(activity).nextStartedActivity
}

class UiTest : UiTestBase() {
    @Test fun startShowsTheChat() {
        waitFor("Ready when you are.")
        assertTrue(has("Ask from your watch."))
    }

    @Test fun askOnThePhoneShowsTheAnswer() {
        setUpAnswers()
        ask("How tall is the tower")
        // StandIn's reply quotes the question and counts its words: "How tall is the tower" is 5.
        waitFor("\"How tall is the tower\": 5 words asked", substring = true)
        assertTrue(has("Listen"))
    }

    @Test fun failedTurnCanBeEditedAndRetried() {
        setUpAnswers("sk-saved")
        // The server's key no longer matches the saved one, so this question fails and offers an
        // edit; restoring the key before Retry lets the retry succeed.
        StandIn.keys["openai"] = "sk-other"
        ask("Why is the sky blue")
        waitFor("Edit question")
        tap("Edit question")
        assertTrue(field("Why is the sky blue"))
        StandIn.keys["openai"] = "sk-saved"
        // Taps the question's plain text, not the field that now holds it.
        tap("Why is the sky blue")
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
        // Deleting takes two taps: "Delete all", then the confirmation "Clear all".
        tap("Delete all")
        tap("Clear all")
        waitFor("Your conversations will be saved here.")
    }

    @Test fun answersSettingsSaveCheckAndRemoveTheKey() {
        StandIn.keys["openai"] = "sk-ans"
        tap("Settings")
        tap("Get an API key")
        // "Get an API key" opens a view intent, seen here without leaving the activity.
        assertEquals(Intent.ACTION_VIEW, started()?.action)
        type("API key", "sk-ans")
        tap("Save answer setup")
        waitFor("Settings saved.")
        tap("Check saved setup")
        waitFor("OpenAI · gpt-5.6-terra responded.", substring = true)
        // Removal asks for confirmation; afterwards the key field reports it is required again.
        tap("Remove saved key")
        tap("Remove")
        waitFor("Required for this provider.")
    }

    @Test fun reportBuildsTheMailAndHidesTheReply() {
        setUpAnswers()
        ask("Tell me a joke")
        waitFor("here is a short answer", substring = true)
        tap("Report")
        tap("Something else")
        tap("Send report")
        // Sending the report starts a mail intent, and copying puts the same report, with its
        // recipient line, on the clipboard.
        assertTrue(started()?.data.toString().startsWith("mailto:reports@mail.example?subject="))
        tap("Copy report")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertTrue(clip!!.getItemAt(0).text.startsWith("To: reports@mail.example"))
        tap("Close")
        waitFor("You reported this reply. It is hidden on this phone.")
    }

    @Test fun listenAndStopOnATurn() {
        setUpAnswers()
        ask("Read this aloud")
        waitFor("here is a short answer", substring = true)
        tap("Listen")
        waitFor("Stop reading")
        tap("Stop reading")
        waitFor("Listen")
    }

    @Test fun watchSettingsChooseAppAndWatchThenConnect() {
        // A clean PebbleStandIn with one host app and one connected watch. Connecting from Watch
        // settings starts the watchapp, seen as running turning non-null.
        PebbleStandIn.reset()
        PebbleStandIn.apps += "coredevices.coreapp"
        PebbleStandIn.connect("w1", "Time 2")
        tap("Settings")
        tap("Watch")
        tap("Use Pebble")
        tap("Choose Time 2")
        waitFor("Selected: Time 2")
        tap("Connect watch")
        waitUntil("watchapp running") { PebbleStandIn.running != null }
    }
}
