/*
 * Holds fixed English labels as composable lambdas in object fields, so each is built once when
 * the object initializes and callers reuse the same instance; none reads state, so their output
 * never changes.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button and dialog labels used by MainActivity, held once as shared composable lambdas.
 */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Lambdas with a RowScope receiver fit slots typed RowScope.() -> Unit, the shape of Material3
     * button content, and could use row modifiers such as weight.
     */
    val tools: @Composable() (RowScope.() -> Unit) = {
        Text("Tools")
    }
    /**
     * No receiver here, so this suits slots typed () -> Unit, such as a field label or dialog
     * title; passing it where a RowScope lambda is expected would not type-check.
     */
    val yourQuestion: @Composable() (() -> Unit) = {
        Text("Your question")
    }
    val remove: @Composable() (RowScope.() -> Unit) = {
        Text("Remove")
    }
    val history: @Composable() (RowScope.() -> Unit) = {
        Text("History")
    }
    val newChat: @Composable() (RowScope.() -> Unit) = {
        Text("New chat")
    }
    val continueConversation: @Composable() (RowScope.() -> Unit) = {
        Text("Continue this conversation")
    }
    val back: @Composable() (RowScope.() -> Unit) = {
        Text("Back")
    }
    val stopAudio: @Composable() (RowScope.() -> Unit) = {
        Text("Stop audio")
    }
    val cancel: @Composable() (RowScope.() -> Unit) = {
        Text("Cancel")
    }
    val send: @Composable() (RowScope.() -> Unit) = {
        Text("Send")
    }
    val setUpAnswers: @Composable() (RowScope.() -> Unit) = {
        Text("Set up answers")
    }
    val deleteAll: @Composable() (RowScope.() -> Unit) = {
        Text("Delete all")
    }
    val deleteSavedConversations: @Composable() (() -> Unit) = {
        Text("Delete saved conversations?")
    }
    /**
     * The body promises that provider settings and keys survive, so it must change if deletion
     * ever clears more than history.
     */
    val deleteHistoryNotice: @Composable() (() -> Unit) = {
        Text("This deletes chat history from this phone. Provider settings and keys are kept.")
    }
    val deleteHistory: @Composable() (RowScope.() -> Unit) = {
        Text("Delete history")
    }
    val keepHistory: @Composable() (RowScope.() -> Unit) = {
        Text("Keep history")
    }
    val report: @Composable() (RowScope.() -> Unit) = {
        Text("Report")
    }
    val reportedHide: @Composable() (RowScope.() -> Unit) = {
        Text("Reported. Hide")
    }
    val editQuestion: @Composable() (RowScope.() -> Unit) = {
        Text("Edit question")
    }
    val openFullReplyFromWatch: @Composable() (RowScope.() -> Unit) = {
        Text("Open full reply from watch")
    }
    /**
     * A new label follows the same pattern: a val whose receiver matches the slot it fills.
     */
    val providerSettings: @Composable() (RowScope.() -> Unit) = {
        Text("Provider settings")
    }
}
