/*
 * Asks the callback to flip the user list's visibility, passing the opposite of
 * displaySettings.showUserList.
 */
package ui

import data.WindowDisplaySettings

internal class ChannelScreenChannelScreenClosure5x1x1x1x1x1x1(
    private val onShowUserListChange: (Boolean) -> Unit,
    private val displaySettings: WindowDisplaySettings,
) : () -> Unit {
    override fun invoke() =
        onShowUserListChange(!displaySettings.showUserList)
}
