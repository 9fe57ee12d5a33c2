package data

/**
 * Per-buffer visual overrides the user can adjust in-app.
 *
 * @property backgroundAlpha 0f..1f applied to the chat surface.
 * @property textColorMircIndex mIRC color index that tints the message
 *   body.
 * @property fontSize Body text size in SP.
 * @property showUserList Whether the right-hand nick list is visible.
 * @property mentionHighlightColorArgb ARGB int backing the per-buffer
 *   mention/highlight tint.
 * @property nickColorsEnabled When true, nicks in the buffer are painted
 *   with a color derived from the nick string itself.
 * @property showImagePreviews When true, image URLs in the chat listing
 *   get an inline preview. Off by default.
 */
data class WindowDisplaySettings(
    val backgroundAlpha: Float = 0.85f,
    val textColorMircIndex: Int = 0,
    val fontSize: Float = 14f,
    val showUserList: Boolean = true,
    val mentionHighlightColorArgb: Int = 0x40FFA500,
    val nickColorsEnabled: Boolean = true,
    val showImagePreviews: Boolean = false
)
