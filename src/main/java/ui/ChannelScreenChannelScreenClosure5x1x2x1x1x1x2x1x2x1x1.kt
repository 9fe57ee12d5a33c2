/*
 * Click handler that opens its captured URL in the browser.
 */
package ui

internal class ChannelScreenChannelScreenClosure5x1x2x1x1x1x2x1x2x1x1(private val url: String) : () -> Unit {
    override fun invoke() {
        openUrlInBrowser(url)
    }
}
