package ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x2(private val textColor: Color) : (Composer?, Int) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(composer: Composer?, changed: Int) {
        // When the changed bits show no parameter change (value 2 in the low bits) and the
        // composer is skipping, the previous output is reused. Otherwise the icon is emitted
        // again.
        if (((changed and 11) != 2 || !composer!!.skipping)) {
            if (isTraceInProgress()) {
                // Tracing runs only while a trace is being recorded, and each start is paired with
                // the end below.
                traceEventStart(
                    915863182,
                    changed,
                    -1,
                    "ui.ChannelScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChannelScreen.kt:382)"
                )
            }
            // The icon is drawn with the captured text colour, so it follows the window's text
            // theme.
            Icon(Icons.Default.Person, "Toggle user list", Modifier.size(16.dp), textColor)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
