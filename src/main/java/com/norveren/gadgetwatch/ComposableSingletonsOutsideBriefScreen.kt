/*
 * Holds the fixed text labels for the Outside brief setup UI as composable lambdas in one object.
 * Each lambda is built once when the object initializes, and every read returns that same
 * instance. The object keeps no mutable state.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$OutsideBriefScreenKt` {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can
     * serve as button bodies.
     */
    internal val `lambda$1307398026`: @Composable RowScope.() -> Unit = {
        Text("Use this selection")
    }

    internal val `lambda$_1172471273`: @Composable RowScope.() -> Unit = {
        Text("Search Open-Meteo")
    }

    // Intentionally renders nothing.
    internal val `lambda$360364831`: @Composable () -> Unit = {
    }

    internal val `lambda$1458770923`: @Composable RowScope.() -> Unit = {
        Text("Find a NOAA station")
    }

    internal val `lambda$694069534`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1766417320`: @Composable RowScope.() -> Unit = {
        Text("Turn off")
    }

    internal val `lambda$992138963`: @Composable RowScope.() -> Unit = {
        Text("Set up Outside brief")
    }

    /**
     * Lambdas without a receiver fit slots such as dialog titles or text field labels.
     */
    internal val `lambda$1132089635`: @Composable () -> Unit = {
        Text("Outside brief")
    }

    internal val `lambda$_1531497164`: @Composable () -> Unit = {
        Text("City and country")
    }

    internal val `lambda$_965737592`: @Composable () -> Unit = {
        Text("NOAA station ID")
    }

    /**
     * The 10–500 km range appears only in the displayed text; no value is checked here.
     */
    internal val `lambda$587349769`: @Composable () -> Unit = {
        Text("Earthquake radius (10–500 km)")
    }
}
