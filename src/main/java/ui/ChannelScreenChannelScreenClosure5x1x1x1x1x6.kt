package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x6(private val textColor: Color) : (Composer?, Int) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(composer: Composer?, changed: Int) {
        // When the changed bits show no parameter change (value 2 in the low bits) and the
        // composer is skipping, the previous output is reused. Otherwise the bar is emitted again.
        if (((changed and 11) != 2 || !composer!!.skipping)) {
            if (isTraceInProgress()) {
                // Tracing runs only while a trace is being recorded, and each start is paired with
                // the end below.
                traceEventStart(
                    -1962266794,
                    changed,
                    -1,
                    "ui.ChannelScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChannelScreen.kt:388)"
                )
            }
            // A 10 by 2 dp filled bar in the text colour serves as the minimize glyph.
            Box(Modifier.size(10.dp, 2.dp).background(textColor))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
