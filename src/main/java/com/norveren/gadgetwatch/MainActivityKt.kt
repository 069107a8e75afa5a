/*
 * Builds the main screen's scaffold, with a title header above the content and a three-tab
 * navigation bar below it. Both bars are dropped when a short screen has the keyboard open. The
 * composable reads the active tab through currentTab and changes it only through selectTab,
 * passing along the shared selectedTab and pendingTab state. The remaining state holders are not
 * read here; they go, with the Scaffold's inner padding, to the gadgetContent overload that draws
 * the body.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on BoxWithConstraintsScope so that maxHeight from the incoming constraints is available
 * for the compact-height check.
 */
@Composable
private fun BoxWithConstraintsScope.gadgetContent(
    station: Station,
    gadgetState: State<GadgetState?>,
    pendingTab: MutableState<String?>,
    selectedTab: MutableState<String>,
    showSettings: MutableState<Boolean>,
    statusText: State<String>,
    lastError: MutableState<String?>,
) {
    // For example, a maxHeight of 550.dp counts as compact, so an open keyboard with a 300 px
    // bottom inset hides both bars; at 700.dp the inset is never read, imeBottom stays 0, and the
    // bars always show.
    val isCompactHeight = maxHeight < 600.dp
    // The keyboard insets are only consulted on short screens
    val imeBottom = if (isCompactHeight) WindowInsets.ime.getBottom(LocalDensity.current) else 0
    // Hide chrome only when the keyboard is open and the screen is short
    val hideChrome = isCompactHeight && imeBottom > 0
    // Each slot checks hideChrome on its own, so with the keyboard up the Scaffold's top and
    // bottom slots are empty and the content gets the whole height.
    Scaffold(
        topBar = {
            if (!hideChrome) {
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    // The Box spans the full width and pads below the status bar, while TopCenter
                    // centres the narrower column on wide screens.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .statusBarsPadding(),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // The width is capped at 840.dp, and the vertical padding drops from 12.dp
                        // to 8.dp on compact screens to save height.
                        Column(
                            modifier = Modifier
                                .widthIn(max = 840.dp)
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = if (isCompactHeight) 8.dp else 12.dp,
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Marked as a semantic heading so accessibility services can jump to
                            // it.
                            Text(
                                "Agent Command".uppercase(),
                                modifier = Modifier.semantics { heading() },
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp,
                            )
                            // The subtitle follows currentTab; "history" gets its own text even
                            // though the bar offers no history item, and any unmatched value falls
                            // back to "Chat".
                            Text(
                                when (currentTab(selectedTab)) {
                                    "tasks" -> "Background tasks"
                                    "history" -> "Saved conversations"
                                    "settings" -> "Settings"
                                    else -> "Chat"
                                },
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            if (!hideChrome) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // Each pair holds a tab key and its visible label; the key is what currentTab
                    // is compared with and what selectTab receives.
                    listOf("chat" to "Chat", "tasks" to "Tasks", "settings" to "Settings").forEach { (tab, label) ->
                        val selected = currentTab(selectedTab) == tab
                        // Remembering the lambda keeps the same click handler across
                        // recompositions until one of the keys changes; the state holders act as
                        // keys as objects, not by their current values.
                        val onClick = remember(selectedTab, tab, pendingTab, station) {
                            { selectTab(tab, station, selectedTab, pendingTab) }
                        }
                        // Selected colours come from the theme, and the indicator uses
                        // primaryContainer to match the header surface.
                        NavigationBarItem(
                            selected = selected,
                            onClick = onClick,
                            icon = { NavIcon(tab) },
                            label = { Text(label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                selectedTextColor = MaterialTheme.colorScheme.onSurface,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        gadgetContent(station, gadgetState, pendingTab, selectedTab, showSettings, statusText, lastError, padding)
    }
}
