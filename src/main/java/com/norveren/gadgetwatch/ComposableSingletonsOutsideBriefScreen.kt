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
    internal val useThisSelection: @Composable RowScope.() -> Unit = {
        Text("Use this selection")
    }

    internal val searchOpenMeteo: @Composable RowScope.() -> Unit = {
        Text("Search Open-Meteo")
    }

    // Intentionally renders nothing.
    internal val empty: @Composable () -> Unit = {
    }

    internal val findNoaaStation: @Composable RowScope.() -> Unit = {
        Text("Find a NOAA station")
    }

    internal val cancel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val turnOff: @Composable RowScope.() -> Unit = {
        Text("Turn off")
    }

    internal val setUpOutsideBrief: @Composable RowScope.() -> Unit = {
        Text("Set up Outside brief")
    }

    /**
     * Lambdas without a receiver fit slots such as dialog titles or text field labels.
     */
    internal val outsideBrief: @Composable () -> Unit = {
        Text("Outside brief")
    }

    internal val cityAndCountry: @Composable () -> Unit = {
        Text("City and country")
    }

    internal val noaaStationId: @Composable () -> Unit = {
        Text("NOAA station ID")
    }

    /**
     * The 10–500 km range appears only in the displayed text; no value is checked here.
     */
    internal val earthquakeRadius: @Composable () -> Unit = {
        Text("Earthquake radius (10–500 km)")
    }
}
