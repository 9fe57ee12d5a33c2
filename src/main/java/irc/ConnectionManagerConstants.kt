package irc

/**
 * Per-buffer in-memory message limit; older entries are dropped first.
 */
internal const val MESSAGE_HISTORY_CAP = 500

/** How long to wait after the last message mutation before persisting that buffer. */
internal const val SAVE_DEBOUNCE_MS = 2_500L
