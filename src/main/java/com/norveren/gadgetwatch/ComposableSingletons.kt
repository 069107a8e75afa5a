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
    val `lambda$806160702`: @Composable() (RowScope.() -> Unit) = {
        Text("Tools")
    }
    /**
     * No receiver here, so this suits slots typed () -> Unit, such as a field label or dialog
     * title; passing it where a RowScope lambda is expected would not type-check.
     */
    val `lambda$_1905226450`: @Composable() (() -> Unit) = {
        Text("Your question")
    }
    val `lambda$_678953073`: @Composable() (RowScope.() -> Unit) = {
        Text("Remove")
    }
    val `lambda$_383867403`: @Composable() (RowScope.() -> Unit) = {
        Text("History")
    }
    val `lambda$1223247596`: @Composable() (RowScope.() -> Unit) = {
        Text("New chat")
    }
    val `lambda$1910422115`: @Composable() (RowScope.() -> Unit) = {
        Text("Continue this conversation")
    }
    val `lambda$_1860016756`: @Composable() (RowScope.() -> Unit) = {
        Text("Back")
    }
    val `lambda$_1652343763`: @Composable() (RowScope.() -> Unit) = {
        Text("Stop audio")
    }
    val `lambda$_756899299`: @Composable() (RowScope.() -> Unit) = {
        Text("Cancel")
    }
    val `lambda$2105716468`: @Composable() (RowScope.() -> Unit) = {
        Text("Send")
    }
    val `lambda$_2113938166`: @Composable() (RowScope.() -> Unit) = {
        Text("Set up answers")
    }
    val `lambda$660344064`: @Composable() (RowScope.() -> Unit) = {
        Text("Delete all")
    }
    val `lambda$771032548`: @Composable() (() -> Unit) = {
        Text("Delete saved conversations?")
    }
    /**
     * The body promises that provider settings and keys survive, so it must change if deletion
     * ever clears more than history.
     */
    val `lambda$830253285`: @Composable() (() -> Unit) = {
        Text("This deletes chat history from this phone. Provider settings and keys are kept.")
    }
    val `lambda$106079325`: @Composable() (RowScope.() -> Unit) = {
        Text("Delete history")
    }
    val `lambda$224520799`: @Composable() (RowScope.() -> Unit) = {
        Text("Keep history")
    }
    val `lambda$_1638673556`: @Composable() (RowScope.() -> Unit) = {
        Text("Report")
    }
    val `lambda$622874037`: @Composable() (RowScope.() -> Unit) = {
        Text("Reported. Hide")
    }
    val `lambda$_651987036`: @Composable() (RowScope.() -> Unit) = {
        Text("Edit question")
    }
    val `lambda$_1007422420`: @Composable() (RowScope.() -> Unit) = {
        Text("Open full reply from watch")
    }
    /**
     * A new label follows the same pattern: a val whose receiver matches the slot it fills.
     */
    val `lambda$1820790555`: @Composable() (RowScope.() -> Unit) = {
        Text("Provider settings")
    }
}
